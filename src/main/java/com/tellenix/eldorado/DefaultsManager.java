/*
 * Static helpers over the app's default SharedPreferences, fetched each time through
 * EldoradoApplication's context, so they work only after its onCreate has set that context. Every
 * write uses commit, which blocks until the value is stored.
 */
package com.tellenix.eldorado;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;

/**
 * The app's stored settings, in its default SharedPreferences. The engine's defaults are kept in
 * the same store.
 */
public class DefaultsManager
{
	private static SharedPreferences preferences()
	{
		return PreferenceManager.getDefaultSharedPreferences( EldoradoApplication.getContext() );
	}

	public static String getAppString(String key, String defaultValue)
	{
		return preferences().getString( key, defaultValue );
	}

	public static void setAppString(String key, String value)
	{
		preferences().edit().putString( key, value ).commit();
	}

	public static void setAppLong(String key, long value)
	{
		preferences().edit().putLong( key, value ).commit();
	}

	public static void addToStringSetKindle(String key, String value)
	{
		// The set from getStringSet is copied before it is changed, and the copy is what gets put
		// back and committed. Adding a value already present, or removing one that is absent,
		// still rewrites an unchanged set.
		Set<String> values = new HashSet<String>( preferences().getStringSet( key, new HashSet<String>() ) );
		values.add( value );
		preferences().edit().putStringSet( key, values ).commit();
	}

	public static void removeFromStringSetKindle(String key, String value)
	{
		Set<String> values = new HashSet<String>( preferences().getStringSet( key, new HashSet<String>() ) );
		values.remove( value );
		preferences().edit().putStringSet( key, values ).commit();
	}
}
