/*
 * Handles Google Cloud Messaging callbacks for the app. A registration stores the new registration
 * id in the shared defaults and then tells Lua the device id is ready. A message's "alert" text
 * and "extra" JSON are wrapped into one payload string, which goes straight to Lua when the app is
 * in the foreground, or to NotificationHelper to post a notification otherwise. Unregistration and
 * errors are only logged.
 */
package com.tellenix.eldorado;

import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * IntentService responsible for handling GCM messages.
 */
public abstract class BaseGCMIntentService extends GCMBaseIntentService
{
    private static final Logger logger = LoggerFactory.getLogger( BaseGCMIntentService.class );

    public BaseGCMIntentService()
    {
        super( "YOUR_GCM_SENDER_ID" );
    }

    @Override
    protected void onRegistered( Context context, String registrationId )
    {
        logger.info( "Device registered: regId={}", registrationId );
        // The id is stored before the command is sent, so the Lua handler can read it from the
        // defaults.
        JNIUtils.defaultsSetStringForKey( "pref.pn_device_id", registrationId );
        JNIUtils.callLuaHandleCommand( CONST.kLBMessage_pnDeviceIdReady );
    }

    @Override
    protected void onUnregistered( Context context, String registrationId )
    {
        logger.info( "Device un-registered: regId={}", registrationId );
    }

    @Override
    protected void onError( Context context, String errorId )
    {
        logger.error( "GCM Received error: {}", errorId );
    }

    @Override
    protected void onMessage( Context context, Intent intent )
    {
        logger.info( "Received message. Extras: {}", intent.getExtras() );

        String extra = "";
        // A missing extra and a blank one both end up as "{}"; otherwise extra holds the value
        // unchanged.
        if( null == intent.getStringExtra( "extra" ) )
        {
            extra = "{}";
        }
        else
        {
            extra += intent.getStringExtra( "extra" );
        }

        if( 0 == extra.trim().length() )
        {
            // Because the string extra is a JSON object.
            extra = "{}";
        }

        String msg = intent.getStringExtra( "alert" );

        // The extra is spliced in as raw JSON text, while the alert is escaped by
        // JSONObject.quote. With alert Hi and extra {"k":1} the result is
        // {"aps":{"alert":"Hi"},"extra":{"k":1}}. A missing alert becomes the quoted text "null".
        String pnDataString = "{\"aps\":{\"alert\":" + JSONObject.quote( String.valueOf( msg ) ) + "},\"extra\":" + extra + "}";

        if( true == EldoradoApplication.isInForeground )
        {
            logger.info( "In foreground, sending notification to lua: pnDataString: '{}'", pnDataString );
            // If the application is in forground, we inform lua
            // so it can react to this.
            JNIUtils.callLuaHandleCommand( CONST.kLBMessage_pnReceived, pnDataString );
        }
        else
        {
            logger.info( "In background creating notification '{}'", pnDataString );
            // The raw alert text and the full payload are passed separately.
            NotificationHelper.sharedManager().generateNotification( context, msg, pnDataString );
        }
    }
}
