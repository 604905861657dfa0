/*
 * Builds the overlay shown once a session ends, on top of the container that OverlayView provides.
 * It has a dimmed backdrop and a centred vertical column holding the campaign's postroll title, a
 * 72 dp app icon that the asset manager fills in asynchronously, an install button and a dismiss
 * button that starts hidden. createSubviews runs only after the campaign and app are stored,
 * because building the column reads both. Callers attach the install action with
 * setOnButtonClickedListener, handle dismissal through the button that getButtonDismiss returns,
 * and reveal that button with setDismissVisible.
 */
package com.belriza.sdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belriza.api.model.AppInfo;
import com.belriza.api.model.CampaignInfo;
import com.belriza.sdk.view.OverlayView;
import com.belriza.sdk.view.VoxelInterstitialView;
import com.belriza.util.UIHelper;

/**
 * Shown after a session: the postroll title, the app's icon, an install button and a dismiss
 * button. A tappable postroll takes a tap anywhere as the install button.
 */
public class PostrollOverlayView extends OverlayView {

    private CampaignInfo mCampaignInfo;
    private AppInfo mAppInfo;
    private Button mButtonInstall;
    private Button mButtonDismiss;

    public PostrollOverlayView(Context context, CampaignInfo campaignInfo, AppInfo appInfo, boolean isLandscape, int uiRotation) {
        super(context, isLandscape, uiRotation);
        mCampaignInfo = campaignInfo;
        mAppInfo = appInfo;
        createSubviews();
    }

    @Override
    protected void createSubviews() {
        super.createSubviews();
        // The colour is ARGB with alpha 0xB2, which is 178 of 255 or about 70% opaque, so whatever
        // lies behind shows through darkened.
        setBackgroundColor(Color.parseColor("#B2000000"));

        LinearLayout center = new LinearLayout(getContext());
        center.setOrientation(LinearLayout.VERTICAL);
        center.setGravity(Gravity.CENTER_HORIZONTAL);
        RelativeLayout.LayoutParams centerParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        centerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        mContainer.addView(center, centerParams);

        TextView title = new TextView(getContext());
        title.setTextColor(Color.WHITE);
        title.setGravity(Gravity.CENTER);
        title.setText(mCampaignInfo.getPostrollTitle());
        center.addView(title);

        final ImageView icon = new ImageView(getContext());
        int iconSize = dpToPixels(72);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconSize, iconSize);
        iconParams.topMargin = dpToPixels(10);
        center.addView(icon, iconParams);
        // The fetch is asynchronous, so the ImageView is final for the listener to reach it; on
        // failure the icon simply stays empty.
        VoxelSDK.getAssetManager().fetchAppIcon(mAppInfo.getIcon(), new AssetManager.SimpleFetchListener() {
            @Override
            public void onFetchComplete(boolean success, AssetManager.FetchItem item) {
                if (success) {
                    // The bitmap is decoded from the cached file's absolute path that the fetched
                    // item reports.
                    icon.setImageDrawable(new BitmapDrawable(getContext().getResources(), item.getPath().getAbsolutePath()));
                }
            }
        });

        int buttonHeight = dpToPixels(UIHelper.getButtonHeight(mIsTablet));
        mButtonInstall = UIHelper.createButton(getContext());
        String label = mCampaignInfo.getPostrollButtonText();
        // The postroll's own label wins; when it is null, the campaign's download button text is
        // used instead.
        mButtonInstall.setText(label == null ? mCampaignInfo.getDownloadButtonText() : label);
        mButtonInstall.setMinimumWidth(dpToPixels(180));
        LinearLayout.LayoutParams installParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, buttonHeight);
        installParams.topMargin = dpToPixels(10);
        center.addView(mButtonInstall, installParams);

        mButtonDismiss = UIHelper.createButton(getContext(), UIHelper.CLOSE_COLOR);
        mButtonDismiss.setText(mCampaignInfo.getDismissButtonText());
        // INVISIBLE keeps the button's space in the column, unlike GONE, so revealing it later
        // does not shift the title, icon and install button inside the centred column.
        mButtonDismiss.setVisibility(View.INVISIBLE);
        LinearLayout.LayoutParams dismissParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, buttonHeight);
        dismissParams.topMargin = dpToPixels(10);
        center.addView(mButtonDismiss, dismissParams);
    }

    public void setOnButtonClickedListener(View.OnClickListener listener) {
        mButtonInstall.setOnClickListener(listener);
        // For a tappable postroll the whole overlay gets the same listener, so a tap outside the
        // buttons acts like install. Buttons are clickable and consume their own taps, so a tap on
        // dismiss does not reach this listener.
        if (mCampaignInfo.isTappablePostroll()) {
            setOnClickListener(listener);
        }
    }

    public Button getButtonDismiss() {
        return mButtonDismiss;
    }

    /**
     * Hiding is always immediate. Only a reveal with animate set restarts the fade from alpha 0 to
     * 1 over the interstitial's animation duration.
     */
    public void setDismissVisible(boolean visible, boolean animate) {
        mButtonDismiss.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        if (visible && animate) {
            mButtonDismiss.setAlpha(0);
            mButtonDismiss.animate().alpha(1).setDuration(VoxelInterstitialView.ANIMATION_DURATION);
        }
    }
}
