package com.drarelin.ngage;

public final class SlotController {
    final int ACTION_FADE;
    final int ACTION_NONE;
    final int ACTION_SLIDE;
    final int STATE_FAILED;
    final int STATE_HIDDEN;
    final int STATE_LOADING;
    final int STATE_SHOWN;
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
        this.STATE_HIDDEN = 0;
        this.STATE_SHOWN = 1;
        this.STATE_LOADING = 2;
        this.STATE_FAILED = 3;
        this.ACTION_NONE = 0;
        this.ACTION_FADE = 1;
        this.ACTION_SLIDE = 2;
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
