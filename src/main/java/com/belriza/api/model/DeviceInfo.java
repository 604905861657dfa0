/*
 * Gathers device facts (name, screen size, form factor, platform, locale and device id) and caches
 * them in a static instance on the first call with a usable context. Later calls return that
 * instance unchanged, whatever context they pass. getCurrentOrientation is separate and recomputes
 * the orientation from the display on every call.
 */
package com.belriza.api.model;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.WindowManager;

import java.util.Locale;

@TargetApi(Build.VERSION_CODES.FROYO)
public class DeviceInfo {
	
	public static enum FormFactor {
		PHONE(1),
		TABLET(2)
		;
		
		int serverValue;
		private FormFactor(int serverValue) {
			this.serverValue = serverValue;
		}
		
		public int getServerValue() {
			return serverValue;
		}
	}
	
	public static enum Orientation {
		PORTRAIT,
		LANDSCAPE
	}
	
	/**
	 * Diagonal in inches above which a LARGE-layout screen is treated as a tablet; XLARGE screens
	 * skip this test.
	 */
	public static final float TABLET_SIZE = 6.5f;
	/**
	 * Set on the first successful getCurrentDevice call and never cleared.
	 */
	static DeviceInfo deviceInfo;
	
	String name;
	String manufacturer;
	String model;
		
	int screenWidth;
	int screenHeight;
	
	FormFactor formFactor;
	
	String platform;
	String platformVersion;
	
	String locale;
	
	String deviceId;
	String deviceIdType;
	
	private DeviceInfo() {		
	}
	
	/**
	 * Returns null only when nothing is cached yet and the context is null.
	 */
	public static DeviceInfo getCurrentDevice(Context context) {
		if (deviceInfo != null) {
			return deviceInfo;
		}
		
		if(context == null) {
			return null;
		}
		
		deviceInfo = new DeviceInfo();
		
		deviceInfo.platform = "android";
		deviceInfo.platformVersion = Build.VERSION.RELEASE;
		
		// device id type & device id
		String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		deviceInfo.deviceId = deviceId;
		deviceInfo.deviceIdType = "android_id";
		
		deviceInfo.manufacturer = Build.MANUFACTURER;
		deviceInfo.model = Build.MODEL;
		deviceInfo.locale = Locale.getDefault().toString();
		
		// Avoids repeating the maker: manufacturer "Acme" with model "Acme X1" gives "Acme X1",
		// while model "X1" gives "Acme X1" too.
		if (deviceInfo.model.startsWith(deviceInfo.manufacturer)) {
			deviceInfo.name = deviceInfo.model;
		} else {
			deviceInfo.name = deviceInfo.manufacturer + " " +  deviceInfo.model;
		}
		
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics); 
		
		// Masking keeps only the screen-size bits of screenLayout, so the comparisons test the
		// size class alone.
		boolean isXLarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
		boolean isLarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
		
		// Pixel sizes reflect the orientation at the moment of this first call and are not
		// refreshed later.
		deviceInfo.screenWidth = metrics.widthPixels;
		deviceInfo.screenHeight = metrics.heightPixels;
		deviceInfo.formFactor = FormFactor.PHONE;
	    if(isXLarge) {
	    	deviceInfo.formFactor = FormFactor.TABLET;
	    } 
	    else if (isLarge) {
	    	// Pixel diagonal over dots per inch gives inches: 1200x1920 at 240 dpi gives
	    	// sqrt(5126400) ≈ 2264 pixels, ≈ 9.4 inches, so the device is a TABLET.
	    	double diagonals =  Math.sqrt(metrics.widthPixels*metrics.widthPixels + metrics.heightPixels*metrics.heightPixels);
	    	double size = diagonals / metrics.densityDpi;
	    	if (size > TABLET_SIZE) {
		    	deviceInfo.formFactor = FormFactor.TABLET;
	    	}
	    }

		return deviceInfo;
	}	
	
	public static Orientation getCurrentOrientation(Context context) {
		WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		int rotation = windowManager.getDefaultDisplay().getRotation();
		
		DisplayMetrics dm = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		
		Orientation orientation;
		// Either branch ends with PORTRAIT exactly when height exceeds width. For a square
		// display, rotation 0 or 180 gives LANDSCAPE and 90 or 270 gives PORTRAIT. An unrecognised
		// rotation value falls into the second branch and gives LANDSCAPE.
		if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && height > width) ||
		    ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && width > height)) {
		    switch(rotation) {
		    case Surface.ROTATION_0:
		    case Surface.ROTATION_180:
		      orientation = Orientation.PORTRAIT;
		      break;
		    case Surface.ROTATION_90:
		    case Surface.ROTATION_270:
		      orientation = Orientation.LANDSCAPE;
		      break;
		    default:
		        orientation = Orientation.PORTRAIT;
		    }
		}
		else {
		    switch(rotation) {
		    case Surface.ROTATION_0:
		    case Surface.ROTATION_180:
		      orientation = Orientation.LANDSCAPE;
		      break;
		    case Surface.ROTATION_90:
		    case Surface.ROTATION_270:
		      orientation = Orientation.PORTRAIT;
		      break;
		    default:
		        orientation = Orientation.LANDSCAPE;
		    }
		}
		
		return orientation;
	}

	public String getName() {
		return name;
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public String getModel() {
		return model;
	}

	public int getScreenWidth() {
		return screenWidth;
	}

	public int getScreenHeight() {
		return screenHeight;
	}

	public FormFactor getFormFactor() {
		return formFactor;
	}

	public String getPlatform() {
		return platform;
	}

	public String getPlatformVersion() {
		return platformVersion;
	}

	public String getLocale() {
		return locale;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getDeviceIdType() {
		return deviceIdType;
	}
}
