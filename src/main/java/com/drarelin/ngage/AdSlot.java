/*
 * An immutable rectangle, given by a position and a size, that serves as a touch target; it can be
 * copied from a Sprite's position and size.
 */
package com.drarelin.ngage;

/**
 * A touch target rectangle on the achievements screen.
 */
final class AdSlot {
    final int x;
    final int y;
    final int width;
    final int height;

    AdSlot(final Sprite sprite) {
        // The sprite's values are copied once, so later changes to the sprite do not move the
        // slot.
        this(sprite.position.x, sprite.position.y, sprite.size.x, sprite.size.y);
    }

    AdSlot(final int x, final int y, final int width, final int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
