package com.drarelin.ngage;

public final class SlotController {
    final int LAUNCH_BUTTON;
    final int ACTION_NONE;
    final int SEND_MAIL;
    final int INSTALL_ICONS;
    final int CLOSE_BUTTON;
    final int RESET_VIEW;
    final int HELP_ICON;
    final int STATE_UNSET;
    nGage app;
    boolean pressed;
    public int lastAction;
    boolean pressSeen;
    AdSlot[] slots;
    int firstRewardSlot;
    int touchY;
    int touchX;
    int firstPlaySlot;

    public SlotController(nGage app) {
        this.STATE_UNSET = Integer.MIN_VALUE;
        this.CLOSE_BUTTON = 0;
        this.HELP_ICON = 1;
        this.RESET_VIEW = 2;
        this.INSTALL_ICONS = 3;
        this.ACTION_NONE = 0;
        this.LAUNCH_BUTTON = 1;
        this.SEND_MAIL = 2;
        this.app = app;
        reset();
    }

    /**
     * The touch position is cleared only when a press was seen by a frame; otherwise only
     * lastAction is reset.
     */
    final synchronized void reset() {
        if (pressed && pressSeen) {
            this.pressed = false;
            this.touchX = -1;
            this.touchY = -1;
            this.pressSeen = false;
        }
        // -1 means no touch event is outstanding.
        this.lastAction = -1;
    }
}
