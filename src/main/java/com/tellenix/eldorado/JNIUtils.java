/*
 * Bridges a game's native engine and the Android side: static methods give native code device,
 * app-version, hashing, download and sharing helpers, and the native methods declared here let
 * Java call back into the engine. A singleton holds the main Activity, and most helpers take their
 * Context from it, so setActivity must run before they are used; until then they throw or return
 * their fallback values. Engine calls that must run on the GL thread are wrapped in IGRunnable
 * objects and queued on the eldorado activity's GL view. A few native calls instead run directly
 * on the caller's thread and only log an UnsatisfiedLinkError. Other helpers forward straight to
 * partner, notification and rating managers.
 */
package com.tellenix.eldorado;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.tellenix.partner.FDPartnerManager;
import com.tellenix.partner.partners.NGageAgent;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.UUID;

import org.odinmobile.android.ODIN;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JNIUtils
{
	private static final Logger logger = LoggerFactory.getLogger( JNIUtils.class );
	
	/**
	 * Activity shared by every static helper through sharedManager(). It is null until setActivity
	 * is called; helpers that dereference it then throw, and those that wrap the call in a catch
	 * return their fallback value instead.
	 */
	Activity m_Activity = null;
	public void setActivity(Activity c)
	{
		m_Activity = c;
	}
	public Activity getMainActivity()
	{
		return m_Activity;
	}
	
	static private JNIUtils singletonObject = null;
	/**
	 * Creates the single instance lazily; synchronized so two threads calling at once cannot each
	 * create an instance and end up holding different activities.
	 */
	static public synchronized JNIUtils sharedManager()
	{
		if (singletonObject == null) 
		{
			singletonObject = new JNIUtils();	
		}
		return singletonObject;
	}
	
	/**
	 * Refuses cloning so no second instance can exist alongside the singleton.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException 
	{
		throw new CloneNotSupportedException();
	}
	
	public static native int getLogLevel();
	public static native void setLogLevel(int level);

	public static native String debugGetDebugKey(String key);
	public static native void defaultsSetDebugKey(String key, String val);
	
	public static native String getLuaConstantValueForKey(String key);

	public static native String defaultsGetStringForKey(String key, String defVal);
	public static native void defaultsSetStringForKey(String key, String value);
	
	public static native String getAppConstFacebookAppID();
	private static native String getAppConstHTTPServerAddress();
	
	public static native String getNativeBuildType();
	
	public static native void onPostNotification(String notification, String arg);
	public static native boolean isCompromised();
	public static native void pauseDirector();
	public static native void resumeDirector();
	
	public static String getBaseHttpServerAddress()
	{
		String protocol = "https://";
		String server = "";
		try {
            server = getAppConstHTTPServerAddress();
        }
        catch (UnsatisfiedLinkError e) {
        	/// Fall back to a default server if the native lookup is unavailable
        	server = "backend.example";
        	logger.error("Could not call JNI method. Falling back to server={} e={}", server, e.toString());
        }
                
        if (EldoradoApplication.IS_DEBUG())
        {
        	String disableHttpsDebugKey = debugGetDebugKey("disablehttps");
        	// Only the exact value "yes" switches to plain http; the startsWith check below then
        	// applies that scheme.
        	if (disableHttpsDebugKey.equals("yes"))
        		protocol = "http://";
            // The debug host replaces the native one outright, so an empty httpserver key leaves
            // just the scheme as the result.
            server = debugGetDebugKey("httpserver");
        }
		if (!server.startsWith("http"))		
		{
			server = protocol+server;		 
		}
		return server;
	}
	
	public static String getBaseRequestURL(String urlPath)
	{
		String server = getBaseHttpServerAddress();
		String url = server + urlPath;
		return url;
	}	
	
	public static boolean isTablet()
	{
		boolean tablet = false;
		// Builds flagged USES_AMAZON_STORE always report a tablet, without checking the screen.
		if (EldoradoApplication.USES_AMAZON_STORE())
		{
			tablet = true;
		}
		else
		{
			try {
				Context c = JNIUtils.sharedManager().getMainActivity();
				// The size bucket is masked out of screenLayout and compared numerically, so LARGE
				// and XLARGE both count. A null activity throws here, lands in the catch and
				// reports false.
				if ((c.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) 
				{				
					tablet = true;
				}
			} catch (Exception e) {
				logger.error("Exception in isTablet: {}", e.toString());
			}
		}
		
		return tablet;
	}
	
	public static String getOSVersion()
	{
		return Build.VERSION.RELEASE;
					
	}
	public static String getAppVersionString()
	{
		Context c = JNIUtils.sharedManager().getMainActivity();
		return getAppVersionString(c);
	}
	
	/**
	 * Formats the result as "name (code)": versionName 2.1.0 with versionCode 45 gives "2.1.0
	 * (45)". Locale.ENGLISH keeps the digits ASCII whatever the device locale is.
	 */
	public static String getAppVersionString(Context c)
	{
		String retVal = "0.0.0.0 (00000)";/// Returned if the lookup fails
		try
		{
		    PackageManager pkgMgr = c.getPackageManager();
		    PackageInfo pkgInfo = pkgMgr.getPackageInfo(c.getPackageName(), 0);		
			retVal = String.format(Locale.ENGLISH, "%s (%d)", pkgInfo.versionName, pkgInfo.versionCode);
		} catch(Exception e) {
			logger.warn("Error getting app version info: {}", e);
		}
		return retVal;
	}
	
	/**
	 * Same package lookup as above, but it returns only versionName and falls back to "0.0".
	 */
	public static String getAppVersionNameString()
	{
		String retVal = "0.0";/// Returned if the lookup fails
		try
		{
			Context c = JNIUtils.sharedManager().getMainActivity();
		    PackageManager pkgMgr = c.getPackageManager();
		    PackageInfo pkgInfo = pkgMgr.getPackageInfo(c.getPackageName(), 0);		
			retVal = String.format("%s", pkgInfo.versionName);
		} catch(Exception e) {
			logger.debug("Error getting app version name string info: {}", e);
		}
		return retVal;
	}
	
	/**
	 * Returns versionCode as a decimal string, with "0" if the lookup throws.
	 */
	public static String getAppVersionCodeString()
	{
		String retCode = "0";
		try
		{
			Context c = JNIUtils.sharedManager().getMainActivity();
		    PackageManager pkgMgr = c.getPackageManager();
		    PackageInfo pkgInfo = pkgMgr.getPackageInfo(c.getPackageName(), 0);		
			retCode = Integer.toString(pkgInfo.versionCode);
		} catch(Exception e) {
			logger.debug("Error getting app version code: e={}", e);
		}
		return retCode;
	}
	
	/**
	 * Unlike the version helpers, this catches only NameNotFoundException, so a null activity
	 * surfaces to the caller as an exception rather than as "unknown".
	 */
	public static String getAppName()
	{
		final Context context;
		CharSequence appname = "unknown";
		
		try 
		{
			context = JNIUtils.sharedManager().getMainActivity();
			appname = context.getPackageManager().getApplicationLabel(context.getPackageManager().getApplicationInfo(context.getPackageName(), 0));
		} catch (PackageManager.NameNotFoundException ex) {
			logger.info("Could not get app name. e={}", ex.toString());
		}
		return appname.toString();
	}
	

	private void ____________GL_SAFE_JNI_CALLBACKS__________() {} /// Section marker

	// Public methods for making the JNI calls on the GL thread.  This prevents
	// JNI calls before the director is safely created on the GL thread.
	public static void postNotification(String notification, String arg)
	{		
		// Casts the stored activity to eldorado to reach its GL view. run executes later on the GL
		// thread, after this method has already returned.
		eldorado eld = (eldorado)(JNIUtils.sharedManager().getMainActivity());
		// run reads the queued values back from the runnable's arg1 and arg2 fields, which avoids
		// capturing locals.
		eld.getGLView().queueEvent(new IGRunnable(notification, arg, null, null) 
		{
			@Override
			public void run() 
			{
				String theNotification = arg1;
				String theArg = arg2;
				JNIUtils.onPostNotification(theNotification, theArg);
			}
		});
	}
		
	public static void callLuaHandlerWithString(int nHandler, String response)
	{
		eldorado eld = (eldorado)(JNIUtils.sharedManager().getMainActivity());
		// The handler id is boxed into the obj slot and unboxed in run; the second string slot is
		// passed empty.
		eld.getGLView().queueEvent(new IGRunnable(response, "", Integer.valueOf(nHandler), null) 
		{
			@Override
			public void run() 
			{
				int theHandler = (Integer)this.obj;
				String theResponse = arg1;
				JNIUtils.sendCallLuaHandlerWithString(theHandler, theResponse);
			}
		});
	}
	
	public static void callLuaHandleCommand(final String messageId)
	{
		// Passes empty data so the native handler receives a string rather than nothing.
		callLuaHandleCommand(messageId, "");
	}
	
	public static void callLuaHandleCommand(final String messageId, final String data)
	{		
		eldorado eld = (eldorado)(JNIUtils.sharedManager().getMainActivity());
		// Uses the three-argument IGRunnable form; run reads messageId and data back from arg1 and
		// arg2.
		eld.getGLView().queueEvent(new IGRunnable(messageId, data, null) 
		{
			@Override
			public void run() 
			{
				String theMessageId = arg1;
				String theMessageData = arg2;
				JNIUtils.callLuaHandlerNative(theMessageId, theMessageData);
			}
		});
	}
	
	private static native void callLuaHandlerNativeSynchronous(String args);
	/**
	 * Runs on the calling thread rather than the GL queue, so it returns only after the native
	 * handler has finished. If the library isn't linked, the call is logged and dropped.
	 */
	public static void callLuaHandlerSynchronous(final String args)
	{
		try 
		{
            callLuaHandlerNativeSynchronous(args);
        }
        catch (UnsatisfiedLinkError e) {
        	logger.error("Could not call JNI method. e={}", e.toString());
        }		
	}
	
	/// This method does not need to be proxied to the GL thread
	private static native void logSplunkStringDictNative(String args);
	/**
	 * Calls the native logger directly on the caller's thread; a link error is logged and
	 * swallowed.
	 */
	public static void logSplunkStringDict(String args)
	{
		try {
            logSplunkStringDictNative(args);
        }
        catch (UnsatisfiedLinkError e) {
        	logger.error("Could not call JNI method. e={}", e.toString());
        }
	}

	/// This method does not need to be proxied to the GL thread
	private static native void logSplunkNative(String messageTypeKey, String messageTypeVal, String msg);
	/**
	 * Same direct native call as logSplunkStringDict, but with a separate type key, type value and
	 * message.
	 */
	public static void logSplunk(String messageTypeKey, String messageTypeVal, String msg)
	{		
		try {
            logSplunkNative(messageTypeKey, messageTypeVal, msg);
        }
        catch (UnsatisfiedLinkError e) {
        	logger.error("Could not call JNI method. e={}", e.toString());
        }
	}	
	
	public static native void callLuaHandlerNative(String messageId, String data);
	private static native void directorPurgeCachedData();
	/**
	 * Queues the cache purge on the GL thread. The link-error catch sits inside run because the
	 * native call happens there, not here.
	 */
	public static void purgeCachedData()
	{
		logger.warn("Purging Cached Data");
		eldorado eld = (eldorado)(JNIUtils.sharedManager().getMainActivity());
		eld.getGLView().queueEvent(new IGRunnable() 
		{
			@Override
			public void run() 
			{
				try 
				{
		            directorPurgeCachedData();
		        }
		        catch (UnsatisfiedLinkError e) {
		        	logger.error("Could not call JNI method. e={}", e.toString());
		        }
			}
		});
	}
	public static native void sendCallLuaHandlerWithString(int handler, String response);
	
	/**
	 * Reads the default display's metrics. density is the dp-to-pixel scale, for example 2.0 where
	 * 1dp is drawn as 2px.
	 */
	public static float getDisplayDensity()
	{
		WindowManager w = (WindowManager)sharedManager().getMainActivity().getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics=  new DisplayMetrics();
		w.getDefaultDisplay().getMetrics(metrics);
					
		return metrics.density;
	}

	public static void showAppRatingDialog()
	{
		eldorado eld = (eldorado)(JNIUtils.sharedManager().getMainActivity());
		// The rating dialog is UI work, so it goes through runOnUiThread instead of the GL queue
		// used by the engine calls.
		eld.runOnUiThread( new IGRunnable() {
		    @Override
		    public void run() 
		    {
		    	Appirater.sharedManager().showRatingAlert();		    	
		    }
		});
	}
	
	/**
	 * Returns the cache directory with a trailing slash so callers can append a file name, or an
	 * empty string if the lookup throws.
	 */
	public static String getTemporaryPath()
	{
		String tempPath = "";
		try
		{
			File cacheDir = (File)IGTempFolder.sharedManager().getCacheDir();			
			tempPath = cacheDir.toString()+"/"; 
		}
		catch (Exception e)
		{
			logger.error("Exception getting cache dir: e={}", e.toString());
		}
		
		return tempPath;
	}
	
	/**
	 * GET PUSH NOTIFICATION ENABLED
	 * Check the enabled status of all push notifications for this app
	 * @return
	 */
	public static boolean androidIsPushEnabled()
	{
		return NotificationHelper.sharedManager().isPushEnabled();
	}
	
	public static void androidDebugString(String inString)
	{
		logger.debug(inString);
	}
	
	public static void androidKeycodeBackPressConfirmed()
	{
		// moveTaskToBack(true) sends the whole task to the background instead of finishing the
		// activity.
		JNIUtils.sharedManager().getMainActivity().moveTaskToBack(true);
	}
	
	/**
	 * Hands out a stored crash reason only once: the stored value is cleared before the report is
	 * built, so the same crash isn't returned on the next call. The result is a query string such
	 * as "reason=...&android_id=...&odin=..."; an empty string means no crash was recorded.
	 */
	public static String androidGetCrashInformationAndClear()
	{
		String retStr = "";
		String crashInfo = DefaultsManager.getAppString("eldorado.crash", "");
		if (!TextUtils.isEmpty(crashInfo))
		{
			DefaultsManager.setAppString("eldorado.crash", "");
			String androidID = androidGetAndroidID();
			String appVersion = JNIUtils.getAppVersionString();
			String deviceModel = androidGetDeviceModel();
			String osVersion = JNIUtils.getOSVersion();
			String odin = androidGetODIN1();
			retStr = String.format("reason=%s&android_id=%s&app_version=%s&model=%s&os_version=%s&odin=%s", 
										crashInfo, androidID, appVersion, deviceModel, osVersion, odin);						
		}		
		return retStr;
	}
	
	public static String androidGetLanguage()
	{
		return Locale.getDefault().getLanguage();
	}
	
	public static String androidGetDeviceModel()
	{
		// Joins manufacturer and model with a space, falling back to "UNKNOWN" if formatting
		// throws.
		String retStr = "UNKNOWN";
		try 
		{
		    final String manufacturer = Build.MANUFACTURER;
		    final String model = Build.MODEL;
		    retStr = String.format("%s %s", manufacturer, model);
		} catch (Exception e) {
			logger.debug("Error getting device model: e={}", e);
		}
		return retStr;
	}
	
	
	/// This should be unique for each device.  Do NOT reset
	public static String getDeviceID()
	{
		// Takes the UUID from DeviceUUIDFactory built on the activity; any exception is logged and
		// an empty string is returned.
		String s = "";
		try
		{
			Context c = JNIUtils.sharedManager().getMainActivity();
			DeviceUUIDFactory deviceUUIDFactory = new DeviceUUIDFactory(c);
			UUID deviceUUID = deviceUUIDFactory.getDeviceUuid();
			s = deviceUUID.toString();
		}
		catch (Exception e)
		{
			logger.debug("Error in getDeviceID. e={}", e);
		}
		return s;
	}

	/**
	 * Hashes the default-charset bytes of inStr and hex-encodes them. If SHA-256 is unavailable,
	 * it returns the placeholder "xxxxxxxxxxx".
	 */
	public static String getSHA256HashString(String inStr)
	{
		String retStr = "xxxxxxxxxxx";
		MessageDigest md = null;
		try 
		{
			md = MessageDigest.getInstance("SHA-256");			
		} catch (NoSuchAlgorithmException e) {	
			logger.debug("Error in getSHA256HashString. e={}", e);		
		}
		
		if (md != null)
		{
			md.reset();
			byte[] buffer = md.digest(inStr.getBytes());
			retStr = bin2hex(buffer);
		}
		return retStr;
	}
	
	/// This should be unique for each device.  DO NOT RESET
	public static void androidResetDeviceHash()		
	{
		// Delegates to DeviceUUIDFactory.reset with the activity; any exception is logged at debug
		// level and swallowed.
		try
		{
			Context c = JNIUtils.sharedManager().getMainActivity();
			DeviceUUIDFactory deviceUUIDFactory = new DeviceUUIDFactory(c);
			deviceUUIDFactory.reset(c);
		}
		catch (Exception e)
		{
			logger.debug("Error in androidResetDeviceHash. e={}", e);
		}
	}
	
	/**
	 * Walks context, WifiManager and WifiInfo in turn, returning "" at the first null or on an
	 * empty address. A found address is upper-cased with Locale.US, so "ab:cd" becomes "AB:CD".
	 */
	public static String getWIFIMacAddress()
	{
		try
		{
			Context c = JNIUtils.sharedManager().getMainActivity();
			if (c != null)
			{
				WifiManager wifiManager = (WifiManager)c.getSystemService(Context.WIFI_SERVICE);			
				if (wifiManager != null)
				{
					final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
					if (wifiInfo != null)
					{
						String address = wifiInfo.getMacAddress();
						if ((address != null) && (address.length() > 0))
						{
							address = address.toUpperCase(Locale.US);
							return address;
						}
					}
				}
			}
			else
			{
				logger.error("Error getting MAC address: Context not ready");
			}
		}
		catch (Exception e)
		{	  
			logger.error("Error getting MAC address. e={}", e.getMessage());
		}
		
		return "";
	}
	
	
	/**
	 * Same flow as the SHA-256 helper, except a missing algorithm is not logged at all.
	 */
	public static String getSHA1HashString(String inStr)
	{
		String retStr = "xxxxxxxxxxx";
		MessageDigest md = null;
		try 
		{
			md = MessageDigest.getInstance("SHA-1");			
		} catch (NoSuchAlgorithmException e) {			
		}
		
		if (md != null)
		{
			md.reset();
			byte[] buffer = md.digest(inStr.getBytes());
			retStr = bin2hex(buffer);
		}
		return retStr;
	}
	
	/**
	 * update followed by digest() gives the same bytes as digest(input) used in the other hash
	 * helpers.
	 */
	public static String getMD5HashString(String inStr)
	{
		String retStr = "xxxxxxxxxxx";
		MessageDigest md = null;
		try 
		{
			md = MessageDigest.getInstance("MD5");			
		} catch (NoSuchAlgorithmException e) {			
		}
		
		
		if (md != null)
		{						
			md.update(inStr.getBytes());
			retStr = bin2hex(md.digest());
		}
		return retStr;
	}
	
	
	/**
	 * BigInteger(1, data) reads the bytes as a positive number, and the width data.length*2 pads
	 * leading zeros back in: bytes {0x00, 0x0f} give "000f" rather than "f".
	 */
	private static String bin2hex(byte[] data)
	{
		return String.format("%0" + (data.length*2) + "x", new BigInteger(1, data));
	}	
	
	/// Used to get the ODIN. Only available when using the Amazon store.
	public static String androidGetODIN1()
	{
		// Only builds flagged USES_AMAZON_STORE read the ODIN; any other build logs a warning and
		// returns "".
		if (!EldoradoApplication.USES_AMAZON_STORE())
		{
			logger.warn("Cannot use ODIN for GooglePlay");
			return "";
		}
		else
		{
			Context c = JNIUtils.sharedManager().getMainActivity();
			if (c != null)
			{
				return ODIN.getODIN1(c); 
			}
			else
			{
				logger.error("Error androidGetODIN1: Context not ready");
			}
		}
		
		return "";
	}
	/// MD5 hash of ODIN.
	public static String androidGetODINMD5()
	{
		// An empty ODIN is returned unhashed, so callers get "" whenever there is no ODIN.
		String odin = androidGetODIN1();
		if (!TextUtils.isEmpty(odin))
		{
			odin = JNIUtils.getMD5HashString(odin);
		}		
		
		return odin;
	}
	
	public static String androidGetIMEI()
	{		
		String imei = "";
		
		final Activity activity = JNIUtils.sharedManager().getMainActivity();
        
		try 
	    {
			// A null activity or a refused permission throws inside the try; both that case and a
			// null device id yield "".
			final TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
	        imei = tm.getDeviceId();
	        if (imei == null)
	        {
	        	imei = "";
	        }
	    }
	    catch (Exception e)
	    {
	    	logger.error("Error getting IMEI");
	    	imei = "";
	    }
	    
	    return imei;
	}
	
	public static String androidGetAndroidID()
	{
		String android_id = "";
		Context c = JNIUtils.sharedManager().getMainActivity();
		try
		{
			// A null activity or a failing lookup lands in the catch, and a null id is normalised
			// to "", so the caller always gets a string.
			android_id = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (android_id == null)
			{
				android_id = "";
			}
		}
		catch (Exception e)
		{
			logger.error("Error getting androidID. e={}", e.toString());
			android_id = "";
		}
		return android_id;
	}
	
	/**
	 * Buffers the whole body in memory, then writes it to filePath. Returns true only when exactly
	 * Content-Length bytes arrived and the file was written; any caught exception returns false.
	 */
	public static boolean downloadContentsFrom(String downloadLink, String filePath)
	{		
		try
		{
			URL u = new URL(downloadLink);
			URLConnection uc = u.openConnection();
			String contentType = uc.getContentType();
			int contentLength = uc.getContentLength();
			// A length of -1 means the server sent no Content-Length; the read loop below needs a
			// known length, so such responses are rejected along with any text/ type or none.
			if (contentType == null || contentType.startsWith("text/") || contentLength == -1) 
			{
				throw new IOException("this is not a binary file");
			}
			
			InputStream raw = uc.getInputStream();
			InputStream in = new BufferedInputStream(raw);
			ByteArrayOutputStream received = new ByteArrayOutputStream();
			byte[] chunk = new byte[8192];
			int bytesRead = 0;
			int offset = 0;
			
			//  Read the data in
			while (offset < contentLength) 
			{
				// Each read is capped at the bytes still expected. For a length of 10000, the
				// first read takes up to 8192 and later reads up to the remaining 1808, so the
				// loop never reads past contentLength.
				bytesRead = in.read(chunk, 0, Math.min(chunk.length, contentLength - offset));
				// An early end of stream breaks out, and the length check below then rejects the
				// partial download.
				if (bytesRead == -1) 
				{
					break;
				}
				received.write(chunk, 0, bytesRead);
				offset += bytesRead;
			}
			byte[] byteData = received.toByteArray();
			
			//  Validate the file
			if (offset != contentLength) 
			{
				throw new IOException("Only read" + offset + "bytes; Expected" + contentLength + "bytes");
			}			
			
			
			File f = new File(filePath);
			// A directory at the target path is deleted first; File.delete fails on a non-empty
			// directory, and createNewFile then fails and returns false.
			if (f.exists() && f.isDirectory())
			{
				f.delete();
			}
			
			if (!f.exists())
			{
				// Creates missing parent directories. An existing regular file skips this block
				// and is overwritten by the FileOutputStream below.
				f.getParentFile().mkdirs();
				if (f.createNewFile())
				{
					logger.debug("Success creating file {}", filePath);
				}
				else
				{					
					logger.error("Error creating file at {}", filePath);
					return false;
				}
			}
						
			
			FileOutputStream fos = new FileOutputStream(f);
			fos.write(byteData);
			fos.flush();
			fos.close();
			in.close();
			return true;
		} 
		catch (MalformedURLException e) 
		{
			logger.error("Exception downloading url={} e={}", downloadLink, e.toString());
		} 
		catch (IOException e) 
		{
			logger.error("Exception downloading url={} e={}", downloadLink, e.toString());
        }
		
		return false;
	}
	
	/**
	 * Returns "" for a missing file. Because the hex is appended only after the full read, a read
	 * or algorithm failure also leaves it empty.
	 */
	public static String androidGetFileMd5(String path) 
	{
		
		File file = new File(path);
		if (!file.exists())
		{
			return "";
		}

	    StringBuffer fileData = new StringBuffer();
	    try {
	        MessageDigest digester = MessageDigest.getInstance("MD5");
	        FileInputStream in = new FileInputStream(path);
	        byte[] buffer = new byte[1024];
	        int nread = 0;
	        while((nread = in.read(buffer)) != -1) {
	          digester.update(buffer, 0, nread);
	        }
	        byte[] digest = digester.digest();
	        
	        for(int i=0;i<digest.length;i++){
	        	// Adding 0x100 forces three hex digits and substring(1) drops the leading 1, so
	        	// byte 0x05 becomes "05" rather than "5".
	        	fileData.append(Integer.toString((digest[i]&0xff) + 0x100, 16).substring(1));
	        }
	        in.close();
	    } catch (NoSuchAlgorithmException nsae) {
	    	logger.error("androidGetFileMd5 NSAE e={}", nsae.toString());
	    } catch (IOException e) {
	    	logger.error("androidGetFileMd5 IOException e={}", e.toString());
	    }
	    
	    logger.debug("file={} MD5={}", path, fileData.toString());
	    return fileData.toString();
	}
	
	/**
	 * These forwarders hand native-side calls straight to their managers on the calling thread,
	 * with no GL or UI thread hop.
	 */
	public static void androidInitPartnerManager(String jsonConfig)
	{
		FDPartnerManager.sharedManager().initWithConfig(jsonConfig);
	}
	
	public static void androidShowPartnerManager(String type, String tag, String randomID, int nHandler)
	{
		FDPartnerManager.sharedManager().showOffer(type, tag, randomID, nHandler);
	}
	
	public static void androidShowPartner(String partner, String type, String randomID, int nHandler)
	{
		FDPartnerManager.sharedManager().showPartner(partner, type, randomID, nHandler);
	}
	
	public static void androidNGageCommand(String cmd)
	{
		NGageAgent.sharedManager().doCommand(cmd);
	}
	
	public static void androidSetLocalNotifications(String localNotificationsJSONString)
	{
		NotificationHelper.sharedManager().processLocalNotificationData(localNotificationsJSONString);
	}
	
	/**
	 * Copies the image to a fixed file under external storage, then starts a chooser for an
	 * ACTION_SEND intent carrying the text, subject and title. If the copy fails,
	 * "error_failed_to_write_image" goes to the Lua handler unless nHandler is 0, and no chooser
	 * opens.
	 */
	public static void androidShare(String imageFileName, String text, String emailSubject, String title, String dialogText, int nHandler)
	{	
		logger.info("androidShare('{}', '{}', '{}', '{}' '{}')", imageFileName, text, emailSubject, title, dialogText);
		
		String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/FreshDeckPoker/";
		File basePath = new File(path);
		basePath.mkdirs();
		
		File imageFile = new File(basePath, "FreshDeckPokerScreenshot.png");
		
		try 
		{
			FileInputStream in = new FileInputStream(new File(imageFileName));
			FileOutputStream out = new FileOutputStream(imageFile);

			FileChannel inChannel = in.getChannel();
			FileChannel outChannel = out.getChannel();

			// Copies the whole source through one channel call. The destination name is fixed, so
			// each share overwrites the previous copy.
			inChannel.transferTo(0, inChannel.size(), outChannel);

			in.close();
			out.close();
			
		} catch (FileNotFoundException fnfe) 
		{
			logger.error(fnfe.getLocalizedMessage());
			if (nHandler != 0)
			{
				callLuaHandlerWithString(nHandler, "error_failed_to_write_image");
			}
			return;
			
		} catch (IOException e) 
		{
			logger.error(e.getLocalizedMessage());
			if (nHandler != 0)
			{
				callLuaHandlerWithString(nHandler, "error_failed_to_write_image");
			}
			return;			
		}
			  	
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.putExtra(Intent.EXTRA_TEXT, text);
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
		shareIntent.putExtra(Intent.EXTRA_TITLE, title);
		// The handler id travels with the intent as an int extra named luaHandler.
		shareIntent.putExtra("luaHandler", (int)nHandler);
		// Uri.fromFile gives a file URI to the copied image, not to the original imageFileName.
		shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(imageFile));
		shareIntent.setType("image/png");				  	
		shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);		    
		shareIntent.addFlags(0x02000000); 
		Activity activity = JNIUtils.sharedManager().getMainActivity();
		// createChooser makes the system show a picker titled dialogText instead of going straight
		// to a default app.
		activity.startActivity(Intent.createChooser(shareIntent, dialogText));  	
	}
	
	
}
