/*
 * Base for Runnable tasks that carry their inputs in public fields for a subclass's run() to read.
 * Each constructor fills one subset and leaves the rest null, and callers may also set the fields
 * directly afterwards.
 */
package com.tellenix.eldorado;

public abstract class IGRunnable implements Runnable {
	public String arg1 = null;
	public String arg2 = null;
	public Object obj = null;
	public Object obj2 = null;
	public byte[] bytes = null;
	public Object[] args = null;
	
	public IGRunnable(){};
	
	public IGRunnable(Object inObj) {
		obj = inObj;
	}

	public IGRunnable(String inArg1, String inArg2) {
		arg1 = inArg1;
		arg2 = inArg2;
	}

	public IGRunnable(String inArg1, String inArg2, Object inObj) {
		arg1 = inArg1;
		arg2 = inArg2;
		obj = inObj;
	}

	public IGRunnable(String inArg1, String inArg2, Object inObj, Object inObj2) {
		arg1 = inArg1;
		arg2 = inArg2;
		obj = inObj;
		obj2 = inObj2;
	}

	public IGRunnable(Object[] inArgs) {
		args = inArgs;
	}
}
