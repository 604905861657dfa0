/*
 * An unchecked base for protobuf errors, so callers need not declare it; four nested subclasses
 * separate failure kinds, so callers can catch one kind or all of them.
 */
package com.torsanex;

class _ProtobufException extends RuntimeException
{
	public _ProtobufException(String message) 
	{
		super(message);
	}

	public static class InvalidFormat extends _ProtobufException
	{
		public InvalidFormat(String message)
		{
			super(message);
		}
	}

	public static class RecursionLimitExceeded extends _ProtobufException
	{
		public RecursionLimitExceeded(String message)
		{
			super(message);
		}
	}

	public static class RequiredField extends _ProtobufException
	{
		public RequiredField(String message)
		{
			super(message);
		}
	}
	
	public static class InvalidProtobufStream extends _ProtobufException
	{
		public InvalidProtobufStream(int tag, String target)
		{
			// The message names the tag number and the type the caller tried to read.
			super("Unable to read message; Tag " + tag + " was of wrong wiretype. Are you sure you can deserialize the stream as a " + target + "?");
		}
	}
}
