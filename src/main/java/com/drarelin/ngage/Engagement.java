/*
 * Draws a full-screen reward screen in which apps form columns and their actions form rows, with a
 * reward button at the end of each row, a reset countdown, a help icon, a bobbing arrow hint and a
 * modal text dialog, and it turns taps into launches, link opens, reward claims and mail. On the
 * first onSizeChanged it derives scale factors from a 960x640 reference, builds and positions
 * every sprite in initViews, loads bitmaps in bindViews, and builds the main touch slot table with
 * setDialogState(stateIdle). onTouchEvent only stores coordinates in touchState. Each onDraw
 * renders the frame and then calls handleTouch, which hit-tests the stored point against
 * touchState.slots, acts according to dialogState and dialogMode, clears the touch and invalidates
 * again. selectedTier and selectedSlot carry the tapped play button into the dialog's Launch
 * action, and wrappedLines carries dialog text from wrapText to onDraw.
 */
package com.drarelin.ngage;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

/**
 * nGage screen that will contain all the views
 */
public class Engagement extends View {

    /**
     * dialogState values: stateIdle is the main grid taking taps, stateBusy has a dialog on top
     * with its own slot table, and stateDone closes the activity on a later frame.
     */
    final int stateIdle = 0;
    final int stateBusy = 1;
    final int stateDone = 2;
    /**
     * Action codes passed as the last argument of data.launchTapTask; launchOrOpenApp's return
     * values 1 and 0 match actionLaunch and actionNone.
     */
    final int actionNone = 0;
    final int actionLaunch = 1;
    final int actionClaim = 2;
    final int actionMail = 3;

    boolean active = true;
    ProgressDialog loadingDialog;
    String logTag = "nGage";
    // Context
    nGage game;

    // View dimensions
    int screenWidth, screenHeight, headerHeight, columnSpacing, rowSpacing, rowHeight, iconGap;

    // Scaling
    private float scaleX, scaleY;

    // Views
    Sprite backdrop;
    Sprite tierLine;
    Sprite lockedTierLine;
    Sprite claimButton;
    Sprite greenButton;
    /**
     * One icon per app column, sized from data.appCount, with column 0 the host app.
     */
    Sprite[] appIcons;
    Sprite secondaryClose;
    /**
     * Flattened app-major grid: the button for app i and action j sits at i * actionsPerApp + j.
     */
    Sprite[] playButtons;
    /**
     * One per action row, placed in the column after the last app; only their positions and
     * animations are used, as onDraw paints claimButton or greenButton over them.
     */
    Sprite[] rewardButtons;
    Sprite plusBadge;
    Sprite equalsBadge;
    /**
     * Blank sprite whose bitmap comes from rewards[0]'s icon URL; it is drawn under the amount of
     * every unclaimed reward row, with the y given at draw time.
     */
    Sprite resultSlot;
    Sprite completedBadge;
    Sprite helpIcon;
    Sprite helpIconSmall;
    /**
     * Its AdSlot is the RESET_VIEW target; initViews moves it offscreen unless testingFlag is
     * nonzero.
     */
    Sprite resetButton;

    Sprite dialogBox;
    Sprite closeButton;
    Sprite launchButton;
    /**
     * 0 shows an action description with a Launch button; 2 shows plain info with a send-mail hot
     * spot; setDialogState groups 1 with 0.
     */
    int dialogMode;

    /**
     * App column and action row of the last tapped play button, read again when the dialog's
     * Launch button is tapped.
     */
    int selectedTier;
    int selectedSlot;
    /**
     * Read at construction from the context's display metrics and used only by dpToPx.
     */
    final float density = getContext().getResources().getDisplayMetrics().density;

    // Data
    EngageApiClient data;

    // Animation

    Animator renderer;
    /**
     * Fill for the rounded header band, coloured with data.navBarColorHex.
     */
    Paint panelPaint = new Paint();

    // Frame timing
    int elapsedMs;
    /**
     * Wall-clock time of the previous frame; frameDelta is the gap in ms and elapsedMs their sum
     * since setup, which the countdown subtracts.
     */
    long lastFrameTime;
    int frameDelta;

    // Layout
    RectF rewardRect;
    RectF resetRect;
    /**
     * Action row of the highlighted band, or -1 for none; set by highlightSlot and cleared by
     * refreshArrow.
     */
    int highlightIndex;
    int dialogState;

