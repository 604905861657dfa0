/*
 * Holds two permission strings, scoped to this build's package, for C2D and ADM message delivery.
 */
package com.tellenix.eldorado.sku2;

public final class Manifest {
 	public static final class permission {
		public static final String C2D_MESSAGE = "com.tellenix.eldorado.sku2.permission.C2D_MESSAGE";
		public static final String RECEIVE_ADM_MESSAGE = "com.tellenix.eldorado.sku2.permission.RECEIVE_ADM_MESSAGE";
	}
}
