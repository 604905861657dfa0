package com.tellenix.eldorado;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.amazon.device.messaging.ADM;
import com.google.android.gcm.GCMRegistrar;
import com.tellenix.eldorado.util.IGUtils;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationHelper {

	private static final Logger logger = LoggerFactory.getLogger(NotificationHelper.class);
	
/**
 * Preference key holding a comma-separated list of request codes for alarms scheduled so far, so
 * they can be cancelled later.
 */
private static final String kLocalNotificationsCacheKey = "localnotifs.id_registry";
	
	private static final String kLocalNotificationsDesc = "notifications.json";

	
	public static final String kNotif_name = "localnotif.name";
	public static final String kNotif_action = "localnotif.action";
	public static final String kNotif_body = "localnotif.body";
	public static final String kNotif_uid = "localnotif.uid";
	public static final String kNotif_trackingCode = "localnotif.tracking_code";
	public static final String kNotif_payload = "localnotif.payload";
	
	
	private JSONObject m_LocalNotifData = null;
	private Activity m_Activity = null;
	/**
	 * Request codes for local notification alarms start at 1000 and only grow. The receiver treats
	 * a uid of 0 as not initialised, so this must never start at 0.
	 */
	private int m_UID = 1000;
	
	
	private boolean pushEnabled = false;
	
	private boolean admAvailable = false;
	private boolean gcmAvailable = false;
	
	
	private static NotificationHelper singletonObject;
	
	public static String setPushPayloadAsFromResume(String payload)
	{
		String retVal;
		
		// Assumes the payload is a JSON object whose last character of interest is its closing
		// brace; a payload with no "}" goes on unchanged.
		int index = payload.lastIndexOf("}");
		if (index < 0)
			return payload;
		String result = payload.substring(0, index);
		// Re-closes the object with an added origin field, e.g. {"a":1} becomes {"a":1,
		// "origin":"resume"}, and an empty object {} becomes { "origin":"resume"}.
		result += (result.trim().endsWith("{") ? "" : ",") + " \"origin\":\"resume\"}";
			
		retVal = result;
		return retVal;
	}
	
	
	public void initialize(Activity activity)
	{
		setActivity(activity);
		loadLocalNotificationData(activity);
	}
	
	
	public void setActivity(Activity activity)
	{
		m_Activity = activity;
	}
	
	/**
	 * Returns the current uid and then advances it. The counter lives only in memory, so it
	 * restarts at 1000 with each new instance.
	 */
	private int getNextUID()
	{
		int retVal;
		
		retVal = m_UID;
		m_UID++;
		
		return retVal;
	}
	
	
	public boolean isPushEnabled()
	{
		boolean retVal;
		
		retVal = pushEnabled;
		
		return retVal;
	}
	
	/**
	 * This method examines the launch activity intent and sends info out if the user 
	 * clicked on the notification.
	 */
	public void trackNotificationFromAction(Intent intent)
	{
		/* Get the intent that was used to start the activity.  
		 * Only launches from local or push notifications are
		 * handled, filtered by the action */
		String action = intent.getAction();
		if (action != null)
		{
			logger.debug("Launch action={}", action);

			/* Check for correct actions */
			if (action.equals("com.tellenix.eldorado.sku2.action.localnotification") ||
				action.equals("com.tellenix.eldorado.sku2.action.pushnotification"))
			{
				/*
				 * Look for the special data tracking the notification
				 */
				logger.debug("Launch action extras: {}", intent.getExtras());
				// A missing payload is replaced with an error object so the Lua side always
				// receives valid JSON.
				String payload = intent.getStringExtra(kNotif_payload);
				if (payload == null)
				{
					payload = "{\"err\":\"no_payload_in_trackNotificationFromAction\"}";
				}
				
				logger.debug("Sending launch PN payload to lua payload: {}", payload);
				
				JNIUtils.callLuaHandleCommand(
						CONST.kLBMessage_pnReceived, 
						payload);
				
				String trackingCode = intent.getStringExtra(kNotif_trackingCode);
				if ((trackingCode == null))
				{
					logger.warn("Got notification with null tracking code.  Not tracked");
				}
			}
		}
	}
	
	/**
	 * 
	 * @param jsonStr
	 */
	public void processLocalNotificationData(String jsonStr)
	{
		// Replaces the asset-loaded definitions. On bad JSON the data becomes null, so
		// scheduleLocalNotifications then schedules nothing.
		try {
			m_LocalNotifData = new JSONObject(jsonStr);
		}
		catch(Exception e)
		{
			logger.error("Error loading local notification JSON. e={}", e.toString());
			m_LocalNotifData = null;
		}
	}
	
	
	/**
	 * 
	 * @param context
	 */
	private void loadLocalNotificationData(Context context)
	{
		try{
			String jsonStr = IGUtils.readFileFromAssets(context, kLocalNotificationsDesc);
			m_LocalNotifData = new JSONObject(jsonStr);
		}
		catch(Exception e)
		{
			logger.error("Error loading local notification JSON. e={}", e.toString());
			m_LocalNotifData = null;
		}
		
	}
	
	
	public void scheduleLocalNotifications()
	{
		/* If we have no data, then can't schedule any
		 * notifications */
		if (m_LocalNotifData == null)
		{
			logger.error("Not scheduling localnotifications because invalid data");
		}
		else
		{	
		
			try{
				logger.debug("Scheduling notifications");
				// Expects {"defs":[{"period":hours,"items":[{"body","action","tracking_code"}]}]}.
				// Any missing key aborts the rest of the loop through the catch below.
				JSONArray notifList = m_LocalNotifData.getJSONArray("defs");
				int len = notifList.length();
				for(int i = 0; i < len; i++)
				{
					JSONObject elem = notifList.getJSONObject(i);
					
					/* Parse out the wait periods */
					double period = elem.getDouble("period");
					// For example, a period of 1.5 hours becomes 5400 seconds.
					period *= 3600; // Convert the hours to seconds
					JSONArray messageList = elem.getJSONArray("items");
					
					/* Pick a message at random for the notification */
					int count = messageList.length();
					// nextInt throws when count is 0, so an empty items list stops scheduling of
					// this and all later entries.
					int index = RandomNumber.randomInt(count);
					// Clamps the index so it stays inside the list.
					if (index >= count)
						index = count - 1;
					
					JSONObject notifDef = messageList.getJSONObject(index);
					String body = notifDef.getString("body");
					String action = notifDef.getString("action");
					String trackingCode = notifDef.getString("tracking_code");
					
					/* Create the local notification */
					createLocalNotification(period,
							body,
							action,
							trackingCode);
				}
			}
			catch(Exception e)
			{
				logger.error("Error parsing localnotifications. e={}", e.toString());
			}
		}
	}
	
	
	public void cleanupLocalNotifications()
	{
		/*
		 * Get the list of id receipts that was registered
		 * with android.  We should remove them
		 */
		String receipts = DefaultsManager.getAppString(kLocalNotificationsCacheKey, "");
		
		/* There should be some set.  If technically if there was not, then
		 * no notifications are set and we could skip all this.  Just being
		 * safe here */
		if (!TextUtils.isEmpty(receipts))
		{
			// A non-numeric entry makes parseInt throw out of this loop, and the list is then left
			// uncleared.
			String[] idStrList = receipts.split(",");
			int len = idStrList.length;
			for(int i = 0; i < len; i++)
			{
				String idStr = idStrList[i];
				int id = Integer.parseInt(idStr);
				
				/*
				 * Create an intent that matches exactly the
				 * notification that was originally scheduled
				 */
				Intent intent = new Intent(m_Activity, NotificationReceiver.class);
				intent.setAction("com.tellenix.eldorado.sku2.action.create_local_notif");
				PendingIntent pendingIntent = 
						PendingIntent.getBroadcast(
							m_Activity, 
							id, 
							intent, 
							PendingIntent.FLAG_UPDATE_CURRENT);
				AlarmManager alarmManager = 
						(AlarmManager)m_Activity.getSystemService(Context.ALARM_SERVICE);
				alarmManager.cancel(pendingIntent);
			}
		
			/* Clear the cached data of id's */
			DefaultsManager.setAppString(kLocalNotificationsCacheKey,"");
		}
	}
	
	/**
	 * 
	 * @param period
	 * @param body
	 * @param action
	 * @param trackingCode
	 */
	private void createLocalNotification(double period,
			String body,
			String action,
			String trackingCode)
	{
		
		// The fraction is truncated, so 5400.9 seconds becomes 5400.
		int periodInt = Double.valueOf(period).intValue();
		
		/*
		 * set up the time: now plus the period in seconds
		 */
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.add(Calendar.SECOND, periodInt);
			
		/*
		 * Build the intent that triggers the event.
		 * 
		 * By using the uid as request code, we guarantee that the system
		 * treats each event as a one-off.
		 */
		AlarmManager alarmManager = (AlarmManager)m_Activity.getSystemService(Context.ALARM_SERVICE);
		int uid = getNextUID();
		Intent intent = new Intent(m_Activity, NotificationReceiver.class);
		
		/*
		 * Pass the user's first name along; the receiver
		 * substitutes it into the body.
		 */
		String fbUserName = DefaultsManager.getAppString("pref.fb_firstname", "");
		intent.setAction("com.tellenix.eldorado.sku2.action.create_local_notif");
		intent.putExtra(kNotif_uid, uid);
		intent.putExtra(kNotif_body, body);
		intent.putExtra(kNotif_action, action);
		intent.putExtra(kNotif_trackingCode, trackingCode);
		intent.putExtra(kNotif_name, fbUserName);
		
		// Using the uid as the request code keeps each alarm's PendingIntent distinct. Reusing a
		// code would overwrite the earlier alarm's extras.
		PendingIntent pendingIntent = 
				PendingIntent.getBroadcast(
					m_Activity, 
					uid, 
					intent, 
					PendingIntent.FLAG_UPDATE_CURRENT);

		/*
		 * Get the current list of id used for existing notifications and add a
		 * new one
		 */
		String alarmRcptStr = DefaultsManager.getAppString(kLocalNotificationsCacheKey, "");
		// The id is recorded before the alarm is set, so cleanup can still reach it afterwards.
		alarmRcptStr= addIdToReceipts(alarmRcptStr, uid);
		DefaultsManager.setAppString(kLocalNotificationsCacheKey, alarmRcptStr);
		
		/*
		 * Schedule the one-shot event
		 */
		alarmManager.set(AlarmManager.RTC_WAKEUP, 
						calendar.getTimeInMillis(), 
						pendingIntent);
	}

	
	/**
	 * 
	 * @param curStr
	 * @param id
	 * @return
	 */
	private static String addIdToReceipts(String curStr, int id)
	{
		String retVal;
		
		// For example, "" plus 1001 gives "1001", and "1001" plus 1002 gives "1001,1002".
		if (TextUtils.isEmpty(curStr))
		{
			retVal = Integer.toString(id);
		}
		else
		{
			retVal = curStr + "," + Integer.toString(id);
		}
		
		return retVal;
	}

	/**
	 * Both checks always run. Each one also sets the field it is named after, and enablePush reads
	 * those fields next.
	 */
	private boolean pushAvailable()
	{
		boolean retVal;
		
		retVal = gcmAvailable() || admAvailable();
		
		return retVal;
	}
	
	private boolean gcmAvailable()
	{
		try{
			// Probes for the class first, so a build without the GCM library lands in the catch
			// below and does not fail.
			Class.forName("com.google.android.gcm.GCMRegistrar");
			GCMRegistrar.checkDevice(m_Activity);
			if (EldoradoApplication.IS_DEBUG())
			{	
				// The manifest check runs in debug builds only.
				GCMRegistrar.checkManifest(m_Activity);
			}
			gcmAvailable = true;
		}
		catch(UnsupportedOperationException ex)
		{
			logger.info("Device not compatible: {}", ex.toString());
			gcmAvailable = false;
		}
		catch(ClassNotFoundException e)
		{
			gcmAvailable = false;
		}
		
		logger.info("GCM Available: {}", gcmAvailable);
		
		return gcmAvailable;
	}

	private boolean admAvailable()
	{

		try{
			// The class being present is the only test here. Whether ADM is actually supported is
			// decided later in registerADM.
			Class.forName("com.amazon.device.messaging.ADM");
	        
			/* The class is available.   That's all
			 * we can determine  with certainity on startup */
			admAvailable = true;
		}
		catch(ClassNotFoundException e)
		{
			admAvailable = false;
		}
		
		logger.info("ADM Available: {}",admAvailable);
		return admAvailable;
	}

	
	public void enablePush()
	{
		/* Check to see if the device has been enabled for push notifications */
		if (!pushAvailable())
		{
			pushEnabled = false;
			logger.info("Push not available on this device.");
		}
		else if (gcmAvailable)
		{	
			pushEnabled = registerGCM();
		}
		else if (admAvailable)
		{
			pushEnabled = registerADM();
		}
	}
	
	private boolean registerGCM()
	{
		boolean registered = false;
		
		final String senderId = "YOUR_GCM_SENDER_ID";
        final String regId = GCMRegistrar.getRegistrationId(m_Activity);
        
        logger.info("GCM Registration Id: {}",regId);
        
        // An empty id means the device is not registered yet. Registration is asynchronous, so
        // returning true only means the request was sent.
        if (regId.equals("")) 
        {
        	logger.debug("Empty registration id. senderId={} Registering...", senderId);
              try
              {
      			GCMRegistrar.register(m_Activity, senderId);
      			registered = true;
              }
              catch(SecurityException ex)
              {
            	  logger.error("Exception registering for GCM. e={}", ex.toString());
              }
        } 
        else 
        {	
      	  logger.debug("Already registered for GCM");
      	  
      	  registered = true;
        }
		
		return registered;
	}
	
	
	private boolean registerADM()
	{
		boolean registered = false;
		
		try{
			ADM adm = new ADM(m_Activity);
			
			if (adm.isSupported()) 
			{
				// While registration is still pending, this returns false.
				if (adm.getRegistrationId() == null) 
				{
					logger.debug("empty registration id. Registering...");
					adm.startRegister();
				} 
				else 
				{
					final String regId = adm.getRegistrationId();
					logger.info("ADM Registration id={}", regId);
					
					registered = true;
				}
			}
			else
			{
				logger.debug("ADM Not supported.");
			}
		}
		catch(Exception e)
		{
		}
		
		return registered;
	}

	public void generateNotification(Context context, String message, String payload) {

		// Marks the payload as coming from a resume before it is forwarded to the receiver.
		payload = setPushPayloadAsFromResume(payload);
		
		Intent intent = new Intent(context, NotificationReceiver.class);
		intent.setAction("com.tellenix.eldorado.sku2.action.create_push_notif");
		intent.putExtra(NotificationHelper.kNotif_body, message);
		intent.putExtra(NotificationHelper.kNotif_payload, payload);

		logger.debug("generateNotification payload: {} intent: {} extras: {}", payload, intent, intent.getExtras() );
		
		context.sendBroadcast(intent);
	}
	   
	public static synchronized NotificationHelper sharedManager() { 
		if (singletonObject == null) { 
			singletonObject = new NotificationHelper(); 
		} 
		return singletonObject; 
	}
	   
	@Override
	public Object clone() throws CloneNotSupportedException 
	{
		throw new CloneNotSupportedException(); 
	}
}
