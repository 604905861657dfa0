package com.torsanex;

import java.util.List;

/**
 * An array property of a vault item.
 */
public class DatabaseArray {
	/**
	 * Held as given, not copied; deepGet indexes it with [n], and an index out of range gives
	 * null.
	 */
	final List<BigDBValue> values;

	DatabaseArray(List<BigDBValue> values) {
		this.values = values;
	}
}
