/*
 * Tracks significant events for each app version in shared preferences and, once enough have
 * happened, shows an invite dialog built on the Appirater layout. userDidSignificantEvent bumps
 * the count, or resets all tracking when the installed version code differs from the stored one.
 * It then saves, checks the gating rules and the network, and may show the dialog. The three
 * button listeners write the rated, declined or reminder state straight into this singleton's
 * fields and call saveSettings. initialize must run first, since every path reads mContext.
 */
package com.tellenix.eldorado;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.widget.Button;
import android.widget.TextView;

import com.tellenix.eldorado.sku2.R;
import com.tellenix.eldorado.util.IGUtils;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FacebookHelper {
    private static final Logger logger = LoggerFactory.getLogger(FacebookHelper.class);
    /**
     * Set by initialize and read by the listeners to send their broadcast; null until then.
     */
    Context mContext;
    private static FacebookHelper singletonObject;
    
    
    /**
     * Stores the context and restores persisted counters; must precede userDidSignificantEvent,
     * which otherwise dereferences a null context.
     */
    public void initialize(Context c)
    {
    	mContext = c;
    	loadSettings();
    }
    
    /**
     * Lazily creates the single instance; synchronized so threads racing on the first call still
     * share one object, which starts without a context.
     */
    public static synchronized FacebookHelper sharedManager()
    {
        if (singletonObject == null) singletonObject = new FacebookHelper();
        return singletonObject;
    }
    
    // prevent cloning
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        throw new CloneNotSupportedException();
    }
    
    private static final boolean DEBUG = false;
    private static final String FBINVITE_DECLINED_TO_RATE = "FBINVITE_DECLINED_TO_RATE";
    private static final String FBINVITE_RATED_CURRENT_VERSION = "FBINVITE_RATED_CURRENT_VERSION";
    private static final String FBINVITE_REMINDER_REQUEST_DATE = "FBINVITE_REMINDER_REQUEST_DATE";
    private static final String FBINVITE_FIRST_USE_DATE = "FBINVITE_FIRST_USE_DATE";
    private static final String FBINVITE_USE_COUNT = "FBINVITE_USE_COUNT";
    private static final String FBINVITE_SIG_EVENT_COUNT = "FBINVITE_SIG_EVENT_COUNT";
    private static final String FBINVITE_CURRENT_VERSION = "FBINVITE_CURRENT_VERSION";
    
    
    /**
     * Version code the stored counters belong to; it loads as 0 when absent, so the first tracked
     * event counts as a version change unless the installed code is 0.
     */
    private int mCurrentVersion;
    boolean mRatedCurrentVersion;
    boolean mDeclinedToRate;
    /**
     * Time the user chose later; prompting waits one day from this moment, and null means no
     * reminder is pending.
     */
    Date mReminderRequestDate;
    private Date mFirstUseDate;
    private int mUseCount;
    private int mSignificantEventCount;
    
    /**
     * Passing false still records and saves the event; it only suppresses the dialog.
     */
    public void userDidSignificantEvent(boolean canPromptForRating)
    {
    	incrementSignificantEventAndRate(canPromptForRating);
    }

    private void incrementSignificantEventAndRate(boolean canPromptForRating)
    {
        
        // Counting and saving come before the check, so the event that reaches the threshold can
        // prompt at once; the network check is evaluated last, only after the stored-state rules
        // pass.
        incrementSignificantEventCount();

        // Rate if needed
        if (canPromptForRating && ratingConditionsHaveBeenMet() && connectedToNetwork()) {
            showRatingAlert();
        }
    }
    
    private boolean connectedToNetwork()
    {
        return IGUtils.checkInternetConnection(mContext);
    }
    
    /**
     * Shaped like Appirater's prompt: invite, later and no-thanks are
     * FacebookInviteAcceptListener, FacebookInviteLaterListener and FacebookInviteDeclineListener.
     */
    private void showRatingAlert()
    {
        // A fresh dialog is built for each prompt and handed to every listener, so any button can
        // dismiss it after saving state.
        Dialog rateDialog = new Dialog(mContext);
        rateDialog.setTitle(R.string.fbhelper_invite_title);
        rateDialog.setContentView(R.layout.appirater);
        ((TextView) rateDialog.findViewById(R.id.appirater_message_area)).setText(R.string.fbhelper_invite_message);
        Button inviteButton = (Button) rateDialog.findViewById(R.id.appirater_rate_button);
        inviteButton.setText(R.string.fbhelper_invite_button);
        inviteButton.setOnClickListener(new FacebookInviteAcceptListener(this, rateDialog));
        rateDialog.findViewById(R.id.appirater_rate_later_button).setOnClickListener(new FacebookInviteLaterListener(this, rateDialog));
        rateDialog.findViewById(R.id.appirater_cancel_button).setOnClickListener(new FacebookInviteDeclineListener(this, rateDialog));
        rateDialog.show();
    }
     
    
        
    private boolean ratingConditionsHaveBeenMet()
    {
        Date now = new Date();
        // Example: a new version's first event sets the count to 1, so the earliest possible
        // prompt is on the second event.
        if (mSignificantEventCount < 2) {
            // Not met!
            return false;
        }
        
        if (mDeclinedToRate) {
            // User declined, don't show again.
            return false;
        }
        
        if (mRatedCurrentVersion) {
            // Already rated this version
            return false;
        }
        
        if (null != mReminderRequestDate)
        {
            // Example: later pressed, then an event 10 hours on gives 36,000,000 ms, below
            // 86,400,000, so there is no prompt; from 24 hours on this rule passes.
            long millisSinceReminderRequest = now.getTime() - mReminderRequestDate.getTime();
            long oneDayInMillis = 86400000L;
            if (millisSinceReminderRequest < oneDayInMillis) {
                // Not yet...
                return false;
            }
        }
        
        // CONGRATULATIONS IF YOU MADE IT THIS FAR
        logger.debug("Facebook Helper rating conditions have been met. Showing dialog.");
        return true;
    }
    
    private void incrementSignificantEventCount()
    {
    	// Stays -1 when the package lookup fails, and that value then flows into the comparisons
    	// below.
    	int versionCode = -1;
    	try {
			versionCode = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
			
		} catch (PackageManager.NameNotFoundException e) {
			logger.info("Could not get app version. e={}", e.toString());
		}
    
        // A stored -1 is adopted as the current code rather than triggering a reset.
        if (mCurrentVersion == -1) {
        	mCurrentVersion = versionCode;
        }
        logger.debug("FBINVITE Tracking version: {}",mCurrentVersion);
        
        
        // Example: stored 0 and installed 12 differ, so tracking restarts at count 1 with all
        // decisions cleared; the next event, with 12 stored, increments to 2.
        if (mCurrentVersion == versionCode) {
            // Increment the sig events of this app version
            if(null == mFirstUseDate) mFirstUseDate = new Date();
            mSignificantEventCount++;
            logger.debug("FBINVITE Significant event count: {}",mSignificantEventCount);
        } else {
            // It's a new version of the app, so restart tracking
        	mCurrentVersion = versionCode;
        	mFirstUseDate = null;
        	mUseCount = 0;
            mSignificantEventCount = 1;
            mRatedCurrentVersion = false;
            mDeclinedToRate = false;
            mReminderRequestDate = null;
        }
        
        saveSettings();
    }
    
    private void loadSettings()
    {
        SharedPreferences settings = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);

        
        // Every save writes this key, so its presence marks earlier saved settings; otherwise the
        // fields keep their Java defaults.
        if (settings.contains(FBINVITE_FIRST_USE_DATE)) {
            long firstUseDateLong = settings.getLong(FBINVITE_FIRST_USE_DATE,-1);
            // -1 is what saveSettings writes for a null date.
            if (-1 != firstUseDateLong)
                mFirstUseDate = new Date(firstUseDateLong);
            
            long reminderRequestDateLong = settings.getLong(FBINVITE_REMINDER_REQUEST_DATE,-1);
            if (-1 != reminderRequestDateLong)
                mReminderRequestDate = new Date(reminderRequestDateLong);
            
            mUseCount = settings.getInt(FBINVITE_USE_COUNT,0);
            mSignificantEventCount = settings.getInt(FBINVITE_SIG_EVENT_COUNT,0);
            mCurrentVersion = settings.getInt(FBINVITE_CURRENT_VERSION,0);
            mRatedCurrentVersion = settings.getBoolean(FBINVITE_RATED_CURRENT_VERSION,false);
            mDeclinedToRate = settings.getBoolean(FBINVITE_DECLINED_TO_RATE,false);
            
        }
            
    }
        
    /**
     * Package-private so the dialog listeners can persist the fields they change; commit writes
     * synchronously before returning.
     */
    final void saveSettings() 
    {
        SharedPreferences prefs = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        
        
        long firstUseDate = -1;
        if (null != mFirstUseDate)
            firstUseDate = mFirstUseDate.getTime();
        editor.putLong(FBINVITE_FIRST_USE_DATE,firstUseDate);
        
        
        
        long reminderRequestDate = -1;
        if (null != mReminderRequestDate)
            reminderRequestDate = mReminderRequestDate.getTime();
        editor.putLong(FBINVITE_REMINDER_REQUEST_DATE,reminderRequestDate);
        
        editor.putInt(FBINVITE_USE_COUNT,mUseCount);
        editor.putInt(FBINVITE_SIG_EVENT_COUNT,mSignificantEventCount);
        editor.putInt(FBINVITE_CURRENT_VERSION,mCurrentVersion);
        editor.putBoolean(FBINVITE_RATED_CURRENT_VERSION,mRatedCurrentVersion);
        editor.putBoolean(FBINVITE_DECLINED_TO_RATE,mDeclinedToRate);
        
        // Commit to disk
        editor.commit();
    }    
    
}
