/*
 * Reads the default display through a WindowManager to turn its current rotation into clockwise
 * degrees or ActivityInfo orientation constants, and can pin a view at a fixed rotation. The
 * constructor measures the display once to decide whether the device is naturally landscape, and
 * that stored flag selects the mapping table in getDisplayRotation and getScreenOrientation. The
 * static helpers need no instance: normalizeDegrees brings an angle into range before
 * applyRotation uses it, and isLandscape(int) tests a degree value. The instance isLandscape
 * re-measures the display on each call instead of using the stored flag.
 */
package com.belriza.util;

import android.content.pm.ActivityInfo;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

public class OrientationUtils {

  private static final String TAG = OrientationUtils.class.getSimpleName();

  WindowManager mWindowManager;
  /**
   * Computed once at construction and not refreshed afterwards.
   */
  boolean mIsNaturallyLandscape;

  public OrientationUtils(WindowManager windowManager) {
    mWindowManager = windowManager;
    // deduce naturally landscape
    int rotation = mWindowManager.getDefaultDisplay().getRotation();
    DisplayMetrics dm = new DisplayMetrics();
    mWindowManager.getDefaultDisplay().getMetrics(dm);
    int width = dm.widthPixels;
    int height = dm.heightPixels;
    // Since && binds tighter than ||, this reads as (upright and tall) or (sideways and wide);
    // e.g. a 1080x1920 display at ROTATION_0 is tall, so the device counts as naturally portrait.
    // A square display fails both tests and is treated as naturally landscape.
    if ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)
        && height > width || (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)
        && width > height) {
      mIsNaturallyLandscape = false;
    } else {
      mIsNaturallyLandscape = true;
    }
  }

  /**
   * Takes degrees, such as a getDisplayRotation result, not a Surface.ROTATION_ constant.
   */
  public static boolean isLandscape(int rotation) {
    return rotation == 90 || rotation == 270;
  }

  /**
   * Makes a single adjustment, so only inputs from -360 up to 719 land in 0..359; e.g. 450 gives
   * 90 and -90 gives 270.
   */
  public static int normalizeDegrees(int degrees) {
    if (degrees >= 360) degrees -= 360;
    else if (degrees < 0) degrees += 360;

    return degrees;
  }

  public int getDisplayRotation() {
    Display display = mWindowManager.getDefaultDisplay();
    // On a naturally landscape device each rotation maps to a different angle than on a portrait
    // one; e.g. ROTATION_90 gives 180 here but 90 below.
    if (mIsNaturallyLandscape) {
      switch (display.getRotation()) {
        case Surface.ROTATION_0:
        case Surface.ROTATION_180:
          return 90;
        case Surface.ROTATION_90:
          return 180;
        case Surface.ROTATION_270:
          return 0;
        default:
          return 0;
      }
    } else {
      switch (display.getRotation()) {
        case Surface.ROTATION_0:
        case Surface.ROTATION_180:
          return 0;
        case Surface.ROTATION_90:
          return 90;
        case Surface.ROTATION_270:
          return 270;
        default:
          return 0;
      }
    }
  }

  /**
   * Apply a rotation to a view.
   *
   * @param targetView       the view to rotate.
   * @param degreesClockwise degrees clockwise to rotate the view.
   * @return true if a valid rotation was applied
   */
  public static boolean applyRotation(View targetView, int degreesClockwise) {
    boolean changed = true;
    // Normalizing first means 360 or -360 becomes 0 and takes the clearing branch.
    degreesClockwise = normalizeDegrees(degreesClockwise);

    if (degreesClockwise != 0 && targetView.getVisibility() == View.VISIBLE) {
      // Equal start and end angles with a zero duration and fillAfter hold the view at that angle,
      // pivoting on its centre.
      Animation rotationAnimation = new RotateAnimation(degreesClockwise, degreesClockwise,
                                                        Animation.RELATIVE_TO_SELF, 0.5f,
                                                        Animation.RELATIVE_TO_SELF, 0.5f);
      rotationAnimation.setDuration(0);
      rotationAnimation.setFillAfter(true);
      rotationAnimation.setRepeatCount(0);
      targetView.setAnimation(rotationAnimation);
    } else {
      // Clearing also undoes any earlier rotation, so a zero angle or a view that is not visible
      // returns false and leaves the view unrotated.
      targetView.clearAnimation();
      changed = false;
    }

    return changed;
  }

  /**
   * Uses the current pixel size, so the result follows the present rotation, not the device's
   * natural orientation.
   */
  public boolean isLandscape() {
    DisplayMetrics dm = new DisplayMetrics();
    mWindowManager.getDefaultDisplay().getMetrics(dm);
    int width = dm.widthPixels;
    int height = dm.heightPixels;
    return width > height;
  }

  public int getScreenOrientation() {
    int rotation = mWindowManager.getDefaultDisplay().getRotation();
    int orientation;
    // if the device's natural orientation is portrait:
    if (!mIsNaturallyLandscape) {
      switch (rotation) {
        case Surface.ROTATION_0:
          orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
          break;
        case Surface.ROTATION_90:
          orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
          break;
        case Surface.ROTATION_180:
          orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
          break;
        case Surface.ROTATION_270:
          orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
          break;
        default:
          Log.e(TAG, "Unknown screen orientation. Defaulting to portrait.");
          orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
      }
    }
    // if the device's natural orientation is landscape or if the device
    // is square:
    else {
      // Rotation values are read relative to a landscape natural orientation, so ROTATION_90 here
      // means reverse portrait rather than landscape.
      switch (rotation) {
        case Surface.ROTATION_0:
          orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
          break;
        case Surface.ROTATION_90:
          orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
          break;
        case Surface.ROTATION_180:
          orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
          break;
        case Surface.ROTATION_270:
          orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
          break;
        default:
          Log.e(TAG, "Unknown screen orientation. Defaulting to landscape.");
          orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
      }
    }

    return orientation;
  }
}
