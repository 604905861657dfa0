/*
 * Encodes each field as a tag varint followed by its value. The tag is the field number shifted
 * left three bits, ORed with the wire type. Int, long and bool writes always emit something.
 * Bytes, strings, messages and lists skip null. A nested message is prefixed with its
 * calculateSize result, so that number has to equal the byte count serialize then writes.
 */
package com.torsanex;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * Protobuf wire-format writer. Null values and lists are left out; repeated fields are written
 * one element per occurrence.
 */
class _ProtobufWriter
{
	private final OutputStream stream;

	_ProtobufWriter(OutputStream stream)
	{
		this.stream = stream;
	}

	private void writeVarint(long value) throws IOException
	{
		// Seven bits go out per byte, low group first, with the high bit set on every byte except
		// the last. For example, 300 becomes 0xAC 0x02. The unsigned shift lets a negative value
		// stop after ten bytes.
		while ((value & ~0x7FL) != 0) {
			stream.write((int) ((value & 0x7F) | 0x80));
			value >>>= 7;
		}
		stream.write((int) value);
	}

	private void writeTag(int field, _WireType type) throws IOException
	{
		// For example, field 1 with wire type Varint gives (1 << 3) | 0 = 0x08, a single byte.
		writeVarint((field << 3) | type.value);
	}

	/**
	 * A negative int32 is sign-extended to 64 bits, giving ten bytes.
	 */
	void writeInt32(int field, int value) throws IOException
	{
		writeTag(field, _WireType.Varint);
		writeVarint(value);
	}

	void writeInt64(int field, long value) throws IOException
	{
		writeTag(field, _WireType.Varint);
		writeVarint(value);
	}

	void writeBool(int field, boolean value) throws IOException
	{
		writeTag(field, _WireType.Varint);
		writeVarint(value ? 1 : 0);
	}

	void writeBytes(int field, byte[] value) throws IOException
	{
		if (value == null)
			return;
		writeTag(field, _WireType.LengthDelimited);
		writeVarint(value.length);
		stream.write(value);
	}

	void writeString(int field, String value) throws IOException
	{
		// The length prefix counts UTF-8 bytes, not chars, so a non-ASCII string has a larger
		// prefix than its length().
		if (value != null)
			writeBytes(field, value.getBytes("UTF-8"));
	}

	void writeMessage(int field, _IProtobufMessage value) throws IOException
	{
		if (value == null)
			return;
		writeTag(field, _WireType.LengthDelimited);
		writeVarint(value.calculateSize(null));
		value.serialize(this, null);
	}

	void writeStrings(int field, List<String> values) throws IOException
	{
		if (values != null)
			for (String value : values)
				writeString(field, value);
	}

	void writeMessages(int field, List<? extends _IProtobufMessage> values) throws IOException
	{
		if (values != null)
			for (_IProtobufMessage value : values)
				writeMessage(field, value);
	}
}
