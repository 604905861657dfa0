package com.drarelin.ngage;

/**
 * Image states of a Sprite: unset, pending a download, loaded, or recycled.
 */
final class ImageDefaults {
    static final int STATE_UNSET = 0;
    static final int PENDING = 1;
    static final int STATE_LOADED = 2;
    /**
     * This is an alias; LOADED and STATE_LOADED are both 2.
     */
    static final int LOADED = STATE_LOADED;
    static final int STATE_RECYCLED = 3;
}
