/*
 * Adds one message per registration field (username, password, email, captcha) to the inherited
 * error code and message, and stores each field message exactly as it is passed to the
 * constructor.
 */
package com.torsanex;

/**
 * A registration error, with a message per rejected field.
 */
public class TorsaNexRegistrationError extends TorsaNexError {
	private static final long serialVersionUID = 1L;

	public final String usernameError;
	public final String passwordError;
	public final String emailError;
	public final String captchaError;

	/**
	 * The code and message go up to TorsaNexError, whose toString prints only those two and none
	 * of the field messages.
	 */
	public TorsaNexRegistrationError(ErrorCode errorCode, String message, String usernameError, String passwordError, String emailError, String captchaError) {
		super(errorCode, message);
		this.usernameError = usernameError;
		this.passwordError = passwordError;
		this.emailError = emailError;
		this.captchaError = captchaError;
	}
}
