/*
 * Shows a campaign's static image as a clickable dialog, with a close button that appears after a
 * delay, sized to fit the screen while keeping the image's aspect ratio. The constructor builds
 * the views and asks the asset manager for the creative image and the close icon; their callbacks
 * set the button backgrounds and re-run sizing once the image arrives. show starts the
 * close-button timer and records the display time, which click and close events report as
 * time_to_action. A click reports the event, dismisses this dialog and opens or finishes the
 * campaign's session dialog, while back and the close button report close and notify the listener.
 */
package com.belriza.sdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.belriza.api.model.CampaignInfo;
import com.belriza.api.model.DeviceInfo;
import com.belriza.sdk.ad.VoxelAppDialog;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Dialog showing a static creative image as a preroll. Clicking the image
 * opens the voxel session dialog for the campaign.
 */
@TargetApi(Build.VERSION_CODES.ECLAIR)
public class VoxelStaticPreroll extends Dialog {
    static final String TAG = VoxelStaticPreroll.class.getSimpleName();

    /**
     * Edge length of the close button; half of it is also the margin around the image, so the
     * button sits over the image's top-right corner.
     */
    private static final int BUTTON_SIZE_DP = 30;

    private CampaignInfo mCampaignInfo;

    private RelativeLayout mDialogView;

    private Button mButton;

    private Button mCloseButton;

    private VoxelAppDialog.AdListener mAdListener;

    private DisplayMetrics mMetrics;

    private BitmapDrawable mDrawable;

    /**
     * Set once in setupViews; it selects the creative and the sizing percentages.
     */
    private boolean mLandscape;

    private long mDisplayTime;

    public VoxelStaticPreroll(Context context, CampaignInfo campaignInfo) throws FileNotFoundException {
        super(context);
        mCampaignInfo = campaignInfo;

        setupViews();
    }

    public void setAdListener(VoxelAppDialog.AdListener adListener) {
        mAdListener = adListener;
    }

    /**
     * Also cancels a pending close-button reveal, so the runnable does not run after the dialog is
     * gone.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        mCloseButton.removeCallbacks(mEnableCloseRunnable);
    }

    /**
     * One shared instance, so the Runnable posted in show is the same one dismiss removes.
     */
    private Runnable mEnableCloseRunnable = new Runnable() {
        @Override
        public void run() {
            mCloseButton.setVisibility(View.VISIBLE);
        }
    };

    @Override
    public void show() {
        super.show();
        // The delay is in seconds: 0 shows the button at once, 3 posts the reveal 3000 ms later,
        // and a negative value leaves it hidden.
        int closeDelay = mCampaignInfo.getPrerollCloseDelay();
        if (closeDelay == 0) {
            mEnableCloseRunnable.run();

        } else if (closeDelay > 0) {
            mCloseButton.postDelayed(mEnableCloseRunnable, closeDelay * 1000);
        }
        // Recorded after super.show and used as the start point for time_to_action.
        mDisplayTime = System.currentTimeMillis();

        if (mAdListener != null) {
            mAdListener.onAdDisplayed(mCampaignInfo);
        }
    }

    @Override
    public void onBackPressed() {
        // Back dismisses through the base Dialog, then reports close and notifies the listener,
        // the same as the close button.
        super.onBackPressed();

        reportInterstitialEvent("close");
        onClosed();
    }

    private void onClosed() {
        if (mAdListener != null) {
            mAdListener.onAdClosed(mCampaignInfo);
        }
    }

    /**
     * Unwraps one ContextWrapper level, such as a themed wrapper around an Activity; returns null
     * when neither the context nor its base is an Activity.
     */
    protected Activity getActivity() {
        Context context = getContext();
        if (context instanceof Activity) {
            return (Activity) context;

        } else if (context instanceof ContextWrapper &&
                ((ContextWrapper) context).getBaseContext() instanceof Activity) {

            return (Activity) ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * If no session dialog can be created, the preroll closes and the listener gets
     * onDisplayFailed. Otherwise the listener is handed to the session dialog before this dialog
     * is dismissed.
     */
    private void onInterstitialClicked() {
        reportInterstitialEvent("click");

        VoxelAppDialog dialog = VoxelSDK.createSessionDialog(getActivity(), mCampaignInfo.getCampaignId());
        if (dialog == null) {
            dismiss();
            if (mAdListener != null) {
                mAdListener.onDisplayFailed(mCampaignInfo);
            }
            return;
        }
        dialog.setAdListener(mAdListener);
        dismiss();

        // With no duration, finish the session right away instead of showing the dialog
        if (mCampaignInfo.getDuration() == 0) {
            ((VoxelAppDialogImpl) dialog).finishUntimedSession(mCampaignInfo);
        } else {
            dialog.show();
        }
    }

    /**
     * Sends an interstitial event with the action, the current orientation name in lower case, the
     * type static, and the milliseconds elapsed since show.
     */
    protected void reportInterstitialEvent(String action) {
        Map<String, Object> attrs = new HashMap<>();
        attrs.put("user_action", action);
        attrs.put("orientation", DeviceInfo.getCurrentOrientation(VoxelSDK.getAppContext()).toString().toLowerCase(Locale.ENGLISH));
        attrs.put("type", "static");
        attrs.put("time_to_action", System.currentTimeMillis() - mDisplayTime);
        VoxelSDK.reportEvent("interstitial", mCampaignInfo, attrs);
    }

    private void setupViews() throws FileNotFoundException {
        // Window features must be requested before setContentView, which is why the window is
        // configured first.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        setCanceledOnTouchOutside(false);

        Rect rect = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        // Landscape when the visible frame is wider than it is tall; a square frame counts as
        // portrait.
        mLandscape = rect.width() > rect.height();

        // Find appropriate creative
        CampaignInfo.Creative creative = mCampaignInfo.getCreativeByOrientation(mLandscape ? Config.Orientation.LANDSCAPE : Config.Orientation.PORTRAIT);
        // Falls back to the first creative when none matches the orientation.
        if (creative == null) creative = (CampaignInfo.Creative) mCampaignInfo.getCreatives().get(0);

        // For example, at density 2.0, 30 dp gives a 60 px button and a 30 px margin on each side
        // of the image.
        int buttonSize = dpToPixels(BUTTON_SIZE_DP);
        mDialogView = new RelativeLayout(getContext());
        FrameLayout main = new FrameLayout(getContext());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.topMargin = buttonSize / 2;
        layoutParams.rightMargin = buttonSize / 2;
        layoutParams.leftMargin = buttonSize / 2;
        layoutParams.bottomMargin = buttonSize / 2;
        main.setLayoutParams(layoutParams);
        main.setBackgroundColor(Color.TRANSPARENT);
        mDialogView.addView(main);

        // The image is set as the background of a full-size Button, so the whole image is the
        // click target.
        mButton = new Button(getContext());
        FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mButton.setLayoutParams(imageParams);
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onInterstitialClicked();
            }
        });
        main.addView(mButton);

