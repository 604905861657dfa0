package com.torsanex;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The game-services RPCs and their protobuf messages. Each RPC fills its arguments message and
 * makes the channel's asynchronous call with its method id, 1 to 14 in the order below; no RPC
 * has id 403, which the channel reads as a registration error. Message fields are numbered from 1
 * in declaration order; repeated fields stay null when absent.
 */
abstract class TorsaNexChannelGenerated extends TorsaNexChannel {
	/**
	 * playCodes travels as field 7 of AuthenticateArgs; the server's replacements come back in
	 * AuthenticateOutput.NewPlayCodes.
	 */
	public void authenticate(String gameId, String connectionId, ArrayList<KeyValuePair> authenticationArguments, ArrayList<String> playerInsightSegments, String clientAPI, ArrayList<KeyValuePair> clientInfo, ArrayList<String> playCodes, Callback<AuthenticateOutput> callback) {
		AuthenticateArgs args = new AuthenticateArgs();
		args.GameId = gameId;
		args.ConnectionId = connectionId;
		args.AuthenticationArguments = authenticationArguments;
		args.PlayerInsightSegments = playerInsightSegments;
		args.ClientAPI = clientAPI;
		args.ClientInfo = clientInfo;
		args.PlayCodes = playCodes;
		call(1, args, new AuthenticateOutput(), callback);
	}

	public void achievementsRefresh(String lastVersion, Callback<AchievementsRefreshOutput> callback) {
		AchievementsRefreshArgs args = new AchievementsRefreshArgs();
		args.LastVersion = lastVersion;
		call(2, args, new AchievementsRefreshOutput(), callback);
	}

	public void achievementsLoad(ArrayList<String> userIds, Callback<AchievementsLoadOutput> callback) {
		AchievementsLoadArgs args = new AchievementsLoadArgs();
		args.UserIds = userIds;
		call(3, args, new AchievementsLoadOutput(), callback);
	}

	public void achievementsProgressSet(String achievementId, int progress, Callback<AchievementsProgressSetOutput> callback) {
		AchievementsProgressArgs args = new AchievementsProgressArgs();
		args.AchievementId = achievementId;
		args.Progress = progress;
		call(4, args, new AchievementsProgressSetOutput(), callback);
	}

	public void achievementsProgressAdd(String achievementId, int progressDelta, Callback<AchievementsProgressAddOutput> callback) {
		AchievementsProgressArgs args = new AchievementsProgressArgs();
		args.AchievementId = achievementId;
		// The delta rides in the same Progress field as set and max; only the method id tells them
		// apart.
		args.Progress = progressDelta;
		call(5, args, new AchievementsProgressAddOutput(), callback);
	}

	public void achievementsProgressMax(String achievementId, int progress, Callback<AchievementsProgressMaxOutput> callback) {
		AchievementsProgressArgs args = new AchievementsProgressArgs();
		args.AchievementId = achievementId;
		args.Progress = progress;
		call(6, args, new AchievementsProgressMaxOutput(), callback);
	}

	public void achievementsProgressComplete(String achievementId, Callback<AchievementsProgressCompleteOutput> callback) {
		// Progress keeps its default of 0; only the method id differs from set.
		AchievementsProgressArgs args = new AchievementsProgressArgs();
		args.AchievementId = achievementId;
		call(7, args, new AchievementsProgressCompleteOutput(), callback);
	}

	public void playerInsightRefresh(Callback<PlayerInsightRefreshOutput> callback) {
		// RPCs without arguments send a field-less Message, which serializes to nothing.
		call(8, new Message(), new PlayerInsightRefreshOutput(), callback);
	}

	public void playerInsightSetSegments(ArrayList<String> segments, Callback<PlayerInsightSetSegmentsOutput> callback) {
		PlayerInsightSetSegmentsArgs args = new PlayerInsightSetSegmentsArgs();
		args.Segments = segments;
		call(9, args, new PlayerInsightSetSegmentsOutput(), callback);
	}

	public void playerInsightTrackEvents(ArrayList<PlayerInsightEvent> events, Callback<PlayerInsightTrackEventsOutput> callback) {
		PlayerInsightTrackEventsArgs args = new PlayerInsightTrackEventsArgs();
		args.Events = events;
		call(10, args, new PlayerInsightTrackEventsOutput(), callback);
	}

