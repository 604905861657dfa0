package com.tellenix.eldorado;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;

import com.drarelin.ngage.R;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationReceiver extends BroadcastReceiver 
{
	
	private static final Logger logger = LoggerFactory.getLogger(NotificationReceiver.class);
	private static final String DEFAULT_MAX_NOTIFICATIONS = "1";
	/*
	 * The name string is substituted in the body of the
	 * notification to be the user's name.
	 */
	public static final String kLocalNotif_nameString = "__NAME__";
	
	/*
	 * Tracking code key used for push notifications.
	 */
	public static final String kPushNotificationTrackingCode = "t";
	
	
	/* Notification ids cycle from 0 up to the configured maximum,
	 * so at most that many notifications stay displayed */
	
	private static int nid = 0;
	
	private static int getNextNID()
	{
		int retVal;
		
		retVal = nid;
		nid++;
		// The id wraps at the configured maximum. For example, with a maximum of 3 the ids run 0,
		// 1, 2, 0, and reusing an id replaces the notification already shown. A maximum of 1 or
		// less always gives id 0.
		if (nid >= getMaxDisplayedNotifications())
		{
			nid = 0;
		}
		
		return retVal;
		
	}
	
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		logger.debug("Received intent: {}",intent.toString());
		
		/* Get the actions that have fired
		 * 
		 * We support custom actions from the NotificationHelper:
		 * creating a local notification and creating a push notification
		 */
		String action = intent.getAction();
		
		if (action != null)
		{
			/* An action to build a local notification
			 * was sent. */
			if (action.equals("com.tellenix.eldorado.sku2.action.create_local_notif"))
			{
				/* Get the notification manager and use it
				 * to create the notification */
				createLocalNotification(context, intent);
			}
			else if (action.equals("com.tellenix.eldorado.sku2.action.create_push_notif"))
			{
				createPushNotification(context,intent);
			}
		}
	}
	
	
	/**
	 * 
	 * @param context
	 * @param i
	 */
	private void createLocalNotification(Context context, Intent i)
	{
		String body;
		String action;
		String name;
		String trackingCode;
		int uid;
		NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		/* Get the values we need from the intent */
		body = getIntentString(i, NotificationHelper.kNotif_body);
		action = getIntentString(i, NotificationHelper.kNotif_action);
		name = getIntentString(i, NotificationHelper.kNotif_name);
		trackingCode = getIntentString(i, NotificationHelper.kNotif_trackingCode);
		// A uid of 0 means the uid extra was missing, because helper uids start at 1000. Such
		// intents are ignored.
		uid = i.getIntExtra(NotificationHelper.kNotif_uid, 0);
		
		/* Only makes sense to kick off a notification if
		 * has init ed */
		if (uid != 0)
		{	
			/*
			 * If we lack a name, then we have to get rid of all the
			 * name fields, otherwise, replace it.
			 * 
			 * We have to do it in this order to prevent issues with lingering
			 * punctuation
			 */
			if (TextUtils.isEmpty(name))
			{
				// replaceAll treats its pattern as a regex. The placeholder and these separators
				// contain no regex metacharacters, so they match literally.
				body = body.replaceAll(
						String.format("%s, ", kLocalNotif_nameString), 
						"");
				
				body = body.replaceAll(
						String.format("%s,", kLocalNotif_nameString), 
						"");
				
				body = body.replaceAll(
						String.format("%s! ", kLocalNotif_nameString), 
						"");
				
				body = body.replaceAll(
						String.format("%s!", kLocalNotif_nameString), 
						"");
				
				body = body.replaceAll(
						String.format(", %s", kLocalNotif_nameString), 
						"");
				
				body = body.replaceAll(
						String.format(",%s", kLocalNotif_nameString), 
						"");
			}
			else
			{
				/* Swap out the name string
				 * with the local users's name */
				body = body.replaceAll(kLocalNotif_nameString, java.util.regex.Matcher.quoteReplacement(name));
			}
			
			/* Initialize the notification */
			CharSequence contentTitle ;
			CharSequence contentText;
			
			contentTitle = context.getString(R.string.app_name);
			contentText = body;
	
			// fire up eldorado when clicking the notification
			Intent ni = new Intent(context, eldorado.class);
			
			// Assign a custom action that we can intercept
			// when the activity is restarted
			ni.setAction("com.tellenix.eldorado.sku2.action.localnotification");
			ni.putExtra(NotificationHelper.kNotif_action,action);
			ni.putExtra(NotificationHelper.kNotif_trackingCode, trackingCode);
			ni.putExtra(NotificationHelper.kNotif_uid, uid);
			// The engine hears of the tap through this payload alone.
			ni.putExtra(NotificationHelper.kNotif_payload, "{\"action\":" + JSONObject.quote(action)
					+ ", \"tracking_code\":" + JSONObject.quote(trackingCode) + ", \"origin\":\"local\"}");
			// The notification id also serves as the request code, so a PendingIntent whose id
			// slot is reused gets its extras updated.
			int nid = getNextNID();
			
			
			// Use nid rather than UID.
			// Android will collapse notifications designated by ID.
			PendingIntent contentIntent = PendingIntent.getActivity(context, 
					nid, 
					ni,
					PendingIntent.FLAG_UPDATE_CURRENT);
	
			String tickerText = context.getString(R.string.app_name);
			
			// Build the notification object
			Notification notification = new NotificationCompat.Builder(context)
			.setContentTitle(contentTitle)
			.setContentText(contentText)
			.setStyle(new NotificationCompat.BigTextStyle()
			.bigText(contentText)
			.setBigContentTitle(contentTitle))
			.setSmallIcon(com.tellenix.eldorado.sku2.R.drawable.icon)
			.setContentIntent(contentIntent)
			.setTicker(tickerText)
			.setWhen(System.currentTimeMillis())
			.setAutoCancel(true)
			.build();
			
			nm.notify(nid, notification);
		}
	}
	
	
	private void createPushNotification(Context context, Intent i)
	{
		
		String message = getIntentString(i, NotificationHelper.kNotif_body);
		String title = context.getString(R.string.app_name);
		
		NotificationCompat.Builder mBuilder =
		        new NotificationCompat.Builder(context)
		        .setSmallIcon(com.tellenix.eldorado.sku2.R.drawable.icon)
		        .setContentTitle(title)
		        .setContentText(message)
		        .setAutoCancel(true);
		
		// Creates an Intent for the Activity
		Intent intent = new Intent(context, eldorado.class);
		
		// Assign a custom action that we can intercept
		// when the activity is re-started so that we can process
		// the payload
		intent.setAction("com.tellenix.eldorado.sku2.action.pushnotification");
		
		// The payload is passed in as a json string,  so
		// need to set it as an extra
		String payload = i.getStringExtra(NotificationHelper.kNotif_payload);
		if (payload == null)
		{
			payload = "{\"err\":\"no_payload_in_createPushNotification\"}";
		}
		intent.putExtra(NotificationHelper.kNotif_payload,payload);
		
		// Create the stack builder
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		
		// Adds the back stack for the Intent (but not the Intent itself)
		stackBuilder.addParentStack(eldorado.class);
		
		// Adds the Intent that starts the Activity to the top of the stack
		stackBuilder.addNextIntent(intent);
		
		// get_nid positions the notifications; as the request code it keeps each shown push
		// notification's own payload, as the local notifications do.
		int nid = getNextNID();
		PendingIntent resultPendingIntent =
		        stackBuilder.getPendingIntent(
		            nid,
		            PendingIntent.FLAG_UPDATE_CURRENT
		        );
		
		mBuilder.setContentIntent(resultPendingIntent);
		NotificationManager notificationManager =
		    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		// Use nid rather than UID.
		// Android will collapse notifications designated by ID.
		notificationManager.notify(nid, mBuilder.build());
		
		logger.debug("Incremented id={}", nid);
	}
	
	
	/**
	 * This method reads the string out of the Intent.
	 * If strings returned are 'null', then we create
	 * a "" string for them.
	 * 
	 * @param i
	 * @param key
	 * @return
	 */
	private static String getIntentString(Intent i, String key)
	{
		String retVal;
		
		String val = i.getStringExtra(key);
		if (val != null)
		{
			retVal = val;
		}
		else
		{
			retVal = "";
		}
		
		return retVal;
	}
	
	/**
	 * Falls back to 1 when the stored value is not a number. If the value is zero or negative,
	 * getNextNID always returns 0.
	 */
	private static int getMaxDisplayedNotifications()
	{
		int retVal = 1;
		
		try
		{
			String maxPushCount = DefaultsManager.getAppString(
					"pref.max_push_messages", 
					DEFAULT_MAX_NOTIFICATIONS);
			
			retVal = Integer.parseInt(maxPushCount);
		}
		catch(NumberFormatException ex)
		{
			logger.error("Excepton ex={}", ex);
		}
		
		return retVal;
	}
}
