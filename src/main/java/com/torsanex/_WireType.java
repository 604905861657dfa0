/*
 * Maps protobuf wire type numbers 0 to 5 to named constants; get turns a decoded number back into
 * one.
 */
package com.torsanex;

enum _WireType
{
	Varint(0),
	Fixed64(1),
	LengthDelimited(2),
	StartGroup(3),
	EndGroup(4),
	Fixed32(5);

	public int value;
	private _WireType(int value)
	{
		this.value = value;
	}

	public static _WireType get(int wiretype)
	{
		switch (wiretype)
		{
			case 0: return _WireType.Varint;
			case 1: return _WireType.Fixed64;
			case 2: return _WireType.LengthDelimited;
			case 3: return _WireType.StartGroup;
			case 4: return _WireType.EndGroup;
			case 5: return _WireType.Fixed32;

			// Any other number, including 6 and 7, throws an unchecked RuntimeException.
			default:
				throw new RuntimeException("Invalid WireType: " + wiretype);
		}
	}
}
