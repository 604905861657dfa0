package com.tellenix.eldorado;

import android.app.Application;
import android.content.Context;

import com.tellenix.eldorado.sku2.BuildConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The game's Application: build flags, the app context, the native engine library, and the crash
 * record that JNIUtils.androidGetCrashInformationAndClear reports once.
 */
public class EldoradoApplication extends Application
{
	private static final Logger logger = LoggerFactory.getLogger( EldoradoApplication.class );

	/** Written by the activity as it comes to the front or leaves it. */
	public static boolean isInForeground = false;

	private static EldoradoApplication instance;

	static
	{
		try {
			System.loadLibrary( "eldorado" );
		}
		catch (UnsatisfiedLinkError e) {
			logger.error( "Could not load the engine library. e={}", e.toString() );
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		instance = this;

		// An uncaught exception is stored as the crash reason, URL-encoded for the crash report,
		// before the previous handler ends the process.
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler( new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable e)
			{
				try {
					DefaultsManager.setAppString( "eldorado.crash", URLEncoder.encode( e.toString(), "UTF-8" ) );
				}
				catch (UnsupportedEncodingException ignored) {
				}
				if (previous != null)
					previous.uncaughtException( thread, e );
			}
		} );
	}

	public static boolean IS_DEBUG()
	{
		return BuildConfig.DEBUG;
	}

	/** This build sells through Google Play and receives pushes through GCM. */
	public static boolean USES_AMAZON_STORE()
	{
		return false;
	}

	public static String getStoreURI()
	{
		return "market://details?id=" + getContext().getPackageName();
	}

	public static Context getContext()
	{
		return instance;
	}

	public static EldoradoApplication getApplication()
	{
		return instance;
	}
}
