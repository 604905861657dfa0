/*
 * Base for channels that send numbered API calls in a blocking and a callback form, keep the
 * session token, and turn an error body into an error object.
 */
package com.torsanex;

import java.io.IOException;
import java.io.InputStream;

abstract class TorsaNexChannel {

	public TorsaNexError GetError (InputStream errorStream, int methodId) throws IOException {
		TorsaNexError e;
		// The switch is on the API method number: 403 reads a registration error with per-field
		// messages, every other method a plain code and message.
		switch (methodId) {	
		case 403:
		{
			TorsaNexChannelGenerated.TorsaNexRegistrationErrorPB rerr = new TorsaNexChannelGenerated.TorsaNexRegistrationErrorPB();
			_Serializer.deserialize(errorStream, rerr);
			e = new TorsaNexRegistrationError(ErrorCode.get(rerr.ErrorCode), rerr.Message, rerr.UsernameError, rerr.PasswordError, rerr.EmailError, rerr.CaptchaError);
		}
		break;
		default:
			TorsaNexChannelGenerated.TorsaNexErrorPB err = new TorsaNexChannelGenerated.TorsaNexErrorPB();
			_Serializer.deserialize(errorStream, err);
			e = new TorsaNexError(ErrorCode.get(err.ErrorCode), err.Message);
			break;
		}
		return e;
	}
	
	public abstract String getToken();
	public abstract void setToken(String token);
	
	/**
	 * Blocking variant: returns the filled output, or throws a TorsaNexError.
	 */
	public abstract <O extends _IProtobufMessage> O call(int methodId, _IProtobufMessage args, O output) throws TorsaNexError;
	public abstract <O extends _IProtobufMessage> void call(int methodId, _IProtobufMessage args, O output, Callback<O> callback);
}
