/*
 * Holds the shared pieces of the code-built UI: dp-to-pixel rounding, button heights by form
 * factor, a decelerating interpolator, and buttons with white text on rounded coloured
 * backgrounds. The overlay views use these pieces so their controls match.
 */
package com.belriza.util;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;

/**
 * Shared sizes, colours and controls of the SDK's code-built UI.
 */
public class UIHelper {
    public static final int BUTTON_COLOR = Color.parseColor("#FF2E7D32");
    public static final int CLOSE_COLOR = Color.parseColor("#FF424242");

    private static final int BUTTON_HEIGHT_PHONE = 40;
    private static final int BUTTON_HEIGHT_TABLET = 50;
    private static final int CORNER_RADIUS = 4;

    public static int dpToPixels(DisplayMetrics metrics, float dp) {
        // Adding 0.5 before the int cast rounds a positive value to the nearest pixel. For
        // example, 10 dp at density 1.5 is 15.0, giving 15, and 3 dp at 1.5 is 4.5 + 0.5 = 5.0,
        // giving 5.
        return (int) (dp * metrics.density + 0.5f);
    }

    public static TimeInterpolator getInterpolator() {
        // Each call creates a new interpolator instance.
        return new DecelerateInterpolator();
    }

    /**
     * @return the button height in dp
     */
    public static int getButtonHeight(boolean isTablet) {
        // The value is in dp, so callers must pass it through dpToPixels: 50 dp on a tablet at
        // density 2 becomes 100 px.
        return isTablet ? BUTTON_HEIGHT_TABLET : BUTTON_HEIGHT_PHONE;
    }

    public static Button createButton(Context context) {
        return createButton(context, BUTTON_COLOR);
    }

    /**
     * A button with white text on a rounded background of the given colour.
     */
    public static Button createButton(Context context, int color) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        // The 4 dp radius is converted with the context's own display metrics, so corners look the
        // same across densities.
        background.setCornerRadius(dpToPixels(context.getResources().getDisplayMetrics(), CORNER_RADIUS));

        Button button = new Button(context);
        button.setBackgroundDrawable(background);
        button.setTextColor(Color.WHITE);
        button.setGravity(Gravity.CENTER);
        return button;
    }
}
