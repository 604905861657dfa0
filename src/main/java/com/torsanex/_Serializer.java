package com.torsanex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes and reads a top-level message: no length prefix, it runs to the end of the stream.
 */
class _Serializer
{
	static void serialize(OutputStream stream, _IProtobufMessage message) throws IOException
	{
		message.serialize(new _ProtobufWriter(stream), null);
	}

	/**
	 * Fills and returns the given message.
	 */
	static <O extends _IProtobufMessage> O deserialize(InputStream stream, O message) throws IOException
	{
		// Top-level messages start at depth 0; each nested readMessage adds one.
		message.deserialize(new _ProtobufReader(stream, 0));
		return message;
	}

	/**
	 * The encoded size of a message, used as its length prefix when it is nested.
	 */
	static int calculateSize(_IProtobufMessage message)
	{
		// The size is found by encoding the message into memory and counting the bytes.
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		try {
			serialize(buffer, message);
		} catch (IOException e) {
			// ByteArrayOutputStream does not throw IOException, so this only satisfies the checked
			// signature.
			throw new _ProtobufException(e.getMessage());
		}
		return buffer.size();
	}
}
