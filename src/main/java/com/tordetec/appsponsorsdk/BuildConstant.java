package com.tordetec.appsponsorsdk;

/**
 * Build flags of the SDK; the debug hooks and timing logs run only in a debug build.
 */
public class BuildConstant {
	public static final boolean isDebugBuild = false;
}
