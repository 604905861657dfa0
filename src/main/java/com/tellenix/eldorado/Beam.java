/*
 * Connects an activity to Android Beam (NFC push). The constructor looks up the default NFC
 * adapter. If one exists, it registers this object for building outgoing messages and for
 * push-complete events, and it prepares the pending intent, filters and tech lists used for
 * foreground dispatch. The activity must forward onResume, onPause and onNewIntent here. An
 * outgoing push carries an invite to the last table id in the defaults. Incoming NDEF intents go
 * to processIntent, which checks that the first record's payload is JSON and hands it to Lua as a
 * received push notification.
 */
package com.tellenix.eldorado;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.nfc.tech.IsoDep;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.os.Parcelable;

import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Android Beam implementation.
 *
 */
public class Beam
    implements NfcAdapter.CreateNdefMessageCallback, NfcAdapter.OnNdefPushCompleteCallback
{
	private static final Logger logger = LoggerFactory.getLogger( Beam.class );

	private Activity _activity;
	private NfcAdapter _nfcAdapter;
	private PendingIntent _pendingIntent;
    private IntentFilter[] _filters;
    private String[][] _techLists;

    public Beam( eldorado activity )
    {
        _activity = activity;
        _nfcAdapter = NfcAdapter.getDefaultAdapter( activity );

        if( null == _nfcAdapter )
        {
            logger.info( "Beam initialize: none found" );
            // The dispatch fields stay null here, which is why onResume and onPause check the
            // adapter first.
            return;
        }

        logger.info( "Beam initialized!" );

        _nfcAdapter.setNdefPushMessageCallback( this, activity );
        _nfcAdapter.setOnNdefPushCompleteCallback( this, activity );

        // The pending intent reopens the same activity class with SINGLE_TOP, so a running top
        // instance gets the tag through onNewIntent instead of being recreated.
        _pendingIntent = PendingIntent.getActivity(
                activity, 0
                , new Intent( activity, activity.getClass() )
                    .addFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP )
                , 0 );

        IntentFilter ndef = new IntentFilter( NfcAdapter.ACTION_NDEF_DISCOVERED );
        try
        {
            // The filter accepts NDEF data of any MIME type.
            ndef.addDataType( "*/*" );
        }
        catch( IntentFilter.MalformedMimeTypeException e )
        {
            throw new RuntimeException( "fail", e );
        }

        _filters = new IntentFilter[] { ndef };

        _techLists = new String[][] { new String[] {
                NfcA.class.getName()
                , NfcB.class.getName()
                , NfcF.class.getName()
                , NfcV.class.getName()
                , IsoDep.class.getName()
                , Ndef.class.getName()
        }};
    }

    // Android Beam - START
    @Override
    public NdefMessage createNdefMessage( NfcEvent event )
    {
        NdefMessage msg;

        logger.info( "Beam createNdefMessage" );

        String tableId = JNIUtils.defaultsGetStringForKey( "pref.last_table_id", "" ).trim();
        // An empty table id means the player is not seated. Returning null lets the push go ahead
        // with no message.
        if( null == tableId || 0 == tableId.length() )
        {
            logger.info( "Beam nPlayer not at table, not sending invite" );
            msg = null;
        }
        else
        {
            // The table id is inserted unquoted. With id 42 the payload is
            // {"extra":{"k":"go_to_table","v":{"t":42},"t":"beam"}, "origin":"beam"}, and it must
            // parse as JSON on the receiving side.
            String t = "{\"k\":\"go_to_table\",\"v\":{\"t\":" + tableId + "},\"t\":\"beam\"}";
            String payload = "{\"extra\":" + t + ", \"origin\":\"beam\"}";
            logger.info( "Beam sending payload: {}", payload );

            // The payload record must come first because processIntent reads record 0. The
            // application record names the package that should handle the message on the receiving
            // device.
            msg = new NdefMessage( new NdefRecord[] {
                    createMimeRecord( "application/com.tellenix.eldorado.sku2", payload.getBytes() )
                    , NdefRecord.createApplicationRecord( "com.tellenix.eldorado.sku2" )
            } );
        }

        return msg;
    }

    @Override
    public void onNdefPushComplete( NfcEvent event )
    {
        logger.info( "Beam onNdefPushComplete" );
    }

    // Android Beam - END

    // Standard Activity methods
    public void onResume()
    {
        if( null != _nfcAdapter )
        {
            logger.info( "Beam onResume activity.getIntent().getAction()="
                    + _activity.getIntent().getAction() );

            _nfcAdapter.enableForegroundDispatch( _activity, _pendingIntent, _filters, _techLists );

            // This covers the case where the activity was started by an NDEF intent.
            if( NfcAdapter.ACTION_NDEF_DISCOVERED
                    .equals( _activity.getIntent().getAction() ) )
            {
                processIntent( _activity.getIntent() );
            }
        }
    }

    // Standard Activity methods
    public void onPause()
    {
        if( null != _nfcAdapter )
        {
            logger.info( "Beam onPause" );
            _nfcAdapter.disableForegroundDispatch( _activity );
        }
    }

    public void onNewIntent( android.content.Intent intent )
    {
        if( NfcAdapter.ACTION_NDEF_DISCOVERED.equals( intent.getAction() ) )
        {
            processIntent( intent );
        };
    }

    /**
     * Only the first record of the first message is read. The extra is removed afterwards so a
     * later onResume on the same intent does not deliver the payload again.
     */
    static void processIntent( Intent intent)
    {
        logger.info( "Beam processIntent" );
        
        Parcelable[] rawMsgs = intent.getParcelableArrayExtra(
                NfcAdapter.EXTRA_NDEF_MESSAGES );

        if( null != rawMsgs && 0 < rawMsgs.length )
        {
            NdefMessage msg = (NdefMessage) rawMsgs[0];

            if( 0 < msg.getRecords().length )
            {
                String payload = new String( msg.getRecords()[ 0 ].getPayload() );
                logger.info( "Beam payload received: {}", payload );

                if( Beam.isJSONObject( payload ) )
                {
                    // The payload goes through the same Lua command as a foreground push
                    // notification.
                    JNIUtils.callLuaHandleCommand( CONST.kLBMessage_pnReceived, payload );
                }
                else
                {
                    logger.error( "Bad JSON from Beam: {}", payload );
                }
            }
        }
        else
        {
            logger.info( "Beam no intent message" );
        }

        // Remove the NDEF messages from the intent.
        intent.removeExtra( NfcAdapter.EXTRA_NDEF_MESSAGES );
    }

	/**
	 * Builds a MIME media record with the type encoded as ASCII and an empty record id.
	 */
	public static NdefRecord createMimeRecord( String mimeType, byte[] payload )
	{
		byte[] mimeBytes = mimeType.getBytes( Charset.forName( "US-ASCII" ) );
		NdefRecord mimeRecord = new NdefRecord( NdefRecord.TNF_MIME_MEDIA, mimeBytes, new byte[0], payload );
		return mimeRecord;
	}

    /**
     * Check if a String object is a JSON object.
     */
    private static boolean isJSONObject( String possibleJson )
    {
        // Returns true only when the whole string parses as a JSON object; arrays and plain values
        // fail.
        try
        {
            JSONObject obj = new JSONObject( possibleJson );
        } catch( JSONException e )
        {
            return false;
        }
        return true;
    }
}
