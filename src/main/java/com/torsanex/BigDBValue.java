package com.torsanex;

import java.util.Date;

/**
 * One property value of a vault item.
 */
class BigDBValue {
	private final Object value;

	BigDBValue(Object value) {
		this.value = value;
	}

	Object getAsObject() {
		return value;
	}

	private <T> T as(Class<T> type) throws TorsaNexError {
		if (!type.isInstance(value))
			throw new TorsaNexError(ErrorCode.InvalidArgument, "Value " + value + " is not a " + type.getSimpleName());
		return type.cast(value);
	}

	String getString() throws TorsaNexError {
		return as(String.class);
	}

	int getInt() throws TorsaNexError {
		return as(Number.class).intValue();
	}

	int getUInt() throws TorsaNexError {
		return as(Number.class).intValue();
	}

	long getLong() throws TorsaNexError {
		return as(Number.class).longValue();
	}

	boolean getBool() throws TorsaNexError {
		return as(Boolean.class);
	}

	float getFloat() throws TorsaNexError {
		return as(Number.class).floatValue();
	}

	double getDouble() throws TorsaNexError {
		return as(Number.class).doubleValue();
	}

	byte[] getBytes() throws TorsaNexError {
		return as(byte[].class);
	}

	Date getDateTime() throws TorsaNexError {
		return as(Date.class);
	}

	DatabaseObject getObject() throws TorsaNexError {
		return as(DatabaseObject.class);
	}

	DatabaseArray getArray() throws TorsaNexError {
		return as(DatabaseArray.class);
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
