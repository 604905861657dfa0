/*
 * Builds the overlay shown before a session: a centred column holding an optional description and
 * a play button, plus a dismiss button pinned to the corner the campaign names. Unlike the
 * postroll, it sets no backdrop colour and gives OverlayView a UI rotation of 0. Callers attach
 * the play action, reveal the dismiss button later through setDismissVisible, and hide both
 * buttons together with hideButtons.
 */
package com.belriza.sdk;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belriza.api.model.CampaignInfo;
import com.belriza.sdk.view.OverlayView;
import com.belriza.sdk.view.VoxelInterstitialView;
import com.belriza.util.UIHelper;

/**
 * Shown over the blurred app or video before a session: the campaign's description, a play
 * button and a dismiss button in the campaign's preroll close corner.
 */
public class PrerollOverlayView extends OverlayView {

    private CampaignInfo mCampaignInfo;
    private Button mButtonPlay;
    private Button mButtonDismiss;

    public PrerollOverlayView(Context context, CampaignInfo campaignInfo, boolean isLandscape) {
        super(context, isLandscape, 0);
        mCampaignInfo = campaignInfo;
        createSubviews();
    }

    @Override
    protected void createSubviews() {
        super.createSubviews();

        LinearLayout center = new LinearLayout(getContext());
        center.setOrientation(LinearLayout.VERTICAL);
        center.setGravity(Gravity.CENTER_HORIZONTAL);
        RelativeLayout.LayoutParams centerParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        centerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        mContainer.addView(center, centerParams);

        String description = mCampaignInfo.getPrerollDescription();
        // Without a description no text view is added, so the play button becomes the top item of
        // the column.
        if (description != null) {
            TextView text = new TextView(getContext());
            text.setTextColor(Color.WHITE);
            text.setGravity(Gravity.CENTER);
            text.setText(description);
            center.addView(text);
        }

        // A null colour keeps UIHelper.BUTTON_COLOR. Any other string goes through
        // Color.parseColor, which throws IllegalArgumentException if it cannot parse the value.
        String color = mCampaignInfo.getPlayButtonColor();
        mButtonPlay = color == null ? UIHelper.createButton(getContext())
                : UIHelper.createButton(getContext(), Color.parseColor(color));
        String label = mCampaignInfo.getPrerollButtonText();
        // A null label falls back to the fixed text "Play".
        mButtonPlay.setText(label == null ? "Play" : label);
        LinearLayout.LayoutParams playParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, dpToPixels(UIHelper.getButtonHeight(mIsTablet)));
        playParams.topMargin = dpToPixels(10);
        mButtonPlay.setMinimumWidth(dpToPixels(180));
        center.addView(mButtonPlay, playParams);

        mButtonDismiss = UIHelper.createButton(getContext(), UIHelper.CLOSE_COLOR);
        mButtonDismiss.setText(mCampaignInfo.getDismissButtonText());
        // The button starts hidden and takes no space-dependent role, since it sits in the
        // RelativeLayout container rather than in the column.
        mButtonDismiss.setVisibility(View.INVISIBLE);
        // The two rules are chosen independently: a top-left position gives ALIGN_PARENT_TOP plus
        // ALIGN_PARENT_LEFT, and a bottom-right one gives ALIGN_PARENT_BOTTOM plus
        // ALIGN_PARENT_RIGHT. The 10 dp margins keep the button off both edges.
        CampaignInfo.ClosePosition position = mCampaignInfo.getPrerollClosePosition();
        RelativeLayout.LayoutParams dismissParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, dpToPixels(UIHelper.getButtonHeight(mIsTablet)));
        dismissParams.addRule(position.isTop() ? RelativeLayout.ALIGN_PARENT_TOP : RelativeLayout.ALIGN_PARENT_BOTTOM);
        dismissParams.addRule(position.isLeft() ? RelativeLayout.ALIGN_PARENT_LEFT : RelativeLayout.ALIGN_PARENT_RIGHT);
        int margin = dpToPixels(10);
        dismissParams.setMargins(margin, margin, margin, margin);
        mContainer.addView(mButtonDismiss, dismissParams);
    }

    public void setOnButtonClickedListener(View.OnClickListener listener) {
        // Only the play button takes the listener; the preroll has no tap-anywhere behaviour.
        mButtonPlay.setOnClickListener(listener);
    }

    public Button getButtonDismiss() {
        return mButtonDismiss;
    }

    public void setDismissVisible(boolean visible, boolean animate) {
        mButtonDismiss.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        if (visible && animate) {
            mButtonDismiss.setAlpha(0);
            mButtonDismiss.animate().alpha(1).setDuration(VoxelInterstitialView.ANIMATION_DURATION);
        }
    }

    /**
     * Both buttons hide at once without animation, and the description text stays visible.
     */
    public void hideButtons() {
        mButtonPlay.setVisibility(View.INVISIBLE);
        mButtonDismiss.setVisibility(View.INVISIBLE);
    }
}
