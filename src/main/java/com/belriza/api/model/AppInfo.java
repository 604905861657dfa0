package com.belriza.api.model;

import com.belriza.util.JSONWrapper;
import com.belriza.util.OrientationUtils;

/**
 * The app streamed in a session: its bundle id, icon, orientation in degrees and content size.
 */
public class AppInfo {
    private JSONWrapper mData;
    private int mWidth;
    private int mHeight;

    public AppInfo(JSONWrapper data) {
        mData = data;
        // The size starts from the JSON, or 0 if a value is absent. setWidth and setHeight can
        // replace it once the real size is known.
        mWidth = data.getInt("width", 0);
        mHeight = data.getInt("height", 0);
    }

    public String getBundleId() {
        // This is read from the JSON on every call and is not cached.
        return mData.getString("bundle_id");
    }

    /**
     * @return null if the app has no icon
     */
    public AppIcon getIcon() {
        JSONWrapper icon = mData.getObject("icon");
        // The icon's asset key is built from this app's bundle id.
        return icon == null ? null : new AppIcon(getBundleId(), icon);
    }

    /**
     * @return the app's orientation in degrees: 0, 90, 180 or 270
     */
    public int getOrientation() {
        return mData.getInt("orientation", 0);
    }

    public boolean isLandscape() {
        return OrientationUtils.isLandscape(getOrientation());
    }

    public void setWidth(int width) {
        mWidth = width;
    }

    public void setHeight(int height) {
        mHeight = height;
    }

    /**
     * @return the short side of the content over its long side, or 0 while the size is unknown
     */
    public double getContentAspect() {
        // A zero or negative side counts as unknown, which also keeps the division below from
        // dividing by zero.
        if (mWidth <= 0 || mHeight <= 0) {
            return 0;
        }
        // For example, 1920x1080 and 1080x1920 both give 1080/1920 = 0.5625, so orientation
        // doesn't change the result.
        return (double) Math.min(mWidth, mHeight) / Math.max(mWidth, mHeight);
    }
}
