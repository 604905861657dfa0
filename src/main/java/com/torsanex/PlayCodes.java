package com.torsanex;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * The SDK's stored settings, among them the play codes sent with every authentication and
 * replaced by the ones the server issues.
 */
class PlayCodes {
	private static final PlayCodes instance = new PlayCodes();
	private static final String PREFERENCES = "torsanex";
	private static final String KEY_PLAY_CODES = "PlayCodes";

	private Context context;

	static PlayCodes getInstance() {
		return instance;
	}

	/**
	 * A null context is ignored, so an earlier one stays in use.
	 */
	void setContext(Context context) {
		// Only the application context is kept, so no activity is held past its life.
		if (context != null)
			this.context = context.getApplicationContext();
	}

	SharedPreferences getSharedPreferences() {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	/**
	 * @return the stored codes, or null before any context is set
	 */
	ArrayList<String> getPlayCodes() {
		if (context == null)
			return null;
		// Copied because the set getStringSet returns must not be modified; order is not kept.
		return new ArrayList<String>(getSharedPreferences().getStringSet(KEY_PLAY_CODES, new HashSet<String>()));
	}

	/**
	 * Replaces the stored codes; null stores none.
	 */
	void setPlayCodes(ArrayList<String> playCodes) {
		if (context == null)
			return;
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		// Stored as a set, so duplicate codes collapse and their order is lost.
		if (playCodes == null)
			editor.remove(KEY_PLAY_CODES);
		else
			editor.putStringSet(KEY_PLAY_CODES, new HashSet<String>(playCodes));
		// apply writes to disk in the background; reads see the change at once.
		editor.apply();
	}
}
