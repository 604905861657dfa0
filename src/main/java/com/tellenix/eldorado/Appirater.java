package com.tellenix.eldorado;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.tellenix.eldorado.sku2.R;
import com.tellenix.eldorado.util.IGUtils;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class shows a rating dialog asking the user to rate your app.
 *
 * May the gods smile upon you when reviews are posted.
 */
public class Appirater
{
	private static final Logger logger = LoggerFactory.getLogger( Appirater.class );

	private static final boolean DEBUG = false;

	// An application should probably not rate handsets before they have used the application
	// for a few times. For this reason there are several checks to complete prior to bringing
	// up the dialog.
	// Once the user has opted not to rate the application, they will not be prompted again for
	// the version of the application in which that option was chosen. (This option is set by 
	// the APPIRATER_DECLINED_TO_RATE flag.) 
	// 
	// Once the user has decided to rate the application, that option is saved again in the APPIRATER_RATED_CURRENT_VERSION
	// flag, and the user will not be prompted again for that version.
	private static final String APPIRATER_FIRST_USE_DATE = "APPIRATER_FIRST_USE_DATE";
	private static final String APPIRATER_REMINDER_REQUEST_DATE = "APPIRATER_REMINDER_REQUEST_DATE";
	private static final String APPIRATER_USE_COUNT = "APPIRATER_USE_COUNT";
	private static final String APPIRATER_SIG_EVENT_COUNT = "APPIRATER_SIG_EVENT_COUNT";
	private static final String APPIRATER_CURRENT_VERSION = "APPIRATER_CURRENT_VERSION";
	private static final String APPIRATER_RATED_CURRENT_VERSION = "APPIRATER_RATED_CURRENT_VERSION";
	private static final String APPIRATER_DECLINED_TO_RATE = "APPIRATER_DECLINED_TO_RATE";

	private Date mFirstUseDate;
	private Date mReminderRequestDate;
	private int mUseCount;
	private int mSignificantEventCount;
	private int mCurrentVersion;
	private boolean mRatedCurrentVersion;
	private boolean mDeclinedToRate;
	private Context mContext;

	private Dialog rateDialog = null;

    /**
     * Single shared instance handed out by sharedManager(), and clone() refuses copies.
     * initialize() must run with a Context before any other method, since every path reads
     * mContext.
     */
    static private Appirater singletonObject;
	public void initialize( Context context )
	{
		mContext = context;
		// A dialog built for an earlier context is built again for this one.
		rateDialog = null;

		// Load the settings.
		loadSettings();
	}
	
	public void appLaunched( boolean canPromptForRating )
	{
		incrementAndRate( canPromptForRating );
	}

	public void appEnteredForeground( boolean canPromptForRating )
	{
		// Every return to the foreground counts as a use.
		incrementAndRate( canPromptForRating );
	}
	
	/**
	 * Tell Appirater that the user performed a significant event. A significant event is whatever you
	 * want it to be. If you're app is used to make VoIP calls, then you might want to call this method
	 * whenever the user places a call. If it's a game, you might want to call this method whenever the user
	 * beats a level boss.
	 */
	public void userDidSignificantEvent( boolean canPromptForRating )
	{
		incrementSignificantEventAndRate( canPromptForRating );
	}
	
	/**
	 * The use is counted and saved before any check, so uses accrue even when prompting is not
	 * allowed. The network check is last, so it runs only once the other conditions pass.
	 */
	private void incrementAndRate( boolean canPromptForRating )
	{
		incrementUseCount();

		if( canPromptForRating && ratingConditionsHaveBeenMet() && connectedToNetwork() )
			showRatingAlert();
	}
	
	private void incrementSignificantEventAndRate( boolean canPromptForRating )
	{
		incrementSignificantEventCount();

		if( canPromptForRating && ratingConditionsHaveBeenMet() && connectedToNetwork() )
			showRatingAlert();
	}
	
	// Network helper methods.

	private boolean connectedToNetwork()
	{
        return IGUtils.checkInternetConnection( mContext );
	}

	/**
	 * To display the Dialog. Assumes this is called from the main UI thread.
	 *
	 */
	public void showRatingAlert()
	{
	    // The dialog is built lazily and reused until a button or dismissRatingAlert() clears it.
	    // After a clear, the next call builds it again.
	    if( null == rateDialog )
	    {
	        createRatingDialog();
	    }

        rateDialog.show();
	}

	public void dismissRatingAlert()
	{
	    if( null != rateDialog )
	    {
	        rateDialog.dismiss();
	        rateDialog = null;
	    }
	}

    private void createRatingDialog()
    {
        if( null != mContext )
        {
            rateDialog = new Dialog( mContext );

            Resources res = mContext.getResources();

            // Fallback label used when the package lookup fails or returns null.
            CharSequence appname = "unknown";
            try
            {
                appname = mContext.getPackageManager().getApplicationLabel(
                        mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), 0) );
                if( appname==null )
                {
                    logger.warn( "showRatingAlert() appname==null" );
                    appname = "unknown";
                }
            }
            catch( PackageManager.NameNotFoundException e )
            {
                // Keep the default name.
            }