    // Paint
    Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
    /**
     * Replaced by labelPaint in testing mode, so the countdown is then drawn black instead of red.
     */
    Paint timerPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
    Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
    Paint subLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
    Paint buttonTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
    Paint dialogTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
    /**
     * Alpha 63 dims the reset area and reward column; overlayPaint's alpha 127 dims the whole
     * screen behind a dialog.
     */
    Paint dimPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
    Paint overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
    Paint highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
    Paint badgeFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
    /**
     * Carries a LightingColorFilter of the reward button colour, applied to claimButton for
     * rewards that are not yet claimable.
     */
    Paint tintPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
    Paint helpTintPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
    Paint rightLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);

    // Text Layout
    ArrayList wrappedLines = new ArrayList();

    // Progress badge on play buttons
    RectF badgeRect;

    /**
     * Draws the dialog's Launch button with the reward colour tint set in initViews.
     */
    Animator dialogOverlay;
    // Dialog
    RectF dialogRect;
    RectF panelRect;
    int dialogTop;
    /**
     * Grouping pattern with no decimals, so 12345 becomes "12,345" where the locale groups with
     * commas.
     */
    NumberFormat numberFormat = new DecimalFormat("###,###,###");

    // State to help determine dialog touches
    SlotController touchState;

    // Redraw
    boolean redrawOnTouch = true;

    /**
     * Ensures initViews, bindViews and the first slot table are built only on the first
     * onSizeChanged.
     */
    boolean initialized = false;
    // Arrow

    Sprite arrowHint;
    /**
     * Arrow displacement in pixels, applied right and up; arrowReturning is true while it grows
     * toward its limit.
     */
    int arrowOffset;
    boolean arrowReturning;
    boolean arrowVisible;
    /**
     * Used only to centre short dialog text vertically; longer text is drawn from the top with no
     * clipping.
     */
    final int maxVisibleLines = 8;
    /**
     * Starting below zero keeps the arrow hidden for its first 4000 ms; frames add frameDelta
     * until it passes zero.
     */
    int arrowTimer = -4000;
    /**
     * Left and right are fixed in initViews; onDraw sets top and bottom to the highlighted row
     * each frame.
     */
    RectF highlightRect;


    /**
     * Takes the model and game singleton at construction; no layout happens until onSizeChanged
     * supplies a size.
     */
    public Engagement(nGageActivity activity) {
        super(activity);
        game = nGage.getInstance();
        data = game.api;
        touchState = new SlotController(game);
    }


    /**
     * Looks up a drawable by name in the current activity's package; Resources.getIdentifier
     * returns 0 when the name is missing.
     */
    private int getDrawableId(String res) {
        return getResources().getIdentifier(res, "drawable", game.currentActivity.getPackageName());
    }


    /**
     * Launches the app with the given package if it is installed. Otherwise opens
     * the link, or the app's page in the given store when there is no link.
     *
     * @param store       - The app's associated store, used only when there is no link.
     * @param packageName - The app's package name, or null if there isn't one.
     * @param link        - The link to open instead of a store page; may be empty.
     * @return 1 = Launched, 0 = Linked
     */
    private int launchOrOpenApp(String store, String packageName, String link) {
        Intent intent;
        // Fallback order: launch the installed app, else open the link, else open a store page
        // built from the package name.
        PackageManager pm = game.currentActivity.getPackageManager();
        try {
            // With no package the method can only open a link and always returns 0.
            if (packageName == null) // Can't open the app then
            {
                // link must be non-null here; a null link throws, and the catch below turns that
                // into a return of 0.
                if (!link.equals(""))
                    game.openLink(link);
            } else {
                // getLaunchIntentForPackage returns null when the package is not installed or has
                // no launchable activity.
                intent = pm.getLaunchIntentForPackage(packageName);
                if (intent != null) {
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);

                    game.currentActivity.startActivity(intent);
                    // Only a real launch returns 1; every link or store path falls through to 0.
                    return 1;
                } else if (!link.equals("")) {
                    game.openLink(link);
                } else {
                    // The string "amazon" picks the Amazon app-store URI scheme; any other store
                    // value uses the market scheme.
                    if (store.equals("amazon"))
                        game.openLink("amzn://apps/android?p=" + packageName);
                    else
                        game.openLink("market://details?id=" + packageName);
                }
            }
        } catch (Exception e) {
            // Failures are only printed, so a failed launch reads the same as a link open to the
            // caller.
            e.printStackTrace();
        }
        return 0;
    }


    /**
     * row goes into highlightIndex for the highlight band, while index picks the play button the
     * arrow's bottom edge is placed over, at its centre.
     */
    private void highlightSlot(int row, int index) {
        highlightIndex = row;
        arrowHint.setPixelPosition(playButtons[index].centerX(), playButtons[index].centerY() - arrowHint.size.y);
        // The arrow shows only when data.showArrow is 1; the band depends separately on
        // data.showHighlight in onDraw.
        if (data.showArrow == 1)
            arrowVisible = true;
    }

    /**
     * A LightingColorFilter multiplies each RGB channel by the colour's channel over 255 and adds
     * 1 to blue only, so white art takes on the given colour.
     */
    private static void setTint(Paint tintPaint, int color) {
        tintPaint.setColorFilter(new LightingColorFilter(color, 1));
    }

    /**
     * Truncates toward zero; on a 1920-wide view scaleX is 2.0 and scaleWidth(20) gives 40.
     */
    private int scaleWidth(int pixelValue) {
        return (int) (pixelValue * scaleX);
    }

    /**
     * Uses getTextBounds, the tight bounds of the drawn glyphs, not the advance width the text
     * takes on the line.
     */
    private static int measureTextWidth(Paint pixelPaint, String text) {
        Rect textRegion = new Rect();
        pixelPaint.getTextBounds(text, 0, text.length(), textRegion);
        return textRegion.width();
    }


    /**
     * Must run after initViews, since every sprite it loads is created there.
     */
    private void bindViews() {
        // Walks data.apps.length entries into appIcons, which holds data.appCount, so apps must
        // not be longer than appCount.
        for (int i = 0; i < data.apps.length; i++) {
            // The WeakReference keeps the loader from holding the sprite alive; the sprite's own
            // resId is passed along.
            ImageLoader.loadImage(data.apps[i].iconUrl, new WeakReference<Sprite>(appIcons[i]), appIcons[i].resId, false);
        }

        backdrop.loadBitmap();
        tierLine.loadBitmap();

        claimButton.loadBitmap();
        greenButton.loadBitmap();
        secondaryClose.loadBitmap();

        for (int i = 0; i < data.appCount; i++) {
            for (int j = 0; j < data.actionsPerApp; j++) {
                // App 1, action 2 with three actions per app gives index 5.
                int index = i * data.actionsPerApp + j;
                // The stock play bitmap loads first; the action's remote icon is then requested
                // for the same sprite.
                playButtons[index].loadBitmap();

                ImageLoader.loadImage(data.apps[i].actions[j].iconUrl, new WeakReference<Sprite>(playButtons[index]), playButtons[index].resId, false);

            }
        }

        plusBadge.loadBitmap();
        equalsBadge.loadBitmap();

        // Only rewards[0]'s icon is fetched, and onDraw uses that one image in every reward row.
        if (data.rewards[0].hasIcon == 1)
            ImageLoader.loadImage(data.rewards[0].iconUrl, new WeakReference<Sprite>(resultSlot), 0, false);
        completedBadge.loadBitmap();

        // The dialog close button shares the main close button's bitmap instead of loading its
        // own.
        closeButton.bitmap = secondaryClose.bitmap;

        helpIcon.loadBitmap();
        helpIconSmall.loadBitmap();
        lockedTierLine.loadBitmap();
        
        arrowHint.loadBitmap();
    }


    /**
     * Truncates toward zero; on a 1280-high view scaleY is 2.0 and scaleHeight(74) gives 148.
     */
    private int scaleHeight(int pixelValue) {
        return (int) (pixelValue * scaleY);
    }

    /**
     * scaleX and scaleY must be set first; positions chain from the backdrop to dialogTop, the
     * icons, the tier line and from there to the buttons and badges, so this order matters.
     */
    private void initViews() {
        renderer = new Animator(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        renderer.start((byte) 5, 0);
        dialogOverlay = new Animator();
        int diff;
        // Scaled header height, used to place the reset area and help icon.
        headerHeight = scaleHeight(74);

        // Setup title paint
        titlePaint.setColor(Color.WHITE);
        titlePaint.setStrokeWidth(2);
        titlePaint.setTextAlign(Paint.Align.CENTER);
        titlePaint.setTextSize(dpToPx(19));
        titlePaint.setFlags(Paint.FAKE_BOLD_TEXT_FLAG);
        titlePaint.setAntiAlias(true);

        // Setup time remaining paint
        timerPaint.setColor(Color.RED);
        timerPaint.setTextAlign(Paint.Align.CENTER);
        timerPaint.setTextSize(dpToPx(15));
        timerPaint.setFlags(Paint.FAKE_BOLD_TEXT_FLAG);
        timerPaint.setAntiAlias(true);

        // Setup header paint
        labelPaint.setColor(Color.BLACK);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setTextSize(dpToPx(13));
        labelPaint.setFlags(Paint.FAKE_BOLD_TEXT_FLAG);
        labelPaint.setAntiAlias(true);


        subLabelPaint.setColor(0xFF5E656B);
        subLabelPaint.setTextAlign(Paint.Align.CENTER);
        subLabelPaint.setTextSize(dpToPx(13));
        subLabelPaint.setFlags(Paint.FAKE_BOLD_TEXT_FLAG);
        subLabelPaint.setAntiAlias(true);

        // Setup dialog text paint
        dialogTextPaint.setColor(Color.BLACK);
        dialogTextPaint.setTextAlign(Paint.Align.CENTER);
        dialogTextPaint.setTextSize(dpToPx(17));
        dialogTextPaint.setFlags(Paint.FAKE_BOLD_TEXT_FLAG);
        dialogTextPaint.setAntiAlias(true);

        // Setup button text paint
        buttonTextPaint.setColor(Color.WHITE);
        buttonTextPaint.setTextAlign(Paint.Align.CENTER);
        buttonTextPaint.setTextSize(dpToPx(17));
        buttonTextPaint.setFlags(Paint.FAKE_BOLD_TEXT_FLAG);
        buttonTextPaint.setAntiAlias(true);

        // Setup badge fill paint
        badgeFillPaint.setColor(Color.WHITE);
        badgeFillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        badgeFillPaint.setAntiAlias(true);

        dimPaint.setAlpha(63);
        overlayPaint.setAlpha(127);

        highlightPaint.setColor(0x668C7853);
        highlightPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        highlightPaint.setAntiAlias(true);

        // Header band colour comes from the model, so data must be loaded before setup.
        panelPaint.setColor(data.navBarColorHex);
        panelPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        panelPaint.setAntiAlias(true);


        rightLabelPaint.setColor(Color.BLACK);
        rightLabelPaint.setTextAlign(Paint.Align.RIGHT);
        rightLabelPaint.setTextSize(dpToPx(13));
        rightLabelPaint.setFlags(Paint.FAKE_BOLD_TEXT_FLAG);
        rightLabelPaint.setAntiAlias(true);


        // Both the dialog Launch button and non-claimable claim buttons take the reward button
        // colour.
        setTint(dialogOverlay.paint, data.rewardBtnColorHex);
        setTint(tintPaint, data.rewardBtnColorHex);


        // Main Dialog
        rowHeight = scaleHeight(58);

        backdrop = new Sprite(getDrawableId("aa_dialog_landscape_iphone"), scaleX, scaleY);
        // Centres the backdrop, then moves it down half a band; a 640 view, 500 backdrop and 58
        // band give y = 99 and dialogTop = 41.
        backdrop.setPixelPosition((screenWidth - backdrop.size.x) / 2, (screenHeight - backdrop.size.y + rowHeight) / 2);
        dialogTop = backdrop.position.y - rowHeight;


        // Same art as the backdrop at 70 percent width and 60 percent height, centred on screen.
        dialogBox = new Sprite(getDrawableId("aa_dialog_landscape_iphone"), scaleX * 0.7f, scaleY * 0.6f, (byte) 0);
        dialogBox.setPixelPosition((screenWidth - dialogBox.size.x) / 2, (screenHeight - dialogBox.size.y) / 2);

        dialogRect = new RectF(dialogBox.position.x, dialogBox.position.y, dialogBox.right(), dialogBox.bottom());

        closeButton = new Sprite(getDrawableId("aa_pd_close_button"), scaleX, scaleY);
        // Straddles the dialog's top-right corner: half its width sticks out right, a third of its
        // height above.
        closeButton.setPixelPosition(dialogBox.right() - closeButton.size.x / 2, dialogBox.position.y - closeButton.size.y / 3);

        // Width scales with scaleY like the other buttons, so buttons keep their aspect on wide
        // screens.
        launchButton = new Sprite(getDrawableId("aa_buttons_red"), scaleY * 1.1f, scaleY * 1f, (byte) 0);
        // Centred horizontally and lifted above the dialog bottom by the close button height plus
        // 50 scaled pixels.
        launchButton.setPixelPosition((dialogBox.centerX() - launchButton.size.x / 2), (dialogBox.bottom() - closeButton.size.y) - scaleHeight(50));

        rowSpacing = scaleHeight(130);
        // diff counts columns fewer than four; at scale 1, four apps give spacing 180, three give
        // 220, two give 300, one gives 180.
        diff = 4 - data.appCount;
        columnSpacing = scaleWidth(180) + (diff == 1 ? scaleWidth(40) * diff : (diff == 2 ? scaleWidth(60) * diff : 0));

        // Left inset of the first column grows by 40 per missing column, so three apps start 70 in
        // at scale 1.
        int xSpacingFirst = scaleWidth(30) + scaleWidth(40) * diff;

        // App icons
        appIcons = new Sprite[data.appCount];
        for (int i = 0; i < appIcons.length; i++) {
            appIcons[i] = new Sprite(getDrawableId("aa_generic_appicon"), scaleY * 1f, scaleY * 1f, (byte) 0);
            // All icons share one row, dialogTop plus 65 scaled, at xSpacingFirst plus one spacing
            // per column.
            appIcons[i].setPixelPosition(backdrop.position.x + xSpacingFirst + (columnSpacing * i),
                    dialogTop + scaleHeight(65));
        }

        // Centre of the first action row: below the icons, half a row gap, one label line and 17
        // scaled more.
        int tierY = appIcons[0].position.y + appIcons[0].size.y + rowSpacing / 2 + (int) labelPaint.getTextSize() + scaleHeight(17);

        int tierLineId = getDrawableId("aa_tier_line");
        tierLine = new Sprite(tierLineId, scaleX * .95f, scaleY);
        // Shortened 20 scaled pixels per missing column, then started at the first icon's centre
        // and centred on tierY.
        tierLine.setSize(tierLine.size.x - (scaleWidth(20) * diff), tierLine.size.y);
        tierLine.setPixelPosition(appIcons[0].centerX(), tierY - tierLine.size.y / 2);

        lockedTierLine = new Sprite(tierLineId, scaleX * .95f, scaleY);
        // One column shorter than the full line; onDraw draws it at explicit coordinates, so the
        // position set here is not the one used.
        lockedTierLine.setSize(tierLine.size.x - columnSpacing, tierLine.size.y);
        lockedTierLine.setPixelPosition(tierLine.right(), tierLine.bottom());

        // Reward buttons
        rewardButtons = new Sprite[data.actionsPerApp];
        for (int i = 0; i < rewardButtons.length; i++) {
            rewardButtons[i] = new Sprite(getDrawableId("aa_buttons_red"), scaleY * 1.1f, scaleY * 1f, (byte) 0);
            // Uses rewardButtons[0]'s size inside the loop, which is valid because element 0 is
            // created on the first pass.
            rewardButtons[i].setPixelPosition(backdrop.position.x + xSpacingFirst + (columnSpacing * appIcons.length), tierLine.centerY() - rewardButtons[0].size.y / 2 + (rowSpacing * i));
        }

        // Main close button
        secondaryClose = new Sprite(getDrawableId("aa_pd_close_button"), scaleY, scaleY);
        // Overlaps the backdrop's top-right corner by a third of its width, a quarter of its
        // height above the band.
        secondaryClose.setPixelPosition(backdrop.position.x + backdrop.size.x - (secondaryClose.size.x * 2 / 3), dialogTop - secondaryClose.size.y / 4);

        // Play icons
        playButtons = new Sprite[data.actionsPerApp * data.appCount];
        for (int i = 0; i < data.appCount; i++) {
            for (int j = 0; j < data.actionsPerApp; j++) {
                int index = i * data.actionsPerApp + j;
                playButtons[index] = new Sprite(getDrawableId("aa_i_play"), scaleY, scaleY, (byte) 0);
                // Each button is centred on a point of the tier line shifted one spacing per app
                // and one row gap per action.
                playButtons[index].setPixelPosition(tierLine.position.x - playButtons[0].size.x / 2 + columnSpacing * i,
                        tierLine.centerY() - playButtons[0].size.y / 2 + rowSpacing * j);

            }
        }

        plusBadge = new Sprite(getDrawableId("aa_dialog_plus_badge"), scaleY, scaleY);
        equalsBadge = new Sprite(getDrawableId("aa_dialog_equals_badge"), scaleY, scaleY);
        // Sits midway between the first two columns; onDraw shifts it per column and row, and
        // draws equalsBadge at the same computed spot.
        plusBadge.setPixelPosition(tierLine.position.x - (plusBadge.size.x / 2) + columnSpacing / 2,
                tierLine.centerY() - plusBadge.size.y / 2);

        resultSlot = new Sprite();
        resultSlot.setSize(scaleWidth(60), scaleHeight(60));
        // Only x is fixed here; onDraw passes the row's text y.
        resultSlot.setPixelPosition(rewardButtons[0].centerX() - resultSlot.size.x / 2, 0);
        completedBadge = new Sprite(getDrawableId("aa_completed"), scaleY, scaleY);

        resetButton = new Sprite(getDrawableId("aa_buttons_red"), scaleY * 1.1f, scaleY * 1f);
        resetRect = new RectF();
        // Outside testing mode the reset area sits below the header at the backdrop's right and
        // the reset button goes offscreen, so its slot lies off the view.
        if (data.testingFlag == 0) {
            int resetTop = headerHeight + scaleHeight(5);
            resetRect.set(backdrop.right() - scaleWidth(180), resetTop, backdrop.right() - scaleWidth(5), resetTop + scaleHeight(60));
            resetButton.setPixelPosition(screenWidth, screenHeight); // Offscreen
        } else {
            resetRect.set(backdrop.right() - scaleWidth(195), dialogTop, backdrop.right() - scaleWidth(45), dialogTop + scaleHeight(60));
            // In testing mode the reset button takes the reward column one row above the first
            // action row.
            resetButton.setPixelPosition(backdrop.position.x + xSpacingFirst + (columnSpacing * appIcons.length), tierLine.centerY() - resetButton.size.y / 2 - rowSpacing);
            timerPaint = labelPaint;

        }

        rewardRect = new RectF();
        // The first app's column, from the backdrop's left edge to the first plus badge's centre,
        // dimmed when showHighlight is 0.
        rewardRect.set(backdrop.position.x, headerHeight, plusBadge.centerX(), backdrop.bottom());

        // These two are only drawn at other sprites' positions, so none is set here.
        claimButton = new Sprite(getDrawableId("aa_buttons_red"), scaleY * 1.1f * 1.1f, scaleY * 1f, (byte) 0);
        greenButton = new Sprite(getDrawableId("aa_buttons_green"), scaleY * 1.1f * 1.1f, scaleY * 1f, (byte) 0);
        iconGap = scaleWidth(10);

        helpIcon = new Sprite(getDrawableId("aa_help_icon"), scaleY, scaleY, (byte) 0);
        // Left edge of the header, vertically centred in it and raised 7 scaled pixels.
        helpIcon.setPixelPosition(backdrop.position.x + scaleWidth(10), dialogTop + headerHeight / 2 - helpIcon.size.y / 2 - scaleHeight(7));

        helpIconSmall = new Sprite(getDrawableId("aa_help_icon"), scaleY, scaleY, (byte) 0);
        // Bottom-right corner of the dialog, where the send-mail hot spot is placed.
        helpIconSmall.setPixelPosition(dialogBox.right() - helpIconSmall.size.x - scaleWidth(5), dialogBox.bottom() - helpIconSmall.size.y - scaleHeight(3));
        // The colour has no alpha byte, which LightingColorFilter ignores, so the icon is tinted
        // light blue.
        setTint(helpTintPaint, 0x6699FF);
        arrowHint = new Sprite(getDrawableId("aa_arrow"), scaleY, scaleY);
        // Must follow the play button setup, because highlightSlot reads their centres.
        refreshArrow();

        // Final variables
        int left = appIcons[0].position.x - scaleWidth(50);
        // Reaches past the last plus position by an equals badge width plus 20 scaled, covering
        // the badge after the last app.
        int right = plusBadge.position.x + ((data.appCount - 1) * columnSpacing) + equalsBadge.size.x + scaleWidth(20);
        highlightRect = new RectF(left, 0, right, 0);
        // Ends 10 scaled pixels below the backdrop's top; onDraw paints the backdrop afterwards,
        // hiding that overlap and the band's lower corners.
        panelRect = new RectF(backdrop.position.x, dialogTop, backdrop.position.x + backdrop.size.x, dialogTop + rowHeight + scaleHeight(10));

        badgeRect = new RectF();

    }


    /**
     * Queries the display on every call, so it stays accurate across displays at the cost of a
     * lookup.
     */
    private int dpToPx(int dp) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        game.currentActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // Scale with the screen's diagonal size in inches
        return (int) (Math.sqrt(Math.pow(displayMetrics.widthPixels / displayMetrics.xdpi, 2) + Math.pow(displayMetrics.heightPixels / displayMetrics.ydpi, 2)) * (dp * density) / 5d + 0.5);
    }

    /**
     * Called once per frame from onDraw; it reads the press stored by onTouchEvent, acts on it,
     * then resets touchState so one press acts once.
     */
    private void handleTouch() {
        // Stays STATE_UNSET when nothing is hit, which matches no branch below.
        int index = touchState.STATE_UNSET;
        int action = actionLaunch;
        if (touchState.pressed)
            touchState.pressSeen = true;

        // Find the touched slot
        if (touchState.pressed && touchState.slots != null) {
            for (int i = 0; i < touchState.slots.length; i++) {
                if (touchState.slots[i] != null) {
                    AdSlot slot = touchState.slots[i];
                    // The hit test is inclusive at the slot's left and top edges and exclusive
                    // at its right and bottom. The first matching slot in array order wins.
                    if (touchState.touchX >= slot.x && touchState.touchY >= slot.y
                            && touchState.touchX < slot.x + slot.width
                            && touchState.touchY < slot.y + slot.height) {
                        index = i;
                        break;
                    }
                }
            }
        }

        // Main screen
        if (dialogState == stateIdle && !renderer.canvasSaved) {
            // Slot indices follow the layout built by setDialogState(stateIdle): fixed controls
            // first, then app icons from INSTALL_ICONS, reward buttons from firstRewardSlot, and
            // play buttons from firstPlaySlot.
            if (index == touchState.CLOSE_BUTTON) {
                setDialogState(stateDone);
            } else if (index == touchState.HELP_ICON) {// Help button
                dialogMode = 2;
                wrapText(dialogTextPaint, data.info);
                setDialogState(stateBusy);
            } else if ((index >= touchState.INSTALL_ICONS)
                    && index < touchState.INSTALL_ICONS + appIcons.length) { // App icons
                int app = index - touchState.INSTALL_ICONS;
                // App icons with no package name ignore taps.
                if (data.apps[app].packageName != null) {
                    appIcons[app].animation.start((byte) 2, 0);
                    // Column 0 is the host app, so its icon closes this screen instead of
                    // launching anything; the tap is still reported.
                    if (app == 0) {
                        closeActivity();
                    } else {
                        action = launchOrOpenApp(data.apps[app].store, data.apps[app].packageName, data.apps[app].link);
                    }
                    data.launchTapTask(data.apps[app].actions[0].advertiserAppId, data.apps[app].campaignId, data.apps[app].actions[0].achievementSetActionId, data.apps[app].actions[0].actionTypeId, data.apps[app].actions[0].actionId, action);
                }

            } else if (index >= touchState.firstPlaySlot && index < touchState.firstPlaySlot + playButtons.length) {
                // Slot 7 with three actions per app decodes to tier 2, slot 1.
                int slot = index - touchState.firstPlaySlot;
                selectedTier = slot / data.actionsPerApp;
                selectedSlot = slot % data.actionsPerApp;
                playButtons[slot].animation.start((byte) 2, 0);

                // The first action of a column never opens a dialog; later actions show their
                // description with a Launch button when showActionDialog is nonzero.
                if (selectedSlot != 0 && data.showActionDialog != 0) {
                    dialogMode = 0;
                    wrapText(dialogTextPaint, data.apps[selectedTier].actions[selectedSlot].description);
                    setDialogState(stateBusy);
                } else {
                    if (selectedTier == 0) // Main app
                        closeActivity();
                    else if (data.apps[selectedTier].link != null && !data.apps[selectedTier].link.equals(""))
                        action = launchOrOpenApp(data.apps[selectedTier].store, data.apps[selectedTier].packageName, data.apps[selectedTier].link);
                    else if (data.apps[selectedTier].packageName != null || data.apps[selectedTier].actions[selectedSlot].completed == 0)
                        action = launchOrOpenApp(data.apps[selectedTier].store, data.apps[selectedTier].packageName, data.apps[selectedTier].actions[selectedSlot].link);
                    // A tap is reported only for actions with an empty link, including those of
                    // the host column.
                    if (data.apps[selectedTier].actions[selectedSlot].link.equals(""))
                        data.launchTapTask(data.apps[selectedTier].actions[selectedSlot].advertiserAppId, data.apps[selectedTier].actions[selectedSlot].campaignId, data.apps[selectedTier].actions[selectedSlot].achievementSetActionId, data.apps[selectedTier].actions[selectedSlot].actionTypeId, data.apps[selectedTier].actions[selectedSlot].actionId, action);

                }

            } else if (index >= touchState.firstRewardSlot && index < touchState.firstRewardSlot + rewardButtons.length) {
                int reward = index - touchState.firstRewardSlot;
                // A zero amount marks a locked row, drawn with the short tier line and no button.
                if (data.rewards[reward].amount == 0) {
                    // ignore touch
                } else {
                    rewardButtons[reward].animation.start((byte) 2, 0);
                    if (data.rewards[reward].claimed == 1) {
                        dialogMode = 2;
                        wrapText(dialogTextPaint, data.rewards[reward].title + " reward has been claimed.");
                        setDialogState(stateBusy);
                    } else if (data.rewards[reward].claimable != 1) {
                        dialogMode = 2;
                        // Lists the action at this row for every app, e.g. "1. ...", "2. ..."
                        // after a blank line, so each app needs an action at index reward.
                        StringBuffer rewardReqs = new StringBuffer("To get your " + data.rewards[reward].title + " reward of " + data.rewards[reward].amount + " " + data.apps[0].label + " you must:\n");
                        for (int i = 0; i < data.apps.length; i++)
                            rewardReqs.append("\n" + (i + 1) + ". " + data.apps[i].actions[reward].description);
                        wrapText(dialogTextPaint, rewardReqs.toString());
                        setDialogState(stateBusy);
                    } else {
                        // The claim runs on its own thread, off the UI thread that calls onDraw.
                        Thread claimRewardTask = new Thread(new ClaimRewardTask(data, data.rewards[reward].rewardId, reward));
                        claimRewardTask.start();
                    }
                }

            } else if (index == touchState.RESET_VIEW)
            {
                // Only reachable at the reset button's slot, which initViews places offscreen
                // outside testing mode.
                Thread resetDeviceTask = new Thread(new ResetDeviceTask(data));
                resetDeviceTask.start();
            }

        } else if (dialogState == stateDone) {
            // In stateDone any frame, tap or not, closes the activity once renderer.canvasSaved is
            // false.
            if (!renderer.canvasSaved) {
                closeActivity();
            }


        } else if (dialogState == stateBusy) {
            // Returning to stateIdle rebuilds the main slot table that the dialog table replaced.
            if (index == touchState.CLOSE_BUTTON) {
                setDialogState(stateIdle);
            } else if (index == touchState.LAUNCH_BUTTON) {
                // Launch opens the app's own link or package, not the action's link, and always
                // reports the tap for the selected action.
                dialogOverlay.start((byte) 2, 0);
                if (selectedTier == 0) // Main app
                    closeActivity();
                else
                    action = launchOrOpenApp(data.apps[selectedTier].store, data.apps[selectedTier].packageName, data.apps[selectedTier].link);
                data.launchTapTask(data.apps[selectedTier].actions[selectedSlot].advertiserAppId, data.apps[selectedTier].actions[selectedSlot].campaignId, data.apps[selectedTier].actions[selectedSlot].achievementSetActionId, data.apps[selectedTier].actions[selectedSlot].actionTypeId, data.apps[selectedTier].actions[selectedSlot].actionId, action);
            } else if (index == touchState.SEND_MAIL) {
                // The SEND_MAIL slot exists only in dialog modes other than 0 and 1.
                sendMissingCreditsEmail();

            }


        }

        touchState.reset();
        // Since this runs inside onDraw, invalidating here asks for the next frame and keeps the
        // draw loop going.
        if (redrawOnTouch)
            invalidate();
    }


    /**
     * Frees the bitmaps of the grid sprites, then detaches the view and finishes the activity; no
     * sprite may be drawn after this.
     */
    private void closeActivity() {
        for (int i = 0; i < appIcons.length; i++) {
            appIcons[i].recycle();
        }
        backdrop.recycle();
        tierLine.recycle();
        claimButton.recycle();
        greenButton.recycle();
        secondaryClose.recycle();
        for (int i = 0; i < data.appCount; i++) {
            for (int j = 0; j < data.actionsPerApp; j++) {
                int index = i * data.actionsPerApp + j;
                playButtons[index].recycle();
            }
        }

        plusBadge.recycle();
        equalsBadge.recycle();
        resultSlot.recycle();
        completedBadge.recycle();
        closeButton.recycle();
        helpIcon.recycle();
        helpIconSmall.recycle();
        lockedTierLine.recycle();
        arrowHint.recycle();
        this.game.rootLayout.removeView(this.game.engagementView);
        this.game.currentActivity.finish();
    }

    /**
     * Builds a plain-text ACTION_SEND with one "App n Name:" line per app and the device
     * identifiers, and lets the user pick a mail app.
     */
    private void sendMissingCreditsEmail() {
        try {
            Intent email = new Intent(Intent.ACTION_SEND);
            String appsList = "";
            for (int i = 0; i < data.apps.length; i++) {
                appsList += "App " + (i + 1) + " Name:" + data.apps[i].appName + "\n";
            }

            email.setType("text/plain");
            email.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@publisher.example"});
            email.putExtra(Intent.EXTRA_SUBJECT, "AppEngage Missing Credits");
            email.putExtra(Intent.EXTRA_TEXT,
                    "********************************\n" + appsList + "User ID:" + game.deviceId + "\n"
                            + "ID1:" + data.getImei() + "\n"
                            + "ID2:" + data.getMacAddress() + "\n"
                            + "********Do Not Change Above*****\n" + "\n"
                            + "Please specify the reason for your inquiry and the Reward Type (Bronze, Silver, Gold):\n");

            // The chooser lists every app that accepts text/plain sends; a failure to start is
            // only printed.
            game.currentActivity.startActivity(Intent.createChooser(email, "Send mail..."));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Positions the arrow and band on the first pending action, one with status 1 and completed
     * not 1, scanning row by row and, within a row, app by app.
     */
    final void refreshArrow() {
        if (arrowHint != null) {
            int arrowType = data.arrowType;
            // Type 0 skips the app whose appId equals ringCreatorAppId; e.g. with app 0 the
            // creator and app 1 done in row 0, app 2 row 0 wins with index 6 for three actions per
            // app.
            if (arrowType == 0) {
                // Highlight the first incomplete action of an app other than the ring creator
                int ringCreatorApp = 0;
                for (int y = 0; y < data.actionsPerApp; y++) {
                    for (int x = 0; x < data.appCount; x++) {
                        // ringCreatorApp remembers the ring creator's app index for the fallback
                        // pass, and stays 0 if no app matches.
                        if (data.apps[x].appId != data.ringCreatorAppId) {
                            int index = x * data.actionsPerApp + y; // linearly find it
                            if (data.apps[x].actions[y].status == 1 && data.apps[x].actions[y].completed != 1) {
                                highlightSlot(y, index);
                                return;
                            }

                        } else {
                            // Save ringCreatorApp for later
                            ringCreatorApp = x;
                        }
                    }
                }

                // Didn't highlight so highlight first action of ring creator
                for (int y = 0; y < data.actionsPerApp; y++) {
                    // Fallback pass over only the ring creator's column, top row first.
                    int index = ringCreatorApp * data.actionsPerApp + y; // linearly find it
                    if (data.apps[ringCreatorApp].actions[y].status == 1 && data.apps[ringCreatorApp].actions[y].completed != 1) {
                        highlightSlot(y, index);
                        return;
                    }

                }
            } else
            {
                // Else highlight the first incomplete action
                for (int y = 0; y < data.actionsPerApp; y++) {
                    for (int x = 0; x < data.appCount; x++) {
                        int index = x * data.actionsPerApp + y; // linearly find it
                        if (data.apps[x].actions[y].status == 1 && data.apps[x].actions[y].completed != 1) {
                            highlightSlot(y, index);
                            return;
                        }

                    }
                }

            }
        }


        // Reached only when no pending action is found, or when arrowHint is not yet built, so the
        // arrow and band are hidden.
        arrowVisible = false;
        highlightIndex = -1;
    }


    /**
     * Replaces touchState.slots for the new state; dialog tables need CLOSE_BUTTON and
     * LAUNCH_BUTTON below 2 and SEND_MAIL below 3 to fit.
     */
    final void setDialogState(int state) {
        // Rebuilds the slot table every time the main screen becomes active again. With 3 apps and
        // 3 actions, firstRewardSlot = INSTALL_ICONS + 3, firstPlaySlot = INSTALL_ICONS + 6, and
        // the table has INSTALL_ICONS + 15 entries.
        if (state == stateIdle) {
            // All touchable views
            touchState.firstRewardSlot = touchState.INSTALL_ICONS + data.appCount;
            touchState.firstPlaySlot = touchState.firstRewardSlot + data.actionsPerApp;
            touchState.slots = new AdSlot[touchState.INSTALL_ICONS + data.appCount + data.actionsPerApp + (data.appCount * data.actionsPerApp)];
            // The first three fixed indices must all lie below INSTALL_ICONS, or the grid slots
            // would overwrite them.
            touchState.slots[touchState.CLOSE_BUTTON] = new AdSlot(secondaryClose);
            // The help hot spot runs from the view's origin to 10 scaled pixels past the help
            // icon, so taps near the top-left corner count.
            touchState.slots[touchState.HELP_ICON] = new AdSlot(0, 0, helpIcon.right() + scaleWidth(10), helpIcon.bottom() + scaleHeight(10));
            touchState.slots[touchState.RESET_VIEW] = new AdSlot(resetButton);
            for (int i = 0; i < data.appCount; i++)
                touchState.slots[touchState.INSTALL_ICONS + i] = new AdSlot(appIcons[i]);
            for (int i = 0; i < data.actionsPerApp; i++)
                touchState.slots[touchState.firstRewardSlot + i] = new AdSlot(rewardButtons[i]);

            for (int i = 0; i < data.appCount; i++)
                for (int j = 0; j < data.actionsPerApp; j++)
                    touchState.slots[touchState.firstPlaySlot + (i * data.actionsPerApp) + j] = new AdSlot(playButtons[(i * data.actionsPerApp) + j]);

        } else if (state == stateDone) {
            // Only starts the closing animation; handleTouch finishes the activity on a later
            // frame.
            renderer.start((byte) 3, 0);
        } else if (state == stateBusy) {
            // Dialog touchable views
            dialogBox.animation.start((byte) 5, 0);
            if (dialogMode == 0 || dialogMode == 1) {
                touchState.slots = new AdSlot[2];
                touchState.slots[touchState.CLOSE_BUTTON] = new AdSlot(closeButton);
                touchState.slots[touchState.LAUNCH_BUTTON] = new AdSlot(launchButton);
            } else {
                touchState.slots = new AdSlot[3];
                touchState.slots[touchState.CLOSE_BUTTON] = new AdSlot(closeButton);
                int appHeight = scaleHeight(100);
                int appWidth = scaleWidth(100);
                // A 100 by 100 scaled square in the dialog's bottom-right corner, where the
                // "Missing ...?" label and small help icon are drawn; the LAUNCH_BUTTON entry
                // stays null and is skipped.
                touchState.slots[touchState.SEND_MAIL] = new AdSlot(dialogBox.right() - appWidth, dialogBox.bottom() - appHeight, appWidth, appHeight);
            }

        }

        // Set last, after the slot table for the state is in place.
        dialogState = state;
    }

    /**
     * Splits text into lines that fit the dialog: characters build a word, spaces move the word
     * onto the line, and newlines force a break; a single word wider than the dialog is never
     * split.
     */
    final void wrapText(Paint dialogTextPaint, String text) {
        StringBuffer textBuffer = new StringBuffer(text);
        StringBuffer wordBuffer = new StringBuffer();
        StringBuffer lineBuffer = new StringBuffer();
        wrappedLines.clear();

        // Lines must stay 20 scaled pixels narrower than the dialog.
        int padding = scaleWidth(20);
        for (int i = 0; i < textBuffer.length(); i++) {
            // A newline emits the line with its word joined, or as two lines when joining
            // overflows; two newlines in a row emit an empty line, as in the reward list.
            if (textBuffer.charAt(i) == '\n') {
                if ((measureTextWidth(dialogTextPaint, lineBuffer.toString() + " " + wordBuffer.toString()) >= dialogBox.size.x - padding)) {
                    wrappedLines.add(lineBuffer.toString());
                    lineBuffer.delete(0, lineBuffer.length());
                    wrappedLines.add(wordBuffer.toString());
                    wordBuffer.delete(0, wordBuffer.length());
                } else {
                    wrappedLines.add(lineBuffer.toString() + wordBuffer.toString());
                    lineBuffer.delete(0, lineBuffer.length());
                    wordBuffer.delete(0, wordBuffer.length());
                }
            } else if (textBuffer.charAt(i) == ' ') {
                // If the pending word would overflow, the current line is emitted first and the
                // word starts the next one.
                if ((measureTextWidth(dialogTextPaint, lineBuffer.toString() + " " + wordBuffer.toString()) >= dialogBox.size.x - padding)) {
                    wrappedLines.add(lineBuffer.toString());
                    lineBuffer.delete(0, lineBuffer.length());
                }
                // Each word keeps a trailing space, so "Tap here" is stored as "Tap here " before
                // the next word.
                lineBuffer.append(wordBuffer + " ");
                wordBuffer.delete(0, wordBuffer.length());
            } else {
                wordBuffer.append(textBuffer.charAt(i));
            }
        }
        // Flushes the last word and line with the same overflow rule as a newline.
        if ((measureTextWidth(dialogTextPaint, lineBuffer.toString() + " " + wordBuffer.toString()) >= dialogBox.size.x - padding)) {
            wrappedLines.add(lineBuffer.toString());
            wrappedLines.add(wordBuffer.toString());
        } else {
            wrappedLines.add(lineBuffer.toString() + wordBuffer.toString());
        }


    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // While the game refreshes its data only a loading message is drawn and taps are not
        // processed.
        if (!game.refreshData) {
            // Animation time
            frameDelta = (int) (System.currentTimeMillis() - lastFrameTime);
            lastFrameTime = System.currentTimeMillis();
            elapsedMs += frameDelta;

            // Paired with renderer.finish(canvas) near the end of the frame.
            renderer.animate(canvas, null,
                    backdrop.position.x, backdrop.position.y,
                    backdrop.size.x, backdrop.size.y);
            // The header band goes first so the backdrop drawn next covers its lower edge.
            canvas.drawRoundRect(panelRect, scaleHeight(10), scaleHeight(10), panelPaint);
            backdrop.draw(canvas);

            // Title
            canvas.drawText("Play Every Day - Get Free VIP Rewards!", screenWidth / 2, scaleHeight(60), titlePaint);

            // Outside testing mode the countdown area is dimmed.
            if (data.testingFlag != 1)
                canvas.drawRoundRect(resetRect, scaleHeight(10), scaleHeight(10), dimPaint);

            if (data.showHighlight == 0)
                canvas.drawRoundRect(rewardRect, scaleHeight(5), scaleHeight(5), dimPaint);

            // Highlight Rect
            if (highlightIndex != -1 && data.showHighlight == 1) {
                // Top aligns with the row's reward button top, and the band spans one row gap; row
                // 1 with tier centre 300, a 60-high button and gap 130 spans 400 to 530.
                int tmy = tierLine.centerY() - rewardButtons[0].size.y / 2 + highlightIndex * rowSpacing;
                highlightRect.top = tmy;
                highlightRect.bottom = tmy + rowSpacing;
                canvas.drawRoundRect(highlightRect, scaleHeight(15), scaleHeight(15), highlightPaint);
            }

            // Reset Timer
            int y = (int) (resetRect.top + labelPaint.getTextSize());
            canvas.drawText("Resets In", resetRect.centerX(), y, labelPaint);
            y += timerPaint.getTextSize();
            int minute = 60;
            int hours = 60 * minute;
            int day = 24 * hours;
            int secsLeft = game.api.secondsLeft;
            // Seconds left minus whole seconds since setup; 93784 splits into 1 day, 2 h, 3 m, 4 s
            // and prints "1d 2h 3m 4s", and under a day the day part is dropped.
            int displayTimer = secsLeft - (elapsedMs / 1000);
            int seconds, hrs, mins, days;
            days = displayTimer / day;
            displayTimer = displayTimer % day;
            hrs = displayTimer / hours;
            displayTimer = displayTimer % hours;
            mins = displayTimer / minute;
            seconds = displayTimer % minute;
            String timerText;
            if (days > 0)
                timerText = days + "d " + hrs + "h " + mins + "m " + seconds + "s";
            else
                timerText = hrs + "h " + mins + "m " + seconds + "s";

            canvas.drawText(timerText, resetRect.centerX(), y, timerPaint);

            helpIcon.draw(canvas);

            // Testing mode draws a green Reset button shifted left by iconGap, the same way claim
            // buttons sit over their sprites.
            if (data.testingFlag == 1) {
                greenButton.drawAt(canvas, resetButton.position.x - iconGap, resetButton.position.y, renderer.paint);
                canvas.drawText("Reset", resetButton.centerX() - iconGap, resetButton.centerY() + titlePaint.getTextSize() / 2, titlePaint);
                canvas.drawText("Testing Mode", resetButton.centerX() - iconGap, resetButton.position.y - scaleHeight(5), labelPaint);
            }


            // Draw app icons, names and actions
            for (int i = 0; i < data.appCount; i++) {
                // Reset per column because the row loop below reuses y.
                y = appIcons[0].bottom() + (int) (labelPaint.getTextSize());

                // Draw icons
                appIcons[i].drawAnimated(canvas);
                if (i == 0) {
                    canvas.drawText("This App", appIcons[i].centerX(), y, labelPaint);

                } else {
                    canvas.drawText(data.apps[i].appName, appIcons[i].centerX(), y, labelPaint);
                }
                // Draw prizes and launch prompts
                for (int j = 0; j < data.actionsPerApp; j++) {
                    int slot = i * data.actionsPerApp + j;
                    // Reward content is drawn only on the first column's pass, once per row, in
                    // the reward column.
                    if (i == 0) {
                        if (data.rewards[j].amount == 0) {
                            lockedTierLine.drawAt(canvas, tierLine.position.x, tierLine.position.y + (rowSpacing * j), renderer.paint);
                        } else {
                            tierLine.drawAt(canvas, tierLine.position.x, tierLine.position.y + (rowSpacing * j), renderer.paint);
                            canvas.drawText(data.rewards[j].title + " Reward", rewardButtons[0].centerX() - iconGap / 2, rewardButtons[0].position.y - scaleHeight(5) + (rowSpacing * j), labelPaint);
                        }
                        if (data.rewards[j].amount != 0) {

                            // Draw badge, amount, and claim button
                            if (data.rewards[j].claimed == 1) {
                                completedBadge.drawAt(canvas, rewardButtons[j].centerX() - completedBadge.size.x / 2, rewardButtons[j].centerY() - completedBadge.size.y / 2, renderer.paint);
                            } else {
                                rewardButtons[j].drawAnimatedRaw(canvas);

                                y = rewardButtons[j].centerY() - scaleHeight(10);

                                if (data.rewards[j].claimable == 1) {
                                    greenButton.drawAt(canvas, rewardButtons[j].position.x - iconGap, rewardButtons[j].position.y, renderer.paint);
                                    // Draw amount
                                    if (data.rewards[j].amount > 9999) {
                                        canvas.drawText(numberFormat.format(data.rewards[j].amount) + " " + data.currencyInfo, rewardButtons[j].centerX(), y, buttonTextPaint);
                                    } else {
                                        canvas.drawText("Claim " + numberFormat.format(data.rewards[j].amount) + " " + data.currencyInfo, rewardButtons[j].centerX(), y, buttonTextPaint);
                                    }
                                } else {
                                    claimButton.drawAt(canvas, rewardButtons[j].position.x - iconGap, rewardButtons[j].position.y, tintPaint);
                                    // Draw amount
                                    canvas.drawText(numberFormat.format(data.rewards[j].amount) + " " + data.rewards[j].unit, rewardButtons[j].centerX(), y, buttonTextPaint);
                                }


                                // Draw visual cue
                                if (data.rewards[0].hasIcon == 1)
                                    resultSlot.drawAt(canvas, resultSlot.position.x, y, renderer.paint);
                                else
                                    canvas.drawText(data.apps[0].label, resultSlot.centerX(), y + subLabelPaint.getTextSize() + scaleHeight(13), buttonTextPaint);
                                // Closes the animation started by drawAnimatedRaw above.
                                rewardButtons[j].animation.finish(canvas);

                            }
                        }
                    }

                    // Draw play buttons
                    canvas.drawText(data.apps[i].actions[j].title, playButtons[slot].centerX(), playButtons[slot].bottom() + labelPaint.getTextSize(), subLabelPaint);
                    // Actions with status 0 or completed 1 both show the completed badge instead
                    // of a play button.
                    if (data.apps[i].actions[j].status != 0 && data.apps[i].actions[j].completed != 1) {
                        playButtons[slot].drawAnimated(canvas);
                        // A goal above 1 adds a progress count such as "2/5" in a white oval
                        // centred on the button's right edge.
                        if (data.apps[i].actions[j].goal > 1) {
                            byte offset = 25;

                            y = playButtons[slot].bottom() - scaleHeight(offset);

                            // Half the text width plus 4 scaled pixels, so the oval reaches a
                            // little past the text on each side.
                            int dHalfWidth = measureTextWidth(labelPaint, data.apps[i].actions[j].progress + "/" + data.apps[i].actions[j].goal) / 2 + scaleWidth(4);
                            badgeRect.set(playButtons[slot].right() - dHalfWidth, y - labelPaint.getTextSize() * .7f, dHalfWidth + playButtons[slot].right(), y + labelPaint.getTextSize());
                            canvas.drawOval(badgeRect, badgeFillPaint);
                            canvas.drawText(data.apps[i].actions[j].progress + "/" + data.apps[i].actions[j].goal, playButtons[slot].right(), y + (labelPaint.getTextSize() / 2), labelPaint);
                        }
                    } else {
                        completedBadge.drawAt(canvas, playButtons[slot].position.x, playButtons[slot].position.y, renderer.paint);
                    }

                    // Plus badges sit between columns; the equals badge follows the last column
                    // only in unlocked rows.
                    if (i < data.appCount - 1)
                        plusBadge.drawAt(canvas, plusBadge.position.x + (columnSpacing * i), plusBadge.position.y + rowSpacing * j, renderer.paint);
                    else if (data.rewards[j].amount != 0)
                        equalsBadge.drawAt(canvas, plusBadge.position.x + (columnSpacing * i), plusBadge.position.y + rowSpacing * j, renderer.paint);
                }
            }

            if (arrowVisible) {

                // The arrow moves only while the timer is positive, 4 scaled pixels per frame, so
                // its speed follows the frame rate.
                arrowTimer += frameDelta;
                if (arrowTimer > 0) {
                    // It sweeps the offset down to 0, then back up to 70 scaled, reversing at each
                    // end.
                    if (!arrowReturning) {
                        if (arrowOffset > 0) {
                            arrowOffset -= scaleHeight(4);
                        } else {
                            arrowReturning = !arrowReturning;
                        }
                    } else {
                        if (arrowOffset < scaleHeight(70)) {
                            arrowOffset += scaleHeight(4);
                        } else {
                            arrowReturning = !arrowReturning;
                        }
                    }

                    // Adding to x and subtracting from y moves the arrow up and to the right of
                    // its anchor.
                    arrowHint.drawAt(canvas, arrowHint.position.x + arrowOffset, arrowHint.position.y - arrowOffset, renderer.paint);
                    // After 4 s of motion, at the start of a downward sweep, the timer drops to
                    // -4000 for a 4 s pause in which nothing is drawn.
                    if (arrowTimer > 4000 && !arrowReturning) // 4 seconds
                        arrowTimer = -4000;
                }
            }
            secondaryClose.draw(canvas);


            // The dialog is drawn last so it covers the grid, the arrow and the close button.
            if (dialogState == stateBusy) {
                // Draw dialog
                canvas.drawRect(0, 0, screenWidth, screenHeight, overlayPaint);
                dialogBox.drawAnimatedRaw(canvas);
                // Fills dialogRect using buttonTextPaint's white with rounded corners.
                canvas.drawRoundRect(dialogRect, scaleWidth(10), scaleWidth(10), buttonTextPaint);

                closeButton.draw(canvas);

                // Dialog text
                y = dialogBox.position.y + scaleHeight(80);

                // Short text is moved down half the unused lines; 3 lines of 8 gives (8 - 3) / 2 =
                // 2 in integer maths, so two line heights.
                if (wrappedLines.size() > 0 && wrappedLines.size() <= maxVisibleLines) // if we have less than max lines
                    y += (int) ((maxVisibleLines - wrappedLines.size()) / 2 * dialogTextPaint.getTextSize());
                for (int i = 0; i < wrappedLines.size(); i++) {
                    canvas.drawText((String) wrappedLines.get(i), dialogBox.centerX(), y + (dialogTextPaint.getTextSize() * i), dialogTextPaint);
                }

                if (dialogMode == 0) {
                    // Draws claimButton's bitmap at the Launch button with dialogOverlay's tint,
                    // before the label on top.
                    dialogOverlay.animate(canvas, claimButton.bitmap, launchButton.position.x, launchButton.position.y, launchButton.size.x, launchButton.size.y);

                    canvas.drawText("Launch", launchButton.centerX(), launchButton.centerY() + dialogTextPaint.getTextSize() / 2, buttonTextPaint);
                    dialogOverlay.finish(canvas);


                } else {
                    // Right-aligned so the text ends at the small help icon's left edge, above the
                    // mail hot spot.
                    canvas.drawText("Missing " + data.apps[0].label + "?", helpIconSmall.position.x, helpIconSmall.centerY() + rightLabelPaint.getTextSize() / 2, rightLabelPaint);
                    if (helpIconSmall.bitmap != null)
                        canvas.drawBitmap(helpIconSmall.bitmap, helpIconSmall.position.x, helpIconSmall.position.y, helpTintPaint);
                }

                dialogBox.animation.finish(canvas);
            }
            // Taps are handled after the frame is drawn, so their effects show from the next
            // frame.
            renderer.finish(canvas);
            handleTouch();

        } else
            canvas.drawText("Loading...", screenWidth / 2, screenHeight / 2, buttonTextPaint);
    }


    /**
     * Setup needs the view's real size, so it happens on the first size change; later changes keep
     * the first layout.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (!initialized) {
            game = nGage.getInstance();
            loadingDialog = new ProgressDialog(game.currentActivity);

            // Setting Dialog Message
            loadingDialog.setMessage("Loading...");

            // Made non-cancelable, so back presses do not dismiss it.
            loadingDialog.setCancelable(false);


            screenWidth = w;
            screenHeight = h;

            // Reference size is 960x640; a 1920x1080 view gives scaleX 2.0 and scaleY 1.6875.
            scaleX = (float) screenWidth / 960.0f;
            scaleY = (float) screenHeight / 640.0f;

            initViews();
            bindViews();

            // Builds the main slot table, which needs the sprites from initViews.
            setDialogState(stateIdle);
            // Starting the clock here keeps the first frameDelta to the setup-to-draw gap.
            lastFrameTime = System.currentTimeMillis();


            initialized = true;
        }
        // Cleared on every size change, not only the first.
        game.showingInterstitial = false;
        nGage.log("onSizeChanged Called");
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN sets pressed; MOVE and UP just refresh the point, so a press is acted
        // on at wherever the touch is on the next frame.
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
            // Get X, Y of evt
            touchState.touchX = (int) event.getX();
            touchState.touchY = (int) event.getY();
            touchState.lastAction = event.getAction();

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                touchState.pressed = true;
            }

        } else if (event.getAction() == MotionEvent.ACTION_UP) {

            touchState.touchX = (int) event.getX();
            touchState.touchY = (int) event.getY();
            touchState.lastAction = event.getAction();


            nGage.log("Key X: " + touchState.touchX + " Key Y: " + touchState.touchY);
        }

        // Consumes every event so the view keeps receiving the rest of each gesture; no redraw is
        // requested here, as the draw loop picks the touch up.
        return true;
    }


}
