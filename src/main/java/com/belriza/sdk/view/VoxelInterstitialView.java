/*
 * Builds and lays out a full-window ad interaction screen inside the given Window: the window is
 * sized to the visible display frame, then pixel sizes for the container, the interactive surface
 * and the control bar are derived from density, form factor, close position, content aspect and
 * rotation. The constructor must run configureWindow, computeViewSizes and createSubviews in that
 * order, because sizing needs the display metrics and the subviews need the sizes. Public setters
 * change one input, then call computeViewSizes and adjustViewSizes to reapply layout params. Mode
 * requests made before the first layout pass are held by the first-layout listener, and only the
 * latest one is replayed once layout happens.
 */
package com.belriza.sdk.view;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belriza.api.model.CampaignInfo;
import com.belriza.api.model.DeviceInfo;
import com.belriza.sdk.AssetManager;
import com.belriza.sdk.StaticAsset;
import com.belriza.sdk.VoxelAppView;
import com.belriza.sdk.VoxelSDK;
import com.belriza.util.SimpleAnimatorListener;
import com.belriza.util.UIHelper;

/**
 * VoxelInterstitialView encompasses the views that comprise the interstitial
 * interaction experience: the interactive VoxelAppView surface (see #getVoxelView())
 * and a bar holding the download, close and progress controls.
 * <p/>
 * It can present the surface either in an interstitial (centered) mode or in a
 * full-screen mode.
 * <p/>
 * VoxelInterstitialView provides specialized logic to layout itself properly within
 * both Landscape and Portrait modes.
 */
@SuppressLint("ViewConstructor")
@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
@SuppressWarnings("deprecation")
public class VoxelInterstitialView extends RelativeLayout {
    /**
     * Tag used when logging animation failures in the mode setters.
     */
    protected static final String TAG = VoxelInterstitialView.class.getSimpleName();

    /**
     * Duration in milliseconds for both mode transitions; slideOut uses its own shorter 350 ms.
     */
    public static final int ANIMATION_DURATION = 500;

    /**
     * Orientation of the hosted content, set by setContentInfo; isRotated compares it with
     * mDeviceLandscape.
     */
    protected boolean mAppLandscape;

    private FrameLayout mButtonFinishGroup;
    private RelativeLayout mContainer;

