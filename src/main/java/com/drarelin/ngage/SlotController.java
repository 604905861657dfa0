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
    boolean loading;
    public int requestId;
    boolean ready;
    AdSlot[] slots;
    int pendingShow;
    int shownIndex;
    int loadedIndex;
    int retries;

    public SlotController(nGage nGageVal) {
        this.STATE_UNSET = Integer.MIN_VALUE;
        this.CLOSE_BUTTON = 0;
        this.HELP_ICON = 1;
        this.RESET_VIEW = 2;
        this.INSTALL_ICONS = 3;
        this.ACTION_NONE = 0;
        this.LAUNCH_BUTTON = 1;
        this.SEND_MAIL = 2;
        this.app = nGageVal;
        reset();
    }

    /**
     * Loaded and shown indexes are cleared only when both loading and ready are set; otherwise
     * only requestId is reset.
     */
    final synchronized void reset() {
        if (loading && ready) {
            this.loading = false;
            this.loadedIndex = -1;
            this.shownIndex = -1;
            this.ready = false;
        }
        // -1 means no request is outstanding.
        this.requestId = -1;
    }
}