	public void playerInsightTrackExternalPayment(String currency, int amount, Callback<PlayerInsightTrackExternalPaymentOutput> callback) {
		PlayerInsightTrackExternalPaymentArgs args = new PlayerInsightTrackExternalPaymentArgs();
		args.Currency = currency;
		args.Amount = amount;
		call(11, args, new PlayerInsightTrackExternalPaymentOutput(), callback);
	}

	public void playerInsightTrackInvitedBy(String invitingUserId, String invitationChannel, Callback<PlayerInsightTrackInvitedByOutput> callback) {
		PlayerInsightTrackInvitedByArgs args = new PlayerInsightTrackInvitedByArgs();
		args.InvitingUserId = invitingUserId;
		args.InvitationChannel = invitationChannel;
		call(12, args, new PlayerInsightTrackInvitedByOutput(), callback);
	}

	public void playerInsightSessionKeepAlive(Callback<PlayerInsightSessionKeepAliveOutput> callback) {
		call(13, new Message(), new PlayerInsightSessionKeepAliveOutput(), callback);
	}

	public void socialRefresh(Callback<SocialRefreshOutput> callback) {
		call(14, new Message(), new SocialRefreshOutput(), callback);
	}

	/**
	 * A message with no fields; the others extend it. Fields it does not know are skipped.
	 */
	public static class Message implements _IProtobufMessage {
		/**
		 * Subclasses return true for each field number they handle; false sends the field to skip.
		 */
		boolean read(_ProtobufReader reader, int tag) throws IOException {
			return false;
		}

		public void deserialize(_ProtobufReader reader) throws IOException {
			// readTag gives 0 at the end of input, which no real tag can be since field numbers
			// start at 1.
			for (int tag = reader.readTag(); tag != 0; tag = reader.readTag())
				if (!read(reader, tag))
					reader.skip(tag);
		}

		public void serialize(_ProtobufWriter writer, Object output) throws IOException {
		}

		public int calculateSize(Object output) {
			return _Serializer.calculateSize(this);
		}
	}

	public static class KeyValuePair extends Message {
		public String Key;
		public String Value;

		@Override
		boolean read(_ProtobufReader reader, int tag) throws IOException {
			// A tag is the field number shifted left 3 with the wire type in the low bits: 0x12
			// (18) is field 2, type 2, length-delimited.
			switch (tag >>> 3) {
			case 1: Key = reader.readString(tag); return true;
			case 2: Value = reader.readString(tag); return true;
			}
			return false;
		}

		@Override
		public void serialize(_ProtobufWriter writer, Object output) throws IOException {
			// These numbers must match read above and the other end; renumbering breaks decoding
			// on both sides.
			writer.writeString(1, Key);
			writer.writeString(2, Value);
		}
	}

	public static class AuthenticateStartDialog extends Message {
		public String Name;
		public ArrayList<KeyValuePair> Arguments;

		@Override
		boolean read(_ProtobufReader reader, int tag) throws IOException {
			switch (tag >>> 3) {
			case 1: Name = reader.readString(tag); return true;
			// Each occurrence of a repeated field appends one element; the list is created with
			// the first.
			case 2: Arguments = _ProtobufReader.add(Arguments, reader.readMessage(tag, new KeyValuePair())); return true;
			}
			return false;
		}

		@Override
		public void serialize(_ProtobufWriter writer, Object output) throws IOException {
			writer.writeString(1, Name);
			writer.writeMessages(2, Arguments);
		}
	}

	public static class Achievement extends Message {
		public String Identifier;
		public String Title;
		public String Description;
		public String ImageUrl;
		public int Progress;
		public int ProgressGoal;
		/**
		 * 64-bit, read and written with the Int64 calls; the other numbers here are 32-bit.
		 */
		public long LastUpdated;

