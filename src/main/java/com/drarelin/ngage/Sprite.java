/*
 * Loads a drawable resource into a bitmap sized to a target, keeps its position, and draws it
 * either plainly, at a given point, or through its Animator. Sizes come from the constructor's
 * scale factors or from setSize. loadBitmap must run after them, since it decodes straight to that
 * size. setResource and recycle drop the bitmap, so drawing shows nothing until loadBitmap runs
 * again.
 */
package com.drarelin.ngage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.View;

/**
 * A bitmap drawn at an integer position and size, optionally driven by an Animator for scaled
 * entry effects.
 */
public final class Sprite {
    /**
     * Only the four-argument constructor sets this; drawAnimated and drawAnimatedRaw use it, so
     * they need a Sprite built that way.
     */
    Animator animation;
    Bitmap bitmap;
    int drawState;
    Point position;
    int resId;
    Point size;
    View view;

    public Sprite() {
        this.position = new Point();
        this.size = new Point();
        // bindView takes the engagementView of the nGage instance, and loadBitmap decodes
        // resources through that view.
        this.drawState = ImageDefaults.STATE_UNSET;
        bindView();
    }

    public Sprite(int resId, float scaleX, float scaleY) {
        // The view must be bound first, since setResourceScaled reads resources through it.
        bindView();
        setResourceScaled(resId, scaleX, scaleY);
    }

    public Sprite(int resId, float scaleX, float scaleY, byte animationType) {
        bindView();
        setResourceScaled(resId, scaleX, scaleY);
        this.animation = new Animator();
    }

    public Sprite(int resId, View v) {
        this.resId = resId;
        this.position = new Point();
        this.size = new Point();
        this.drawState = ImageDefaults.STATE_UNSET;
        this.view = v;
    }

    private void setResourceScaled(int resId, float scaleX, float scaleY) {
        this.resId = resId;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Decodes bounds only, with no pixels, to get the image's dimensions; a 200x100 image at
        // scale 0.5 gets a size of 100x50.
        BitmapFactory.decodeResource(this.view.getResources(), resId, options);
        Point p = new Point(options.outWidth, options.outHeight);
        this.position = new Point();
        this.size = new Point(Math.round(p.x * scaleX), Math.round(p.y * scaleY));
        this.drawState = ImageDefaults.STATE_UNSET;
    }

    private void bindView() {
        this.view = nGage.getInstance().engagementView;
    }

    public final void loadBitmap() {
        Bitmap b;
        int width = this.size.x;
        int height = this.size.y;
        // recycle clears the field, so the null check below always leads to a fresh decode.
        if (this.bitmap != null) {
            recycle();
        }
        int resourceId = this.resId;
        // resId 0 means no image: the bitmap stays null and drawState is not set to loaded.
        if (resourceId == 0) {
            b = null;
        } else {
            if (this.bitmap == null) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeResource(this.view.getResources(), resourceId, options);
                // Subsample by the smaller of the two ratios when the image exceeds the target size
                int sample = 1;
                int imageHeight = options.outHeight;
                int imageWidth = options.outWidth;
                // A 400x300 image for a 100x100 target gives ratios 3 and 4, so it is decoded with
                // sample 3 and then scaled to exactly 100x100. createScaledBitmap needs a positive
                // width and height.
                if (imageHeight > height || imageWidth > width) {
                    int heightRatio = Math.round((float) imageHeight / height);
                    int widthRatio = Math.round((float) imageWidth / width);
                    sample = heightRatio < widthRatio ? heightRatio : widthRatio;
                }
                options.inSampleSize = sample;
                options.inPurgeable = true;
                options.inJustDecodeBounds = false;
                this.bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(this.view.getResources(), resourceId, options), width, height, true);
            }
            b = this.bitmap;
        }
        this.bitmap = b;
        if (this.bitmap != null) {
            this.drawState = ImageDefaults.STATE_LOADED;
        }
    }

    public final void setPosition(float x, float y) {
        this.position.set(Math.round(x), Math.round(y));
    }

    public final void setResource(int resourceId) {
        recycle();
        this.resId = resourceId;
    }

    public final void setSize(int width, int height) {
        this.size.set(width, height);
    }

    public final void draw(Canvas canvas) {
        if (this.bitmap != null) {
            canvas.drawBitmap(this.bitmap, this.position.x, this.position.y, null);
        }
    }

    public final void drawAt(Canvas canvas, int x, int y, Paint paint) {
        if (this.bitmap != null) {
            canvas.drawBitmap(this.bitmap, x, y, paint);
        }
    }

    /**
     * Only clears the reference and marks drawState recycled, even when no bitmap was held.
     */
    public final void recycle() {
        if (this.bitmap != null) {
            this.bitmap = null;
        }
        this.drawState = ImageDefaults.STATE_RECYCLED;
    }

    public final void setPixelPosition(int x, int y) {
        this.position.set(x, y);
    }

    public final void drawAnimated(Canvas canvas) {
        if (this.bitmap != null) {
            // save and restore keep the animation's translate and scale from affecting later
            // drawing.
            canvas.save();
            this.animation.animate(canvas, this.bitmap, this.position.x, this.position.y, this.size.x, this.size.y);
            canvas.restore();
        }
    }

    /**
     * Uses integer division, so a width of 101 at x 0 gives a center of 50.
     */
    final int centerX() {
        return this.position.x + (this.size.x / 2);
    }

    /**
     * Unlike drawAnimated, this leaves the canvas transformed and runs even with a null bitmap, so
     * the caller must restore the canvas, for example through Animator.finish.
     */
    public final void drawAnimatedRaw(Canvas canvas) {
        this.animation.animate(canvas, this.bitmap, this.position.x, this.position.y, this.size.x, this.size.y);
    }

    final int centerY() {
        return this.position.y + (this.size.y / 2);
    }

    final int right() {
        return this.position.x + this.size.x;
    }

    final int bottom() {
        return this.position.y + this.size.y;
    }
}
