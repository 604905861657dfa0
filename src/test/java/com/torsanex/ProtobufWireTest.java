/*
 * Checks the protobuf wire layer and the HTTP channel built on it. Messages are encoded with
 * _Serializer into byte arrays and decoded back into fresh instances through the bytes and read
 * helpers, so each test compares what went in with what came out or with hand-built byte arrays.
 * Malformed input is matched to the specific _ProtobufException subtype it raises, nesting depth
 * is tested with a self-containing message built by deep, and one test starts a TorsaNexServer so
 * two RPCs travel over real HTTP before their callbacks are checked.
 */
package com.torsanex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ProtobufWireTest {
	private static byte[] bytes(_IProtobufMessage message) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		_Serializer.serialize(out, message);
		return out.toByteArray();
	}

	/**
	 * Decodes into the instance passed in and returns it, so callers pass a fresh message of the
	 * type they expect back.
	 */
	private static <M extends _IProtobufMessage> M read(byte[] data, M message) throws Exception {
		return _Serializer.deserialize(new ByteArrayInputStream(data), message);
	}

	@Test
	public void negativeInt32IsASignExtendedTenByteVarint() throws Exception {
		TorsaNexChannelGenerated.PlayerInsightState state = new TorsaNexChannelGenerated.PlayerInsightState();
		state.PlayersOnline = -1;

		byte[] data = bytes(state);

		// An int32 of -1 is sign-extended to 64 bits, so its varint needs ten bytes: nine carry 63
		// bits and the tenth holds the last bit, hence 0x01. The one-byte tag 0x08 (field 1,
		// varint) makes 11 in all.
		assertEquals(11, data.length);
		assertEquals(0x08, data[0]);
		assertEquals(0x01, data[10]);
		assertEquals(-1, read(data, new TorsaNexChannelGenerated.PlayerInsightState()).PlayersOnline);
	}

	@Test
	public void nestedAndRepeatedMessagesRoundTripAndAbsentListsStayNull() throws Exception {
		TorsaNexChannelGenerated.AuthenticateOutput output = new TorsaNexChannelGenerated.AuthenticateOutput();
		output.UserId = "user";
		output.ShowBranding = true;
		output.NewPlayCodes = new ArrayList<String>(Arrays.asList("a", "b"));
		output.PlayerInsightState = new TorsaNexChannelGenerated.PlayerInsightState();
		output.PlayerInsightState.PlayersOnline = 42;
		output.PlayerInsightState.Segments = Converter.convert(java.util.Collections.singletonMap("tier", "gold"));

		TorsaNexChannelGenerated.AuthenticateOutput copy = read(bytes(output), new TorsaNexChannelGenerated.AuthenticateOutput());

		assertEquals("user", copy.UserId);
		assertTrue(copy.ShowBranding);
		assertEquals(Arrays.asList("a", "b"), copy.NewPlayCodes);
		assertEquals(42, copy.PlayerInsightState.PlayersOnline);
		assertEquals("gold", copy.PlayerInsightState.Segments.get(0).Value);
		// Lists and messages that were never set come back null, not empty, so code reading these
		// fields must check for null.
		assertNull(copy.StartDialogs);
		assertNull(copy.Token);
	}

	@Test
	public void unknownFieldsOfEveryWireTypeAreSkipped() throws Exception {
		// Each unknown field has to be skipped by its wire type's own length rule; if any skip
		// consumed the wrong number of bytes, the trailing Key field would be misread.
		byte[] unknown = {
				(byte) 0xA8, 0x06, (byte) 0x96, 0x01,                // field 101 varint
				(byte) 0xB1, 0x06, 1, 2, 3, 4, 5, 6, 7, 8,           // field 102 fixed64
				(byte) 0xBA, 0x06, 0x02, 'h', 'i',                   // field 103 length-delimited
				(byte) 0xC5, 0x06, 1, 2, 3, 4,                       // field 104 fixed32
				0x0A, 0x02, 'o', 'k'};                               // field 1 (Key)

		assertEquals("ok", read(unknown, new TorsaNexChannelGenerated.KeyValuePair()).Key);
	}

	@Test
	public void badInputRaisesTheMatchingProtobufException() throws Exception {
		// Field 1 of KeyValuePair is a string, so a varint wire type there is a stream error
		// rather than a truncation.
		try {
			read(new byte[] {0x08, 0x01}, new TorsaNexChannelGenerated.KeyValuePair());
			fail("a varint where a string belongs");
		} catch (_ProtobufException.InvalidProtobufStream expected) {
		}
		try {
			// The length prefix promises five bytes but only two follow.
			read(new byte[] {0x0A, 0x05, 'a', 'b'}, new TorsaNexChannelGenerated.KeyValuePair());
			fail("a string cut short");
		} catch (_ProtobufException.InvalidFormat expected) {
		}
		try {
			// 0x80 has its continuation bit set and nothing follows it.
			read(new byte[] {0x08, (byte) 0x80}, new TorsaNexChannelGenerated.PlayerInsightState());
			fail("a varint cut short");
		} catch (_ProtobufException.InvalidFormat expected) {
		}
		try {
			// Seventy nested levels are expected to exceed the reader's nesting limit.
			read(deep(70), new Recursive());
			fail("nesting past the limit");
		} catch (_ProtobufException.RecursionLimitExceeded expected) {
		}
	}

	/** A message type that contains itself as field 1. */
	static class Recursive extends TorsaNexChannelGenerated.Message {
		Recursive child;

		@Override
		boolean read(_ProtobufReader reader, int tag) throws java.io.IOException {
			// Every tag, whatever its number, is read as a nested Recursive, so decoding goes
			// exactly as deep as the input does.
			child = reader.readMessage(tag, new Recursive());
			return true;
		}
	}

	/**
	 * Builds the input from the inside out: each pass wraps the previous bytes as length-delimited
	 * field 1, so levels 2 gives a field 1 holding a field 1 holding nothing, and the innermost
	 * message has no fields.
	 */
	private static byte[] deep(int levels) throws Exception {
		byte[] inner = {};
		for (int i = 0; i < levels; i++) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			new _ProtobufWriter(out).writeBytes(1, inner);
			inner = out.toByteArray();
		}
		return inner;
	}

	@Test
	public void anRpcGoesThroughTheHttpChannelForSuccessAndErrorReplies() throws Exception {
		TorsaNexServer server = new TorsaNexServer();
		try {
			TorsaNexChannelGenerated.PlayerInsightStateOutput state = new TorsaNexChannelGenerated.PlayerInsightRefreshOutput();
			state.State = new TorsaNexChannelGenerated.PlayerInsightState();
			state.State.PlayersOnline = 7;
			// Method id 8 answers playerInsightRefresh and 11 answers
			// playerInsightTrackExternalPayment; the error reply is sent with the failure flag and
			// must arrive through onError.
			server.replies.put(8, state);
			server.replies.put(11, TorsaNexServer.error(ErrorCode.AccessDenied, "no payments"));
			TorsaNexChannelGenerated channel = TorsaNex.getChannel();
			channel.setToken("t1");
			final Object[] results = new Object[2];
			// Each callback counts down once whichever way it ends, so the await waits for both
			// replies; results is an array because the anonymous callbacks can only capture final
			// locals.
			final CountDownLatch done = new CountDownLatch(2);

			channel.playerInsightRefresh(new Callback<TorsaNexChannelGenerated.PlayerInsightRefreshOutput>() {
				public void onSuccess(TorsaNexChannelGenerated.PlayerInsightRefreshOutput result) {
					results[0] = result.State.PlayersOnline;
					done.countDown();
				}

				public void onError(TorsaNexError error) {
					results[0] = error;
					done.countDown();
				}
			});
			channel.playerInsightTrackExternalPayment("USD", 199, new Callback<TorsaNexChannelGenerated.PlayerInsightTrackExternalPaymentOutput>() {
				public void onSuccess(TorsaNexChannelGenerated.PlayerInsightTrackExternalPaymentOutput result) {
					results[1] = result;
					done.countDown();
				}

				public void onError(TorsaNexError error) {
					results[1] = error;
					done.countDown();
				}
			});

			// Fails instead of hanging if either callback never runs.
			assertTrue(done.await(10, TimeUnit.SECONDS));
			assertEquals(7, results[0]);
			assertEquals(ErrorCode.AccessDenied, ((TorsaNexError) results[1]).errorCode);
			assertEquals("no payments", ((TorsaNexError) results[1]).getMessage());
			TorsaNexChannelGenerated.PlayerInsightTrackExternalPaymentArgs sent =
					server.calls(11).get(0).args(new TorsaNexChannelGenerated.PlayerInsightTrackExternalPaymentArgs());
			assertEquals("USD", sent.Currency);
			assertEquals(199, sent.Amount);
			// The token set on the channel travels as the playertoken header of later calls.
			assertEquals("t1", server.calls(8).get(0).token);
		} finally {
			server.stop();
		}
	}

	@Test
	public void unknownAndMissingErrorCodesReadAsGeneralErrors() {
		// ErrorCode.get maps a code by ordinal and falls back to GeneralError both for 0 and for
		// out-of-range values such as 999.
		assertEquals(ErrorCode.GeneralError, ErrorCode.get(0));
		assertEquals(ErrorCode.GeneralError, ErrorCode.get(999));
		assertEquals(ErrorCode.DialogClosed, ErrorCode.get(ErrorCode.DialogClosed.ordinal()));
		// The number before each string is its length: 5 for close.
		assertArrayEquals(new String[] {"close"}, StringForm.decodeStringArray("A:5:close"));
	}
}