		@Override
		boolean read(_ProtobufReader reader, int tag) throws IOException {
			switch (tag >>> 3) {
			case 1: Identifier = reader.readString(tag); return true;
			case 2: Title = reader.readString(tag); return true;
			case 3: Description = reader.readString(tag); return true;
			case 4: ImageUrl = reader.readString(tag); return true;
			case 5: Progress = reader.readInt32(tag); return true;
			case 6: ProgressGoal = reader.readInt32(tag); return true;
			case 7: LastUpdated = reader.readInt64(tag); return true;
			}
			return false;
		}

		@Override
		public void serialize(_ProtobufWriter writer, Object output) throws IOException {
			writer.writeString(1, Identifier);
			writer.writeString(2, Title);
			writer.writeString(3, Description);
			writer.writeString(4, ImageUrl);
			writer.writeInt32(5, Progress);
			writer.writeInt32(6, ProgressGoal);
			writer.writeInt64(7, LastUpdated);
		}
	}

	public static class UserAchievements extends Message {
		public String UserId;
		public ArrayList<Achievement> Achievements;

		@Override
		boolean read(_ProtobufReader reader, int tag) throws IOException {
			switch (tag >>> 3) {
			case 1: UserId = reader.readString(tag); return true;
			case 2: Achievements = _ProtobufReader.add(Achievements, reader.readMessage(tag, new Achievement())); return true;
			}
			return false;
		}

		@Override
		public void serialize(_ProtobufWriter writer, Object output) throws IOException {
			writer.writeString(1, UserId);
			writer.writeMessages(2, Achievements);
		}
	}

	public static class PlayerInsightState extends Message {
		public int PlayersOnline;
		/**
		 * Segments arrive as key-value pairs, while the args that set them send plain strings.
		 */
		public ArrayList<KeyValuePair> Segments;

		@Override
		boolean read(_ProtobufReader reader, int tag) throws IOException {
			switch (tag >>> 3) {
			case 1: PlayersOnline = reader.readInt32(tag); return true;
			case 2: Segments = _ProtobufReader.add(Segments, reader.readMessage(tag, new KeyValuePair())); return true;
			}
			return false;
		}

		@Override
		public void serialize(_ProtobufWriter writer, Object output) throws IOException {
			writer.writeInt32(1, PlayersOnline);
			writer.writeMessages(2, Segments);
		}
	}

	public static class PlayerInsightEvent extends Message {
		public String EventType;
		public int Value;

		@Override
		boolean read(_ProtobufReader reader, int tag) throws IOException {
			switch (tag >>> 3) {
			case 1: EventType = reader.readString(tag); return true;
			case 2: Value = reader.readInt32(tag); return true;
			}
			return false;
		}

		@Override
		public void serialize(_ProtobufWriter writer, Object output) throws IOException {
			writer.writeString(1, EventType);
			writer.writeInt32(2, Value);
		}
	}

	public static class SocialProfile extends Message {
		public String UserId;
		public String DisplayName;
		public String AvatarUrl;

		@Override
		boolean read(_ProtobufReader reader, int tag) throws IOException {
			switch (tag >>> 3) {
			case 1: UserId = reader.readString(tag); return true;
			case 2: DisplayName = reader.readString(tag); return true;
			case 3: AvatarUrl = reader.readString(tag); return true;
			}
			return false;
		}

		@Override
		public void serialize(_ProtobufWriter writer, Object output) throws IOException {
			writer.writeString(1, UserId);
			writer.writeString(2, DisplayName);
			writer.writeString(3, AvatarUrl);
		}
	}

	/**
	 * Where a simple name could mean either, Java takes these fields over the ErrorCode enum and
	 * the Message type, so qualify the types inside this class.
	 */
	public static class TorsaNexErrorPB extends Message {
		public int ErrorCode;
		public String Message;

		@Override
		boolean read(_ProtobufReader reader, int tag) throws IOException {
			switch (tag >>> 3) {
			// An ordinal for ErrorCode.get; 0 or an unknown value reads as GeneralError.
			case 1: ErrorCode = reader.readInt32(tag); return true;
			case 2: Message = reader.readString(tag); return true;
			}
			return false;
		}

		@Override
		public void serialize(_ProtobufWriter writer, Object output) throws IOException {
			writer.writeInt32(1, ErrorCode);
			writer.writeString(2, Message);
		}
	}

