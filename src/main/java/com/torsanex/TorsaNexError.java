package com.torsanex;

/**
 * An error reported by the game-services client or server.
 */
public class TorsaNexError extends Exception {
	private static final long serialVersionUID = 1L;

	public final ErrorCode errorCode;

	public TorsaNexError(ErrorCode errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	@Override
	public String toString() {
		// Reads e.g. "AccessDenied: Not allowed", with the enum's name, not its wire number.
		return errorCode + ": " + getMessage();
	}
}
