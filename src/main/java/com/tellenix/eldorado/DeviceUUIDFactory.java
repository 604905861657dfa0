package com.tellenix.eldorado;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

/**
 * One UUID per device, kept in SharedPreferences. It comes from ANDROID_ID, unless that is missing
 * or the id many emulators share, and is random then.
 */
public class DeviceUUIDFactory
{
	private static final String PREFS_FILE = "device_id";
	private static final String PREFS_DEVICE_ID = "device_id";
	private static final String EMULATOR_ANDROID_ID = "9774d56d682e549c";

	private final SharedPreferences prefs;
	private final Context context;

	public DeviceUUIDFactory(Context context)
	{
		this.context = context;
		prefs = context.getSharedPreferences( PREFS_FILE, Context.MODE_PRIVATE );
	}

	public UUID getDeviceUuid()
	{
		String stored = prefs.getString( PREFS_DEVICE_ID, null );
		if (stored != null)
			return UUID.fromString( stored );

		UUID uuid;
		String androidId = Settings.Secure.getString( context.getContentResolver(), Settings.Secure.ANDROID_ID );
		try {
			uuid = (androidId != null && !EMULATOR_ANDROID_ID.equals( androidId ))
					? UUID.nameUUIDFromBytes( androidId.getBytes( "utf8" ) )
					: UUID.randomUUID();
		}
		catch (UnsupportedEncodingException e) {
			uuid = UUID.randomUUID();
		}
		prefs.edit().putString( PREFS_DEVICE_ID, uuid.toString() ).commit();
		return uuid;
	}

	/**
	 * Forgets the stored UUID, so the next one is made afresh.
	 */
	public void reset(Context context)
	{
		prefs.edit().remove( PREFS_DEVICE_ID ).commit();
	}
}
