/*
 * Decodes the protobuf wire format from a stream. readTag returns 0 once the stream ends, so a
 * caller can loop on it and send each tag to a typed read or to skip. Each typed read first checks
 * the tag's wire type. A nested message's length-delimited bytes go to a fresh reader one level
 * deeper, which sees only those bytes. The constructor refuses depths past MAX_DEPTH.
 */
package com.torsanex;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Protobuf wire-format reader. Each typed read takes the field's tag and checks its wire type.
 */
class _ProtobufReader
{
	private static final int MAX_DEPTH = 64;

	private final InputStream stream;
	private final int depth;

	_ProtobufReader(InputStream stream, int depth)
	{
		// A top-level reader starts at depth 0, so levels 0 through 64 are accepted and a 65th
		// nesting level throws.
		if (depth > MAX_DEPTH)
			throw new _ProtobufException.RecursionLimitExceeded("Messages are nested deeper than " + MAX_DEPTH);
		this.stream = stream;
		this.depth = depth;
	}

	/**
	 * The next field's tag, or 0 at the end of the message.
	 */
	int readTag() throws IOException
	{
		int first = stream.read();
		if (first < 0)
			return 0;
		return (int) readVarint(first);
	}

	private long readVarint(int first) throws IOException
	{
		long value = 0;
		int b = first;
		// Each byte adds its low seven bits at the next shift, low group first. For example, 0xAC
		// 0x02 gives 0x2C | (0x02 << 7) = 300. Shifts run 0, 7, ... 63 over ten bytes, so an
		// eleventh continuation byte reaches shift 70 and is rejected.
		for (int shift = 0; ; shift += 7) {
			// stream.read() returns -1 at end of stream, and this check catches it on the next
			// pass before the byte is used.
			if (b < 0)
				throw new _ProtobufException.InvalidFormat("Truncated varint");
			if (shift >= 64)
				throw new _ProtobufException.InvalidFormat("Malformed varint");
			value |= (long) (b & 0x7F) << shift;
			if ((b & 0x80) == 0)
				return value;
			b = stream.read();
		}
	}

	private long readVarint(int tag, String target) throws IOException
	{
		expect(tag, _WireType.Varint, target);
		return readVarint(stream.read());
	}

	private void expect(int tag, _WireType type, String target)
	{
		// The low three bits of a tag hold the wire type, and the bits above hold the field
		// number.
		if ((tag & 7) != type.value)
			throw new _ProtobufException.InvalidProtobufStream(tag, target);
	}

	int readInt32(int tag) throws IOException
	{
		// The writer sign-extends a negative int32 to ten bytes, so keeping the low 32 bits of the
		// decoded long gives back the original value.
		return (int) readVarint(tag, "int32");
	}

	long readInt64(int tag) throws IOException
	{
		return readVarint(tag, "int64");
	}

	boolean readBool(int tag) throws IOException
	{
		return readVarint(tag, "bool") != 0;
	}

	byte[] readBytes(int tag) throws IOException
	{
		expect(tag, _WireType.LengthDelimited, "bytes");
		return readLengthDelimited();
	}

	String readString(int tag) throws IOException
	{
		expect(tag, _WireType.LengthDelimited, "string");
		return new String(readLengthDelimited(), "UTF-8");
	}

	<M extends _IProtobufMessage> M readMessage(int tag, M message) throws IOException
	{
		expect(tag, _WireType.LengthDelimited, message.getClass().getSimpleName());
		// The nested reader reads only the sliced bytes, so its readTag returns 0 exactly where
		// the submessage ends.
		message.deserialize(new _ProtobufReader(new ByteArrayInputStream(readLengthDelimited()), depth + 1));
		return message;
	}

	/**
	 * Appends a repeated field's element, creating the list on its first occurrence.
	 */
	static <T> ArrayList<T> add(ArrayList<T> list, T value)
	{
		// A null list stands for a repeated field that has not appeared yet.
		if (list == null)
			list = new ArrayList<T>();
		list.add(value);
		return list;
	}

	private byte[] readLengthDelimited() throws IOException
	{
		long length = readVarint(stream.read());
		// A length whose varint sets bit 63 comes out negative, and one above Integer.MAX_VALUE
		// cannot size an array, so both are rejected.
		if (length < 0 || length > Integer.MAX_VALUE)
			throw new _ProtobufException.InvalidFormat("Invalid length " + length);
		byte[] bytes = new byte[(int) length];
		int read = 0;
		while (read < bytes.length) {
			// The loop is needed because InputStream.read may fill fewer bytes than asked for.
			int n = stream.read(bytes, read, bytes.length - read);
			if (n < 0)
				throw new _ProtobufException.InvalidFormat("Truncated field of length " + length);
			read += n;
		}
		return bytes;
	}

	/**
	 * Skips a field this message does not know, by its wire type.
	 */
	void skip(int tag) throws IOException
	{
		// Any wire type other than these four falls to the default branch and stops decoding.
		switch (_WireType.get(tag & 7)) {
		case Varint:
			readVarint(stream.read());
			break;
		case Fixed64:
			skipBytes(8);
			break;
		case LengthDelimited:
			readLengthDelimited();
			break;
		case Fixed32:
			skipBytes(4);
			break;
		default:
			throw new _ProtobufException.InvalidFormat("Groups are not supported (tag " + tag + ")");
		}
	}

	private void skipBytes(int count) throws IOException
	{
		for (int i = 0; i < count; i++)
			if (stream.read() < 0)
				throw new _ProtobufException.InvalidFormat("Truncated fixed-size field");
	}
}
