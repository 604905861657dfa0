package com.belriza.sdk.view;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.belriza.api.model.DeviceInfo;

public abstract class OverlayView extends LinearLayout {

    protected DisplayMetrics mMetrics;

    protected RelativeLayout mContainer;

    protected boolean mLandscape;

    protected int mUIRotation;

    protected boolean mIsTablet;

    public OverlayView(Context context, boolean isLandscape, int uiRotation) {
        super(context);

        // A UI rotated by 90 or 270 degrees turns the layout sideways, so the landscape flag is
        // flipped to describe what the user actually sees.
        if (uiRotation != 0 && uiRotation != 180) {
            isLandscape = !isLandscape;
        }

        mLandscape = isLandscape;
        mUIRotation = uiRotation;

        mIsTablet = com.belriza.api.model.DeviceInfo.getCurrentDevice(getContext()).getFormFactor() == com.belriza.api.model.DeviceInfo.FormFactor.TABLET;

        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setLayoutParams(layoutParams);
        setGravity(Gravity.CENTER);
    }

    /**
     * Sizes the inner container, swapping width and height when the UI is rotated by 90 or 270 degrees.
     */
    public void setSize(int width, int height) {
        // This cast assumes the container's params are LinearLayout params, which createSubviews
        // sets, so it must run before setSize.
        LayoutParams layoutParams = (LayoutParams) mContainer.getLayoutParams();
        layoutParams.gravity = Gravity.CENTER;
        if ( mUIRotation == 90 || mUIRotation == 270 ) {
            layoutParams.width = height;
            layoutParams.height = width;
            // Only one axis gets negative margins; margins from an earlier call are cleared first.
            layoutParams.leftMargin = layoutParams.rightMargin = layoutParams.topMargin = layoutParams.bottomMargin = 0;
            if ( layoutParams.width > width ) {
                //the rotated container is wider than the available width
                //negative margins let it overflow on both sides
                int excessHeight = layoutParams.width - width;
                //still centered though
                layoutParams.leftMargin = layoutParams.rightMargin = 0 - excessHeight;
            } else if ( layoutParams.height > height ) {
                //the rotated container is taller than the available height
                //negative margins let it overflow on both sides
                int excessWidth = layoutParams.height - height;
                //still centered though
                layoutParams.topMargin = layoutParams.bottomMargin = 0 - excessWidth;
            }
        } else {
            layoutParams.width = width;
            layoutParams.height = height;
            // Margins are cleared here so an earlier rotated layout does not leave overflow
            // margins behind.
            layoutParams.bottomMargin = 0;
            layoutParams.rightMargin = 0;
            layoutParams.topMargin = 0;
            layoutParams.leftMargin = 0;
        }
        mContainer.setLayoutParams(layoutParams);
        // Rotation is applied after sizing, so the swapped width and height line up with the
        // screen once turned.
        mContainer.setRotation(mUIRotation);
    }

    public void onOverlayPresented() {

    }

    protected void createSubviews() {
        mContainer = new RelativeLayout(getContext());
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mContainer.setLayoutParams(layoutParams);
        addView(mContainer);
    }

    protected int dpToPixels(float dP) {
        // Display metrics are read once, on first conversion, and reused after that.
        if (mMetrics == null) {
            mMetrics = getContext().getResources().getDisplayMetrics();
        }
        // Adding 0.5 before the int cast rounds to the nearest pixel, e.g. 10 dp at density 1.5
        // gives 15.5, truncated to 15.
        return (int) (dP * mMetrics.density + 0.5f);
    }

}
