package com.torsanex;

/**
 * A nested object property of a vault item.
 */
public class DatabaseObject {
	/**
	 * deepGet steps into this core for each dotted name segment.
	 */
	final DatabaseCore.ObjectDatabaseCore core;

	DatabaseObject(DatabaseCore.ObjectDatabaseCore core) {
		this.core = core;
	}
}