        // If the image arrives after the adjustViewSize call at the end of setupViews, the window
        // is sized here instead.
        VoxelSDK.getAssetManager().fetchCampaignCreative(creative, new AssetManager.SimpleFetchListener() {
            @Override
            public void onFetchComplete(boolean success, AssetManager.FetchItem fetchItem) {
                if (success) {
                    mDrawable = new BitmapDrawable(getContext().getResources(), fetchItem.getPath().getAbsolutePath());
                    mButton.setBackgroundDrawable(mDrawable);
                    adjustViewSize();
                }
            }
        });

        // Close button
        mCloseButton = new Button(getContext());
        // Pinned to the top-right of the outer layout, so it overlaps the image's corner by half
        // its size.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        mCloseButton.setLayoutParams(params);
        // Stays hidden until show reveals it after the campaign's close delay.
        mCloseButton.setVisibility(View.INVISIBLE);
        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportInterstitialEvent("close");
                dismiss();
                onClosed();
            }
        });
        // If the icon fetch fails, the close button keeps its default background.
        VoxelSDK.getAssetManager().fetchStaticAsset(StaticAsset.INTERSTITIAL_CLOSE_BUTTON, new AssetManager.SimpleFetchListener() {
            @Override
            public void onFetchComplete(boolean success, AssetManager.FetchItem fetchItem) {
                if (success) {
                    BitmapDrawable drawable = new BitmapDrawable(getContext().getResources(), fetchItem.getPath().getAbsolutePath());
                    mCloseButton.setBackgroundDrawable(drawable);
                }
            }
        });
        mDialogView.addView(mCloseButton);

        setContentView(mDialogView);
        // Returns early unless the creative bitmap has already been set.
        adjustViewSize();
    }

    /**
     * Fits the bitmap within 95% by 82% (landscape) or 82% by 95% (portrait) of the visible frame,
     * keeping its ratio. For example, a portrait 1000x2000 frame gives at most 820x1900, a ratio
     * of 0.43. A 600x800 image has a ratio of 0.75, which is larger, so the width stays 820 and
     * the height becomes (int)(820/0.75) = 1093.
     */
    private void adjustViewSize() {
        if (mDrawable == null || mDrawable.getBitmap() == null) return;

        Rect rect = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);

        // We will attempt to keep the image as large as possible for the device.
        float maxXPercentage = mLandscape ? 0.95f : 0.82f;
        float maxYPercentage = mLandscape ? 0.82f : 0.95f;
        int maxWidth = (int) (rect.width() * maxXPercentage);
        int maxHeight = (int) (rect.height() * maxYPercentage);

        float imageFactor = mDrawable.getBitmap().getWidth() * 1.0f / mDrawable.getBitmap().getHeight();
        float windowFactor = maxWidth * 1.0f / maxHeight;

        int width = maxWidth;
        int height = maxHeight;
        if (imageFactor < windowFactor) {
            // image is narrower than the available area, so derive the width from the height
            width = (int) (imageFactor * maxHeight);

        } else {
            // image is wider than the available area, so derive the height from the width
            height = (int) (maxWidth / imageFactor);
        }

        // The window and the root view get the same size, so the dialog wraps the image instead of
        // filling the screen.
        ViewGroup.LayoutParams layoutParams = mDialogView.getLayoutParams();
        WindowManager.LayoutParams windowParams = getWindow().getAttributes();
        windowParams.width = width;
        layoutParams.width = width;
        windowParams.height = height;
        layoutParams.height = height;

        getWindow().setAttributes(windowParams);
        mDialogView.setLayoutParams(layoutParams);
    }

    /**
     * Convert density independent pixels to screen pixels.
     *
     * @param dp size in density independent pixels
     * @return size in screen pixels
     */
    protected int dpToPixels(float dp) {
        // Display metrics are read once and cached.
        if (mMetrics == null) {
            mMetrics = getContext().getResources().getDisplayMetrics();
        }
        // Adding 0.5 before truncating rounds to the nearest pixel; for example, 30 dp at density
        // 0.75 is 22.5 + 0.5 = 23.
        return (int) (dp * mMetrics.density + 0.5f);
    }
}