    /**
     * Holds the mode request made before first layout; each early call replaces it, so only the
     * most recent request is replayed.
     */
    private Runnable mFirstLayoutRunnable;
    /**
     * Fires once, on this view's first layout change; clearing the field marks layout as done for
     * the mode setters, then any deferred request runs.
     */
    private View.OnLayoutChangeListener mFirstLayoutListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom,
                int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // Removed before anything else so that later layout changes do not replay the deferred
            // request.
            removeOnLayoutChangeListener(mFirstLayoutListener);
            synchronized (this) {
                mFirstLayoutListener = null;
                if (mFirstLayoutRunnable != null) {
                    mFirstLayoutRunnable.run();
                }
            }
        }
    };

    /**
     * Pixel sizes recomputed from scratch by computeViewSizes, except the window size, which
     * configureWindow sets once.
     */
    private class ViewSize {
        int controlMargin;
        int buttonHeight;
        int buttonMinWidth;
        int finishIconSize;
        int topMargin;

        int windowWidth; // The window size
        int windowHeight;

        int containerWidth; // The top-level container (may exceed available window size)
        int containerHeight;
        int containerLeft;  // The 'left' offset of the container to properly center within the window size
        int containerTop;

        int dialogWidth; // The Voxel interactive surface size
        int dialogHeight;

        /**
         * Sum of controlMargin and buttonHeight; zero when no close position is set, because both
         * parts are zeroed then.
         */
        int controlHeight;
    };

    private ViewSize mViewSize;

    /**
     * True when the adjusted window is wider than tall; decided once in configureWindow.
     */
    protected boolean mDeviceLandscape;
    /**
     * Rotation in degrees applied to the container; setFullScreenMode positions the surface for 0,
     * 90, 180 and 270 only.
     */
    private int mUIRotation;
    /**
     * When false on a phone, the status bar height is taken off the window height.
     */
    private boolean mIsParentFullScreen;
    private boolean mIsTablet;
    /**
     * Set by setFullScreenMode and cleared by setInterstitialMode; repeat full-screen requests
     * return early while it is true.
     */
    private boolean mIsFullScreenMode;

    private Window mWindow;

    /**
     * Filled in configureWindow; dpToPixels reads its density, so sizing cannot run before it.
     */
    private DisplayMetrics mMetrics;

    /**
     * Short side over long side of the content; the default 0 skips aspect fitting in
     * computeViewSizes.
     */
    private double mContentAspect;

    /**
     * The layout listener is registered first so the first layout pass is seen; configureWindow
     * must precede computeViewSizes because it supplies the window size and metrics.
     */
    public VoxelInterstitialView(Context context, Window window, boolean isParentFullScreen) {
        super(context);

        mWindow = window;
        mViewSize = new ViewSize();
        mIsParentFullScreen = isParentFullScreen;

        addOnLayoutChangeListener(mFirstLayoutListener);
        configureWindow();
        computeViewSizes();
        createSubviews();
    }

    /**
     * Added directly to this layout rather than to mContainer, so the container's rotation does
     * not apply to it and its positions are in this view's coordinates.
     */
    private VoxelAppView mVoxelView; // The application surface

    public VoxelAppView getVoxelView() {
        return mVoxelView;
    }

    private RelativeLayout mBottomBar;
    private Button mButtonDownload;
    private Button mButtonFinish;
    private ImageView mFinishIcon;
    private TextView mProgressText;
    /**
     * Null means no controls: computeViewSizes zeroes the button height and margin, and
     * adjustViewSizes keeps the bar invisible.
     */
    private CampaignInfo.ClosePosition mClosePosition;

    /**
     * Lives inside the surface's container; it is told when a mode transition finishes presenting.
     */
    private OverlayView mOverlayView;

    /**
     * @return The bottom-bar view containing various sub-controls.
     */
    public ViewGroup getBottomBar() {
        return mBottomBar;
    }

    /**
     * @return The primary, centered download button
     */
    public Button getButtonDownload() {
        return mButtonDownload;
    }

    /**
     * @return The close-action button
     */
    public Button getButtonFinish() {
        return mButtonFinish;
    }

    /**
     * @return The progress text view
     */
    public TextView getProgressText() {
        return mProgressText;
    }

    /**
     * Recomputes sizes because a null position removes the control height from the surface's
     * space, and reapplies the bar's top or bottom placement.
     */
    public void setClosePosition(CampaignInfo.ClosePosition closePosition) {
        mClosePosition = closePosition;
        computeViewSizes();
        adjustViewSizes();
    }

    public boolean isFullScreenMode() {
        return mIsFullScreenMode;
    }

    /**
     * When the surface is not visible the callback runs at once; otherwise the surface animates
     * upward until its bottom edge is above the window, e.g. dialogHeight 1000 and containerTop
     * 100 give y = -1100, and the callback runs when that animation ends.
     */
    public void slideOut(final Runnable onComplete) {
        if (mVoxelView.getVisibility() != View.VISIBLE) {
            if (onComplete != null) {
                onComplete.run();
            }
        } else {
            try {
                ViewPropertyAnimator vpa = mVoxelView.animate();
                vpa.y(0 - mViewSize.dialogHeight - mViewSize.containerTop).setDuration(350).setInterpolator(UIHelper.getInterpolator()).setListener(new SimpleAnimatorListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (onComplete != null) {
                            onComplete.run();
                        }
                    }
                });
            } catch (Exception e) {
                // Ignored
            }
        }
    }

    /**
     * Set the view to its interstitial configuration, centering the VoxelAppView within the
     * container. When not yet visible, the view slides in from above.
     */
    public void setInterstitialMode(final boolean animate, final boolean shouldDim) {
        // Before first layout the request is stored and replayed by the listener, replacing any
        // earlier stored request.
        synchronized (this) {
            if (mFirstLayoutListener != null) {
                mFirstLayoutRunnable = new Runnable() {
                    @Override
                    public void run() {
                        setInterstitialMode(animate, shouldDim);
                    }
                };
                return;
            }
        }

        mIsFullScreenMode = false;
        setBackgroundDimming(shouldDim);

        // Configure voxel layout

        int voxelX = (mViewSize.containerWidth - mViewSize.dialogWidth) / 2 + mViewSize.containerLeft;
        int voxelY = (mViewSize.containerHeight - mViewSize.dialogHeight) / 2 + mViewSize.containerTop;

        // On first showing, the surface starts above the top edge so the animation slides it down;
        // the unanimated path then just jumps it to the final spot.
        if (mVoxelView.getVisibility() != View.VISIBLE) {
            // Place the view above the top edge so it slides in
            mVoxelView.setVisibility(View.VISIBLE);
            mVoxelView.setY(0 - mViewSize.dialogHeight - mViewSize.containerTop);
            mVoxelView.setX(voxelX);
        }

        if (animate) {
            try {
                ViewPropertyAnimator vpa = mVoxelView.animate();

                vpa.setInterpolator(UIHelper.getInterpolator());
                vpa.x(voxelX)
                        .y(voxelY)
                        .setDuration(ANIMATION_DURATION)
                        .setListener(new SimpleAnimatorListener() {
                            @Override
                            public void onAnimationEnd(Animator animator) {
                                if (mOverlayView != null) {
                                    mOverlayView.onOverlayPresented();
                                }
                            }
                        });

                // Slides the bar to the right edge and hides it at the end; windowHeight is used
                // when rotated because the bar sits in the container, whose width and height are
                // swapped then.
                if (mBottomBar.getVisibility() == View.VISIBLE) {

                    vpa = mBottomBar.animate();
                    vpa.setInterpolator(UIHelper.getInterpolator());
                    vpa.x(isRotated() ? mViewSize.windowHeight : mViewSize.windowWidth)
                            .setDuration(ANIMATION_DURATION)
                            .setListener(new SimpleAnimatorListener() {
                                @Override
                                public void onAnimationEnd(Animator animator) {
                                    // Hide the bottom bar
                                    mBottomBar.setVisibility(View.INVISIBLE);
                                }
                            });
                }
            } catch (Exception ex) {
                Log.w(TAG, "error during animation", ex);
            }
        } else {
            mVoxelView.setVisibility(View.VISIBLE);
            mVoxelView.setX(voxelX);
            mVoxelView.setY(voxelY);

            // Without a close position the bar is already invisible from adjustViewSizes.
            if (mClosePosition != null) {
                mBottomBar.setVisibility(View.INVISIBLE);
            }

            if (mOverlayView != null) {
                mOverlayView.onOverlayPresented();
            }
        }
    }

    /**
     * Set the view to its fullscreen configuration, positioning the VoxelAppView according to the
     * UI rotation and showing the bottom bar when a close position is set.
     */
    public void setFullScreenMode(final boolean animate) {
        // Deferred exactly like setInterstitialMode when first layout has not happened yet.
        synchronized (this) {
            if (mFirstLayoutListener != null) {
                mFirstLayoutRunnable = new Runnable() {
                    @Override
                    public void run() {
                        setFullScreenMode(animate);
                    }
                };
                return;
            }
        }

        // Only setInterstitialMode clears the flag, so a second full-screen request does nothing.
        if (isFullScreenMode()) {
            return;
        }
        mIsFullScreenMode = true;

        setBackgroundDimming(true);

        // Starting values are kept when mUIRotation is not one of the four handled angles.
        float voxelX = mVoxelView.getX();
        float voxelY = mVoxelView.getY();

        // With the bar at the bottom, the surface leaves room for it, so the margin grows by the
        // control height.
        int bottomMargin = mViewSize.topMargin;
        if (mClosePosition != null && !mClosePosition.isTop()) {
            bottomMargin += mViewSize.controlHeight;
        }

        // E.g. rotation 0, container 1080x1920, surface 980x1500, bottomMargin 200 give x = 50 and
        // y = 1920 - 1500 - 200 = 220, so the surface sits above the bar; at 90 and 270 the same
        // margin is applied from the left or right side instead.
        switch (mUIRotation) {
            case 0:
            case 180:
                voxelX = (mViewSize.containerWidth - mViewSize.dialogWidth) / 2;
                voxelY = mViewSize.containerHeight - mViewSize.dialogHeight - bottomMargin;
                break;
            case 90:
                voxelX = bottomMargin;
                voxelY = (mViewSize.containerHeight - mViewSize.dialogHeight) / 2;
                break;
            case 270:
                voxelX = mViewSize.containerWidth - bottomMargin - mViewSize.dialogWidth;
                voxelY = (mViewSize.containerHeight - mViewSize.dialogHeight) / 2;
                break;
        }

        // Converts container-relative values into this view's coordinates, since the surface is
        // not a child of the container.
        voxelX += mViewSize.containerLeft;
        voxelY += mViewSize.containerTop;

        // Only y is reset here, so a first appearance slides down from above at its current x.
        if (mVoxelView.getVisibility() != View.VISIBLE) {
            // Place the view above the top edge so it slides in
            mVoxelView.setVisibility(View.VISIBLE);
            mVoxelView.setY(0 - mViewSize.dialogHeight - mViewSize.containerTop);
        }

        if (mClosePosition != null) {
            mBottomBar.setVisibility(View.VISIBLE);
        }

        if (animate) {
            try {
                ViewPropertyAnimator vpa = mVoxelView.animate();

                vpa.setInterpolator(UIHelper.getInterpolator());
                vpa.x(voxelX).y(voxelY).setDuration(ANIMATION_DURATION).setListener(new SimpleAnimatorListener() {
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        if (mOverlayView != null) {
                            mOverlayView.onOverlayPresented();
                        }
                    }
                });

                // setX puts the bar off the right edge by changing its translation, and animating
                // translationX back to 0 brings it to its laid-out position.
                if (mClosePosition != null) {
                    mBottomBar.setX(isRotated() ? mViewSize.windowHeight : mViewSize.windowWidth);

                    vpa = mBottomBar.animate();
                    vpa.setInterpolator(UIHelper.getInterpolator());
                    vpa.translationX(0).setDuration(ANIMATION_DURATION).setListener(null);
                }
            } catch (Exception ex) {
                Log.w(TAG, "error during animation", ex);
            }
        } else {
            mVoxelView.setX(voxelX);
            mVoxelView.setY(voxelY);
            if (mClosePosition != null) {
                // Resets any translation left by an earlier slide-out so the bar sits in its
                // laid-out position.
                mBottomBar.setTranslationX(0);
            }

            if (mOverlayView != null) {
                mOverlayView.onOverlayPresented();
            }
        }
    }

    /**
     * Adjust the interactive surface to account for the orientation and aspect ratio of the
     * underlying content.
     *
     * @param isLandscape Whether or not the underlying content is landscape
     * @param aspect      The aspect ratio of the underlying application
     */
    public void setContentInfo(boolean isLandscape, double aspect) {
        // Aspect is compared with short over long side in computeViewSizes, so values of 1 or less
        // are the ones that fit the content inside the space.
        mAppLandscape = isLandscape;
        mContentAspect = aspect;

        computeViewSizes();
        adjustViewSizes();
    }

    /**
     * Adjust the internal layouts to properly employ the correct rotation state.
     *
     * @param uiRotation The rotation, in degrees
     */
    public void setUIRotation(int uiRotation) {
        // When rotated, the container takes the window's swapped dimensions and is rotated back by
        // the given angle so the content appears in its own orientation.
        mUIRotation = uiRotation;

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mContainer.getLayoutParams();

        if (isRotated()) {
            // Use the rotated dimensions of the window
            lp.width = mViewSize.containerHeight;
            lp.height = mViewSize.containerWidth;
        } else {
            lp.width = mViewSize.containerWidth;
            lp.height = mViewSize.containerHeight;
        }

        // Keep the container centered when it is larger than the window rect
        if (lp.width > mViewSize.windowWidth) {
            int d = (lp.width - mViewSize.windowWidth) / 2;
            lp.rightMargin = lp.leftMargin = 0 - d;
        } else {
            lp.rightMargin = lp.leftMargin = 0;
        }

        if (lp.height > mViewSize.windowHeight) {
            int d = (lp.height - mViewSize.windowHeight) / 2;
            lp.topMargin = lp.bottomMargin = 0 - d;
        } else {
            lp.bottomMargin = lp.topMargin = 0;
        }

        mContainer.setLayoutParams(lp);
        mContainer.setRotation(uiRotation);

        // Sizes are recomputed after the rotation is stored so dialog dimensions use the new
        // isRotated result.
        computeViewSizes();
        adjustViewSizes();
    }

    /**
     * Set the progress text
     */
    public void setProgress(float progress, String timeRemaining) {
        mProgressText.setText(timeRemaining);
    }

    /**
     * Set an overlay view for this interstitial
     */
    public synchronized void setOverlay(final OverlayView overlayView) {
        // Any existing overlay is removed first, so passing null only clears it; requires the
        // surface created in the constructor.
        if (mOverlayView != null) {
            mVoxelView.getContainer().removeView(mOverlayView);
            mOverlayView = null;
        }

        if (overlayView != null) {
            mOverlayView = overlayView;
            mVoxelView.getContainer().addView(mOverlayView);
        }
    }
    // ------------------------------------------------------------------------------------------ //

    /**
     * Configures the windows attributes and metrics
     */
    protected void configureWindow() {
        // Size the window to the visible display frame, leaving out the status bar
        // on phones whose parent is not full-screen
        Rect r = new Rect();
        // The visible display frame is the part of the screen not covered by system decorations;
        // it is read before the window attributes are changed.
        mWindow.getDecorView().getWindowVisibleDisplayFrame(r);

        mWindow.setWindowAnimations(android.R.style.Animation);

        // A fully transparent window background lets setBackgroundDimming control what shows
        // behind the surface.
        mWindow.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));

        Display display = mWindow.getWindowManager().getDefaultDisplay();
        mMetrics = new DisplayMetrics();
        display.getMetrics(mMetrics);

        mIsTablet = DeviceInfo.getCurrentDevice(getContext()).getFormFactor() == DeviceInfo.FormFactor.TABLET;

        mViewSize.windowWidth = r.width();
        mViewSize.windowHeight = r.height();
        // Phones whose parent is not full-screen lose the status bar height; tablets keep the full
        // frame.
        if (!mIsParentFullScreen && !mIsTablet) {
            mViewSize.windowHeight -= getStatusBarHeight();
        }
        // Orientation follows the adjusted size, so the status bar deduction can affect it only on
        // nearly square frames.
        mDeviceLandscape = (mViewSize.windowWidth > mViewSize.windowHeight);

        // Copying the current attributes keeps every other window setting and changes only width
        // and height.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(mWindow.getAttributes());

        lp.width = mViewSize.windowWidth;
        lp.height = mViewSize.windowHeight;
        mWindow.setAttributes(lp);

        mWindow.setGravity(Gravity.CENTER);

        // FrameLayout params, for a FrameLayout parent in the window content.
        FrameLayout.LayoutParams vlp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        setLayoutParams(vlp);
        // Unclipped so the bar can be drawn while it slides beyond this view's bounds.
        setClipChildren(false);
    }

    /**
     * Every size here is in pixels via dpToPixels; tablet values override the phone defaults, and
     * a null close position then zeroes the control sizes.
     */
    protected void computeViewSizes() {
        if (mAppLandscape) {
            mViewSize.controlMargin = dpToPixels(10);
        } else {
            mViewSize.controlMargin = dpToPixels(15);
        }

        mViewSize.buttonHeight = dpToPixels(UIHelper.getButtonHeight(mIsTablet));

        mViewSize.buttonMinWidth = dpToPixels(180);
        mViewSize.finishIconSize = dpToPixels(11);

        mViewSize.topMargin = dpToPixels(12);

        int edgeMargin = dpToPixels(25);

        if (mIsTablet) {
            mViewSize.finishIconSize = dpToPixels(14);
            mViewSize.controlMargin = dpToPixels(20);
            mViewSize.buttonMinWidth = dpToPixels(200);

            // Tablets use the status bar height as the gap above and below the surface.
            mViewSize.topMargin = getStatusBarHeight();
        }

        if (mClosePosition == null) {
            mViewSize.buttonHeight = 0;
            mViewSize.controlMargin = 0;
        }

        // Total horizontal margin, 25 dp on each side of the surface.
        int lrControlWidth = edgeMargin * 2;

        mViewSize.controlHeight = mViewSize.controlMargin + mViewSize.buttonHeight;

        mViewSize.containerWidth = mViewSize.windowWidth;
        mViewSize.containerHeight = mViewSize.windowHeight;

        // Tablets cap the container at 1000 dp by 625 dp, swapped in portrait; at density 2 a
        // 1600x2560 window gets a 1250x2000 container.
        if (mIsTablet) {
            int defaultWidth = dpToPixels(1000);
            int defaultHeight = defaultWidth * 10 / 16;

            if (mViewSize.containerWidth < mViewSize.containerHeight) {
                // Swap the size
                int temp = defaultHeight;
                defaultHeight = defaultWidth;
                defaultWidth = temp;
            }

            if (mViewSize.containerWidth > defaultWidth) {
                mViewSize.containerWidth = defaultWidth;
            }
            if (mViewSize.containerHeight > defaultHeight) {
                mViewSize.containerHeight = defaultHeight;
            }
        }

        // Offsets that center the container in the window; both are 0 on phones, where the
        // container equals the window.
        mViewSize.containerLeft = (mViewSize.windowWidth - mViewSize.containerWidth) / 2;
        mViewSize.containerTop = (mViewSize.windowHeight - mViewSize.containerHeight) / 2;

        // When rotated the controls lie along the container's width, so the control height and
        // margins come off the width instead of the height.
        if (isRotated()) {
            mViewSize.dialogWidth = mViewSize.containerWidth - mViewSize.controlHeight - mViewSize.topMargin * 2;
            mViewSize.dialogHeight = mViewSize.containerHeight - lrControlWidth;
        } else {
            mViewSize.dialogWidth = mViewSize.containerWidth - lrControlWidth;
            mViewSize.dialogHeight = mViewSize.containerHeight - mViewSize.controlHeight - mViewSize.topMargin * 2;
        }

        // Fits the content's aspect inside the available space, e.g. space 980x1500 has ratio
        // 0.653; aspect 0.5625 is smaller, so the width becomes 1500 * 0.5625 = 843 and the
        // surface is 843x1500 on a portrait device.
        if (mContentAspect > 0) {
            // Make the view custom size based on the suggested width and height
            int viewWidth = Math.min(mViewSize.dialogWidth, mViewSize.dialogHeight);
            int viewHeight = Math.max(mViewSize.dialogWidth, mViewSize.dialogHeight);

            double viewRatio = (viewWidth * 1.0) / viewHeight;

            if (mContentAspect < viewRatio) {
                viewWidth = (int) (viewHeight * mContentAspect);
            } else {
                viewHeight = (int) (viewWidth / mContentAspect);
            }

            // The long side goes along the device's long axis.
            if (mDeviceLandscape) {
                mViewSize.dialogWidth = viewHeight;
                mViewSize.dialogHeight = viewWidth;
            } else {
                mViewSize.dialogWidth = viewWidth;
                mViewSize.dialogHeight = viewHeight;
            }

            // Splits leftover space evenly above and below the surface plus controls, e.g.
            // container height 1920, control height 200 and dialog height 1500 give a margin of
            // 110.
            if (isRotated()) {
                mViewSize.topMargin = (mViewSize.containerWidth - mViewSize.controlHeight - mViewSize.dialogWidth) / 2;
            } else {
                mViewSize.topMargin = (mViewSize.containerHeight - mViewSize.controlHeight - mViewSize.dialogHeight) / 2;
            }
        }
    }

    /**
     * Needs the subviews, so it runs only after createSubviews has built them; the bar width
     * matches the surface side that lies along the container's width.
     */
    protected void adjustViewSizes() {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mVoxelView.getLayoutParams();
        lp.width = mViewSize.dialogWidth;
        lp.height = mViewSize.dialogHeight;
        mVoxelView.setLayoutParams(lp);

        if (mClosePosition == null) {
            mBottomBar.setVisibility(View.INVISIBLE);
        } else {
            // The close button is square, one button height per side.
            FrameLayout.LayoutParams tlp = new FrameLayout.LayoutParams(mViewSize.buttonHeight, mViewSize.buttonHeight);
            mButtonFinish.setLayoutParams(tlp);

            int controlWidth = isRotated() ? mViewSize.dialogHeight : mViewSize.dialogWidth;
            RelativeLayout.LayoutParams vlp = new RelativeLayout.LayoutParams(controlWidth, mViewSize.buttonHeight);

            // The bar is pinned to the container's top or bottom edge, inset by the same margin
            // used around the surface.
            if (mClosePosition.isTop()) {
                vlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                vlp.topMargin = mViewSize.topMargin;
            } else {
                vlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                vlp.bottomMargin = mViewSize.topMargin;
            }
            vlp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);

            mBottomBar.setLayoutParams(vlp);

            RelativeLayout.LayoutParams finishGroupParams = new RelativeLayout.LayoutParams(mViewSize.buttonHeight, mViewSize.buttonHeight);
            RelativeLayout.LayoutParams progressTextParams = new RelativeLayout.LayoutParams(mViewSize.buttonHeight, mViewSize.buttonHeight);

            // Make the text go to either direction to avoid overlapping
            if (mClosePosition.isLeft()) {
                progressTextParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                finishGroupParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            } else {
                progressTextParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                finishGroupParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }

            mProgressText.setLayoutParams(progressTextParams);
            mButtonFinishGroup.setLayoutParams(finishGroupParams);
        }
    }

    /**
     * The surface starts invisible and is shown by the mode setters; it is added before the
     * container, so the container and its bar draw on top of it.
     */
    protected void createSubviews() {
        // Create the interactive voxel surface, and add it to this view
        mVoxelView = new VoxelAppView(getContext());

        RelativeLayout.LayoutParams vlp = new RelativeLayout.LayoutParams(mViewSize.dialogWidth, mViewSize.dialogHeight);
        vlp.addRule(RelativeLayout.CENTER_IN_PARENT);
        mVoxelView.setLayoutParams(vlp);
        mVoxelView.setKeepScreenOn(true);

        mVoxelView.setClipChildren(true);
        mVoxelView.setVisibility(View.INVISIBLE);

        addView(mVoxelView);

        mContainer = new RelativeLayout(getContext());

        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(mViewSize.containerWidth, mViewSize.containerHeight);
        rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
        mContainer.setLayoutParams(rlp);
        mContainer.setClipChildren(false);
        addView(mContainer);

        // Create the Bottom Bar
        mBottomBar = new RelativeLayout(getContext());
        mBottomBar.setGravity(Gravity.CENTER_VERTICAL);
        // Hidden until a full-screen request with a close position shows it.
        mBottomBar.setVisibility(View.INVISIBLE);
        mContainer.addView(mBottomBar);

        mProgressText = UIHelper.createButton(getContext());
        mBottomBar.addView(mProgressText);

        mButtonDownload = UIHelper.createButton(getContext());

        // The download button height does not depend on the close position, unlike the computed
        // buttonHeight.
        RelativeLayout.LayoutParams bll = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, dpToPixels(UIHelper.getButtonHeight(mIsTablet)));
        bll.addRule(RelativeLayout.CENTER_HORIZONTAL);
        mButtonDownload.setLayoutParams(bll);
        mButtonDownload.setMinimumWidth(mViewSize.buttonMinWidth);
        mButtonDownload.setText("Download");
        mBottomBar.addView(mButtonDownload);

        mButtonFinishGroup = new FrameLayout(getContext());
        mBottomBar.addView(mButtonFinishGroup);

        mButtonFinish = UIHelper.createButton(getContext(), UIHelper.CLOSE_COLOR);
        mButtonFinish.setPadding(0, 0, 0, 0);
        mButtonFinishGroup.addView(mButtonFinish);

        mFinishIcon = new ImageView(getContext());
        FrameLayout.LayoutParams ivlp = new FrameLayout.LayoutParams(mViewSize.finishIconSize, mViewSize.finishIconSize);
        ivlp.gravity = Gravity.CENTER;
        mFinishIcon.setLayoutParams(ivlp);
        mFinishIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mButtonFinishGroup.addView(mFinishIcon);

        // The close icon loads asynchronously from a local file; if the fetch fails the icon stays
        // empty.
        VoxelSDK.getAssetManager().fetchStaticAsset(StaticAsset.SESSION_CLOSE_BUTTON,
                new AssetManager.SimpleFetchListener() {
                    @Override
                    public void onFetchComplete(boolean success, AssetManager.FetchItem item) {
                        if (success) {
                            BitmapDrawable closeIconBitmap = new BitmapDrawable(getContext().getResources(), item.getPath().getAbsolutePath());
                            mFinishIcon.setImageDrawable(closeIconBitmap);
                        }
                    }
                }
        );

        // Applied once all views exist, since it sets params on the bar, button and text.
        adjustViewSizes();
    }

    /**
     * True when content and device orientation differ, which swaps container dimensions and the
     * axis used for controls.
     */
    protected boolean isRotated() {
        return mDeviceLandscape != mAppLandscape;
    }

    /**
     * Rounds to the nearest pixel, e.g. density 2.625 and 12 dp give 31.5 + 0.5 = 32.
     */
    protected int dpToPixels(float dp) {
        return (int) ((mMetrics.density * dp) + 0.5f);
    }

    protected void setBackgroundDimming(boolean enabled) {
        // B2 alpha is about 70 percent opaque black; the other color is fully transparent.
        setBackgroundColor(Color.parseColor(enabled ? "#B2000000" : "#00000000"));
    }

    public int getStatusBarHeight() {
        int result = 0;
        // Reads the platform's status bar dimension by name; if it is not found the fallback is 25
        // raw pixels, not scaled by density.
        int resourceId = getResources().getIdentifier("status_bar_height",
                "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        } else {
            result = 25;
        }
        return result;
    }
}
