/*
 * Draws one white text label on a translucent black box, pinned to the container's top-right
 * corner with 8 dp margins and 6 dp padding. The constructor runs createSubviews, so setText works
 * as soon as the view exists.
 */
package com.belriza.sdk.view;

import android.content.Context;
import android.graphics.Color;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Shows a short text, such as the seconds left of a rewarded session, in the top right corner.
 */
public class CornerTextOverlay extends OverlayView {

    private TextView mText;

    public CornerTextOverlay(Context context, boolean isLandscape, int uiRotation) {
        super(context, isLandscape, uiRotation);
        createSubviews();
    }

    @Override
    protected void createSubviews() {
        super.createSubviews();

        mText = new TextView(getContext());
        mText.setTextColor(Color.WHITE);
        mText.setBackgroundColor(Color.parseColor("#99000000"));
        int padding = dpToPixels(6);
        mText.setPadding(padding, padding, padding, padding);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // The chained assignment gives the top and right margins the same pixel value.
        params.topMargin = params.rightMargin = dpToPixels(8);
        mContainer.addView(mText, params);
    }

    /**
     * The label wraps its content, so a longer text widens the box leftward from the right edge.
     */
    public void setText(String text) {
        mText.setText(text);
    }
}