            // Each of these resource strings takes the app label as its one format argument.
            rateDialog.setTitle( String.format( res.getString( R.string.appirater_message_title ), appname  ) );

            rateDialog.setContentView( R.layout.appirater );
            TextView messageArea = ( TextView ) rateDialog.findViewById( R.id.appirater_message_area );
            // Without the message view the dialog still shows, but with only its title, and no
            // button is wired.
            if( null == messageArea )
            {
                logger.error( "showRatingAlert() messageArea==null" );
            }
            else
            {
                messageArea.setText( String.format( res.getString( R.string.appirater_message ), appname ) );

                Button rateButton = ( Button ) rateDialog.findViewById( R.id.appirater_rate_button );
                rateButton.setText( String.format( res.getString( R.string.appirater_rate_button ), appname ) );
                Button remindLaterButton = ( Button ) rateDialog.findViewById( R.id.appirater_rate_later_button );
                Button cancelButton = ( Button ) rateDialog.findViewById( R.id.appirater_cancel_button );

                rateButton.setOnClickListener( new View.OnClickListener()
                {
                    @Override
                    public void onClick( View v )
                    {
                        Uri marketUri = Uri.parse( EldoradoApplication.getStoreURI() );
                        Intent marketIntent = new Intent( Intent.ACTION_VIEW ).setData( marketUri );
                        mContext.startActivity( marketIntent );
                        // Marks this version as rated, so ratingConditionsHaveBeenMet() stays
                        // false until the version code changes.
                        mRatedCurrentVersion = true;
                        saveSettings();

                        if( null != rateDialog )
                        {
                            rateDialog.dismiss();
                            rateDialog = null;
                        }
                    }
                } );

                remindLaterButton.setOnClickListener( new View.OnClickListener()
                {
                    @Override
                    public void onClick( View v )
                    {
                        // Starts the one-day wait checked in ratingConditionsHaveBeenMet().
                        mReminderRequestDate = new Date();
                        saveSettings();

                        if( null != rateDialog )
                        {
                            rateDialog.dismiss();
                            rateDialog = null;
                        }
                    }
                } );

                cancelButton.setOnClickListener( new View.OnClickListener()
                {
                    @Override
                    public void onClick( View v )
                    {
                        // Declining holds only for the current version, and a version change
                        // resets it.
                        mDeclinedToRate = true;
                        saveSettings();

                        if( null != rateDialog )
                        {
                            rateDialog.dismiss();
                            rateDialog = null;
                        }
                    }
                } );
            }
        }
        else
        {
            logger.error( "null context. not displaying rating dialog" );
        }
    }

	/**
	 * True only when a first use date exists, there are at least 6 uses or 1 significant event,
	 * the user has neither rated nor declined this version, and any reminder request is at least a
	 * day old.
	 */
	private boolean ratingConditionsHaveBeenMet()
	{
		Date now = new Date();

		// No first use recorded yet, so there is nothing to measure against.
		if( null == mFirstUseDate )
			return false;

		long timeSinceFirstLaunch = now.getTime() - mFirstUseDate.getTime();
		// With 0 here the time test passes whenever the clock has not gone back past the first use
		// date.
		long timeUntilRate = 0;

		// Enough time, enough uses or significant events, and not yet declined or rated?
		if( timeSinceFirstLaunch >= timeUntilRate && ( mUseCount >= 6 || mSignificantEventCount >= 1 ) && !mDeclinedToRate
				&& !mRatedCurrentVersion )
		{
			// If the user wanted to be reminded later, has enough time passed?
			if( mReminderRequestDate != null )
			{
				long timeSinceReminderRequest = now.getTime() - mReminderRequestDate.getTime();
				// 24 h x 60 min x 60 s x 1000 ms = 86400000.
				long timeUntilReminder = 86400000L; // one day
				if( timeSinceReminderRequest < timeUntilReminder )
					return false;
			}
			return true;
		}

		// The default fall through case.
		return false;
	}
	
	private void incrementUseCount()
	{
		// Stays -1 if the package lookup fails, and -1 is then tracked like any other version
		// code.
		int currentVersion = -1;
		try
		{
			currentVersion = mContext.getPackageManager().getPackageInfo( mContext.getPackageName(), 0 ).versionCode;
		}
		catch( PackageManager.NameNotFoundException e )
		{
			// Keep -1 as the version.
		}

		// Get the version number that we've been tracking.
		if( -1 == mCurrentVersion )
		{
			mCurrentVersion = currentVersion;
		}
		
		logger.debug( "APPIRATER Tracking version: {}", mCurrentVersion );

		if( mCurrentVersion == currentVersion )
		{
			// Get the version number that they've used Appirater for.
			if( null == mFirstUseDate )
			{
				mFirstUseDate = new Date();
			}

			mUseCount++;

			logger.debug( "APPIRATER Use count: {}", mUseCount );
		}
		else
		{
			// A new version code starts all per-version state over, with this launch counted as
			// use 1.
			mCurrentVersion = currentVersion;

			// Reset the first use date.
			mFirstUseDate = new Date();

			// Start the tracking for the new version.
			mUseCount = 1;
			mSignificantEventCount = 0;
			mRatedCurrentVersion = false;
			mDeclinedToRate = false;
			mReminderRequestDate = null;
		}
		
		saveSettings();
	}

	private void incrementSignificantEventCount()
	{
		int currentVersion = -1;
		try
		{
			currentVersion = mContext.getPackageManager().getPackageInfo( mContext.getPackageName(), 0 ).versionCode;
		}
		catch( PackageManager.NameNotFoundException e )
		{
			// Keep -1 as the version.
		}

		// Get the version number that we've been tracking.
		if( -1 == mCurrentVersion )
		{
			mCurrentVersion = currentVersion;
		}

		logger.debug( "APPIRATER Tracking version: {}", mCurrentVersion );

		if( mCurrentVersion == currentVersion )
		{
			
			// Get the version number that they've used Appirater for.
			if( null == mFirstUseDate )
			{
				mFirstUseDate = new Date();
			}

			mSignificantEventCount++;

			logger.debug( "APPIRATER Significant event count: {}", mSignificantEventCount );
		}
		else
		{
			// Unlike a use, a significant event on a new version leaves the first use date null,
			// so no prompt can appear until the next counted use sets it.
			mCurrentVersion = currentVersion;

			// Reset the first use date.
			mFirstUseDate = null;
			
			// Start the tracking for the new version.
			mUseCount = 0;
			mSignificantEventCount = 1;
			mRatedCurrentVersion = false;
			mDeclinedToRate = false;
			mReminderRequestDate = null;
		}
		
		saveSettings();
	}

	
	@Override
	public Object clone() throws CloneNotSupportedException
	{
        throw new CloneNotSupportedException();
    }

	private void loadSettings()
	{
		SharedPreferences settings = mContext.getSharedPreferences( mContext.getPackageName(), Context.MODE_PRIVATE );
		// saveSettings() always writes this key, so its presence means the other keys were saved
		// with it. Without it every field keeps its default.
		if( settings.contains( APPIRATER_FIRST_USE_DATE ) )
		{
			long firstUseDate = settings.getLong( APPIRATER_FIRST_USE_DATE, -1 );

			if( -1 != firstUseDate )
				mFirstUseDate = new Date( firstUseDate );

			long reminderRequestDate = settings.getLong( APPIRATER_REMINDER_REQUEST_DATE, -1 );

			if( -1 != reminderRequestDate )
				mReminderRequestDate = new Date( reminderRequestDate );

			mUseCount = settings.getInt( APPIRATER_USE_COUNT, 0 );
			mSignificantEventCount = settings.getInt( APPIRATER_SIG_EVENT_COUNT, 0 );
			mCurrentVersion = settings.getInt( APPIRATER_CURRENT_VERSION, 0 );
			mRatedCurrentVersion = settings.getBoolean( APPIRATER_RATED_CURRENT_VERSION, false );
			mDeclinedToRate = settings.getBoolean( APPIRATER_DECLINED_TO_RATE, false );
		}
	}

	private void saveSettings()
	{
		SharedPreferences settings = mContext.getSharedPreferences( mContext.getPackageName(), Context.MODE_PRIVATE );
		SharedPreferences.Editor editor = settings.edit();

		// Null dates are stored as -1, which loadSettings() turns back into null.
		long firstUseDate = -1;
		if( null != mFirstUseDate )
			firstUseDate = mFirstUseDate.getTime();
		editor.putLong( APPIRATER_FIRST_USE_DATE, firstUseDate );

		long reminderRequestDate = -1;
		if( null != mReminderRequestDate )
			reminderRequestDate = mReminderRequestDate.getTime();
		editor.putLong( APPIRATER_REMINDER_REQUEST_DATE, reminderRequestDate );
		editor.putInt( APPIRATER_USE_COUNT, mUseCount );
		editor.putInt( APPIRATER_SIG_EVENT_COUNT, mSignificantEventCount );
		editor.putInt( APPIRATER_CURRENT_VERSION, mCurrentVersion );
		editor.putBoolean( APPIRATER_RATED_CURRENT_VERSION, mRatedCurrentVersion );
		editor.putBoolean( APPIRATER_DECLINED_TO_RATE, mDeclinedToRate );
		// commit() writes synchronously, so the values are stored before this method returns.
		editor.commit();
	}

	/**
	 * Provides a singleton.
	 */
    public static synchronized Appirater sharedManager()
    {
        // The method is synchronized so two threads cannot each create an instance.
        if( null == singletonObject )
        {
            singletonObject = new Appirater();
        }

        return singletonObject;
    }
}