	/**
	 * Fields 1 and 2 match TorsaNexErrorPB in number and type, so they decode the same under
	 * either message.
	 */
	public static class TorsaNexRegistrationErrorPB extends Message {
		public int ErrorCode;
		public String Message;
		public String UsernameError;
		public String PasswordError;
		public String EmailError;
		public String CaptchaError;

		@Override
		boolean read(_ProtobufReader reader, int tag) throws IOException {
			switch (tag >>> 3) {
			case 1: ErrorCode = reader.readInt32(tag); return true;
			case 2: Message = reader.readString(tag); return true;
			case 3: UsernameError = reader.readString(tag); return true;
			case 4: PasswordError = reader.readString(tag); return true;
			case 5: EmailError = reader.readString(tag); return true;
			case 6: CaptchaError = reader.readString(tag); return true;
			}
			return false;
		}

		@Override
		public void serialize(_ProtobufWriter writer, Object output) throws IOException {
			writer.writeInt32(1, ErrorCode);
			writer.writeString(2, Message);
			writer.writeString(3, UsernameError);
			writer.writeString(4, PasswordError);
			writer.writeString(5, EmailError);
			writer.writeString(6, CaptchaError);
		}
	}

	public static class AuthenticateArgs extends Message {
		public String GameId;
		public String ConnectionId;
		public ArrayList<KeyValuePair> AuthenticationArguments;
		public ArrayList<String> PlayerInsightSegments;
		public String ClientAPI;
		public ArrayList<KeyValuePair> ClientInfo;
		public ArrayList<String> PlayCodes;

		@Override
		boolean read(_ProtobufReader reader, int tag) throws IOException {
			switch (tag >>> 3) {
			case 1: GameId = reader.readString(tag); return true;
			case 2: ConnectionId = reader.readString(tag); return true;
			case 3: AuthenticationArguments = _ProtobufReader.add(AuthenticationArguments, reader.readMessage(tag, new KeyValuePair())); return true;
			case 4: PlayerInsightSegments = _ProtobufReader.add(PlayerInsightSegments, reader.readString(tag)); return true;
			case 5: ClientAPI = reader.readString(tag); return true;
			case 6: ClientInfo = _ProtobufReader.add(ClientInfo, reader.readMessage(tag, new KeyValuePair())); return true;
			case 7: PlayCodes = _ProtobufReader.add(PlayCodes, reader.readString(tag)); return true;
			}
			return false;
		}

		@Override
		public void serialize(_ProtobufWriter writer, Object output) throws IOException {
			writer.writeString(1, GameId);
			writer.writeString(2, ConnectionId);
			writer.writeMessages(3, AuthenticationArguments);
			writer.writeStrings(4, PlayerInsightSegments);
			writer.writeString(5, ClientAPI);
			writer.writeMessages(6, ClientInfo);
			writer.writeStrings(7, PlayCodes);
		}
	}

	public static class AuthenticateOutput extends Message {
		public String Token;
		public String UserId;
		/**
		 * A bool absent from the input stays false, as absent ints stay 0.
		 */
		public boolean ShowBranding;
		public String GameFSRedirectMap;
		/**
		 * Field and type share a name; new PlayerInsightState() below still means the type, as
		 * only a type can follow new.
		 */
		public PlayerInsightState PlayerInsightState;
		public ArrayList<AuthenticateStartDialog> StartDialogs;
		public ArrayList<String> NewPlayCodes;

		@Override
		boolean read(_ProtobufReader reader, int tag) throws IOException {
			switch (tag >>> 3) {
			case 1: Token = reader.readString(tag); return true;
			case 2: UserId = reader.readString(tag); return true;
			case 3: ShowBranding = reader.readBool(tag); return true;
			case 4: GameFSRedirectMap = reader.readString(tag); return true;
			// A second occurrence replaces the first rather than merging into it.
			case 5: PlayerInsightState = reader.readMessage(tag, new PlayerInsightState()); return true;
			case 6: StartDialogs = _ProtobufReader.add(StartDialogs, reader.readMessage(tag, new AuthenticateStartDialog())); return true;
			case 7: NewPlayCodes = _ProtobufReader.add(NewPlayCodes, reader.readString(tag)); return true;
			}
			return false;
		}

