package com.torsanex;

import java.util.HashMap;

public class RoomInfo {
	private final String id;
	private final String roomType;
	private final int onlineUsers;
	private final HashMap<String, String> roomData;
	
	RoomInfo(String id, String roomType, int onlineUsers, HashMap<String, String> roomData) {
		this.id = id;
		this.roomType = roomType;
		this.onlineUsers = onlineUsers;
		// A null map becomes an empty one, so getRoomData never returns null.
		this.roomData = roomData == null ? new HashMap<String, String>(0) : roomData;
	}
	
	/**
	 * The id of the room
	 * @return The id of the room
	 */
	public String getId() {
		return id;
	}

	/**
	 * The roomType of the room
	 * @return The roomType of the room
	 */
	public String getRoomType() {
		return roomType;
	}
	
	/**
	 * The number of connected players to the room
	 * @return The number of connected players to the room
	 */
	public int getOnlineUsers() {
		return onlineUsers;
	}
	
	/**
	 * The room data that was assigned on creation.
	 * @return The room data that was assigned on creation.
	 */
	public HashMap<String, String> getRoomData() {
		// Returns the internal map itself, so changes made by the caller affect this object.
		return roomData;
	}
}
