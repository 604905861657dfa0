package com.torsanex;

/**
 * Error codes; the server sends a code as its ordinal. GeneralError comes first, so a missing code
 * (0) reads as a general, retryable error.
 */
public enum ErrorCode {
	/**
	 * Ordinals are the wire codes, so new constants may only go at the end.
	 */
	GeneralError,
	InternalError,
	AccessDenied,
	InvalidArgument,
	LoggedOut,
	AchievementsNotLoaded,
	YahooNotLoaded,
	DialogClosed;

	/**
	 * Maps a server code to its constant; unknown codes read as GeneralError.
	 */
	public static ErrorCode get(int code) {
		ErrorCode[] codes = values();
		// get(3) gives InvalidArgument; get(-1) and get(8) give GeneralError.
		return code >= 0 && code < codes.length ? codes[code] : GeneralError;
	}
}
