package com.torsanex;

/**
 * Receives the result of an asynchronous call: onSuccess with the result, or onError.
 */
public abstract class Callback<T> {
	public abstract void onSuccess(T result);

	public abstract void onError(TorsaNexError error);
}