		@Override
		public void serialize(_ProtobufWriter writer, Object output) throws IOException {
			writer.writeString(1, Token);
			writer.writeString(2, UserId);
			writer.writeBool(3, ShowBranding);
			writer.writeString(4, GameFSRedirectMap);
			writer.writeMessage(5, PlayerInsightState);
			writer.writeMessages(6, StartDialogs);
			writer.writeStrings(7, NewPlayCodes);
		}
	}

	public static class AchievementsRefreshArgs extends Message {
		public String LastVersion;

		@Override
		boolean read(_ProtobufReader reader, int tag) throws IOException {
			switch (tag >>> 3) {
			case 1: LastVersion = reader.readString(tag); return true;
			}
			return false;
		}

		@Override
		public void serialize(_ProtobufWriter writer, Object output) throws IOException {
			writer.writeString(1, LastVersion);
		}
	}

	public static class AchievementsRefreshOutput extends Message {
		public String Version;
		public ArrayList<Achievement> Achievements;

		@Override
		boolean read(_ProtobufReader reader, int tag) throws IOException {
			switch (tag >>> 3) {
			case 1: Version = reader.readString(tag); return true;
			case 2: Achievements = _ProtobufReader.add(Achievements, reader.readMessage(tag, new Achievement())); return true;
			}
			return false;
		}

		@Override
		public void serialize(_ProtobufWriter writer, Object output) throws IOException {
			writer.writeString(1, Version);
			writer.writeMessages(2, Achievements);
		}
	}

	public static class AchievementsLoadArgs extends Message {
		public ArrayList<String> UserIds;

		@Override
		boolean read(_ProtobufReader reader, int tag) throws IOException {
			switch (tag >>> 3) {
			// Field 1 repeats once per id, so ids are read back in the order sent.
			case 1: UserIds = _ProtobufReader.add(UserIds, reader.readString(tag)); return true;
			}
			return false;
		}

		@Override
		public void serialize(_ProtobufWriter writer, Object output) throws IOException {
			writer.writeStrings(1, UserIds);
		}
	}

	public static class AchievementsLoadOutput extends Message {
		public ArrayList<UserAchievements> UserAchievements;

		@Override
		boolean read(_ProtobufReader reader, int tag) throws IOException {
			switch (tag >>> 3) {
			case 1: UserAchievements = _ProtobufReader.add(UserAchievements, reader.readMessage(tag, new UserAchievements())); return true;
			}
			return false;
		}

		@Override
		public void serialize(_ProtobufWriter writer, Object output) throws IOException {
			writer.writeMessages(1, UserAchievements);
		}
	}

	public static class AchievementsProgressArgs extends Message {
		public String AchievementId;
		public int Progress;

		@Override
		boolean read(_ProtobufReader reader, int tag) throws IOException {
			switch (tag >>> 3) {
			case 1: AchievementId = reader.readString(tag); return true;
			case 2: Progress = reader.readInt32(tag); return true;
			}
			return false;
		}

		@Override
		public void serialize(_ProtobufWriter writer, Object output) throws IOException {
			writer.writeString(1, AchievementId);
			writer.writeInt32(2, Progress);
		}
	}

	public static class AchievementsProgressOutput extends Message {
		public Achievement Achievement;
		public boolean CompletedNow;

		@Override
		boolean read(_ProtobufReader reader, int tag) throws IOException {
			switch (tag >>> 3) {
			case 1: Achievement = reader.readMessage(tag, new Achievement()); return true;
			case 2: CompletedNow = reader.readBool(tag); return true;
			}
			return false;
		}

		@Override
		public void serialize(_ProtobufWriter writer, Object output) throws IOException {
			writer.writeMessage(1, Achievement);
			writer.writeBool(2, CompletedNow);
		}
	}

	public static class PlayerInsightStateOutput extends Message {
		public PlayerInsightState State;

		@Override
		boolean read(_ProtobufReader reader, int tag) throws IOException {
			switch (tag >>> 3) {
			case 1: State = reader.readMessage(tag, new PlayerInsightState()); return true;
			}
			return false;
		}

		@Override
		public void serialize(_ProtobufWriter writer, Object output) throws IOException {
			writer.writeMessage(1, State);
		}
	}

	public static class PlayerInsightSetSegmentsArgs extends Message {
		public ArrayList<String> Segments;

		@Override
		boolean read(_ProtobufReader reader, int tag) throws IOException {
			switch (tag >>> 3) {
			case 1: Segments = _ProtobufReader.add(Segments, reader.readString(tag)); return true;
			}
			return false;
		}

		@Override
		public void serialize(_ProtobufWriter writer, Object output) throws IOException {
			writer.writeStrings(1, Segments);
		}
	}

	public static class PlayerInsightTrackEventsArgs extends Message {
		public ArrayList<PlayerInsightEvent> Events;

		@Override
		boolean read(_ProtobufReader reader, int tag) throws IOException {
			switch (tag >>> 3) {
			case 1: Events = _ProtobufReader.add(Events, reader.readMessage(tag, new PlayerInsightEvent())); return true;
			}
			return false;
		}

		@Override
		public void serialize(_ProtobufWriter writer, Object output) throws IOException {
			writer.writeMessages(1, Events);
		}
	}

	public static class PlayerInsightTrackExternalPaymentArgs extends Message {
		public String Currency;
		public int Amount;

		@Override
		boolean read(_ProtobufReader reader, int tag) throws IOException {
			switch (tag >>> 3) {
			case 1: Currency = reader.readString(tag); return true;
			case 2: Amount = reader.readInt32(tag); return true;
			}
			return false;
		}

		@Override
		public void serialize(_ProtobufWriter writer, Object output) throws IOException {
			writer.writeString(1, Currency);
			writer.writeInt32(2, Amount);
		}
	}

	public static class PlayerInsightTrackInvitedByArgs extends Message {
		public String InvitingUserId;
		public String InvitationChannel;

		@Override
		boolean read(_ProtobufReader reader, int tag) throws IOException {
			switch (tag >>> 3) {
			case 1: InvitingUserId = reader.readString(tag); return true;
			case 2: InvitationChannel = reader.readString(tag); return true;
			}
			return false;
		}

		@Override
		public void serialize(_ProtobufWriter writer, Object output) throws IOException {
			writer.writeString(1, InvitingUserId);
			writer.writeString(2, InvitationChannel);
		}
	}

	public static class SocialRefreshOutput extends Message {
		public SocialProfile MyProfile;
		public ArrayList<SocialProfile> Friends;
		public ArrayList<String> Blocked;

		@Override
		boolean read(_ProtobufReader reader, int tag) throws IOException {
			switch (tag >>> 3) {
			case 1: MyProfile = reader.readMessage(tag, new SocialProfile()); return true;
			case 2: Friends = _ProtobufReader.add(Friends, reader.readMessage(tag, new SocialProfile())); return true;
			case 3: Blocked = _ProtobufReader.add(Blocked, reader.readString(tag)); return true;
			}
			return false;
		}

		@Override
		public void serialize(_ProtobufWriter writer, Object output) throws IOException {
			writer.writeMessage(1, MyProfile);
			writer.writeMessages(2, Friends);
			writer.writeStrings(3, Blocked);
		}
	}

	/**
	 * The four progress RPCs share AchievementsProgressOutput; these types add nothing to it.
	 */
	public static class AchievementsProgressSetOutput extends AchievementsProgressOutput {}
	public static class AchievementsProgressAddOutput extends AchievementsProgressOutput {}
	public static class AchievementsProgressMaxOutput extends AchievementsProgressOutput {}
	public static class AchievementsProgressCompleteOutput extends AchievementsProgressOutput {}
	/**
	 * Refresh and set-segments both reply with the same state message.
	 */
	public static class PlayerInsightRefreshOutput extends PlayerInsightStateOutput {}
	public static class PlayerInsightSetSegmentsOutput extends PlayerInsightStateOutput {}
	/**
	 * These RPCs reply with no fields; the reply still decodes, skipping whatever arrives.
	 */
	public static class PlayerInsightTrackEventsOutput extends Message {}
	public static class PlayerInsightTrackExternalPaymentOutput extends Message {}
	public static class PlayerInsightTrackInvitedByOutput extends Message {}
	public static class PlayerInsightSessionKeepAliveOutput extends Message {}
}
