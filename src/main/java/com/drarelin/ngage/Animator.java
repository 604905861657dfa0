/*
 * Drives per-frame scale and fade effects for drawing a bitmap. start picks an effect type and its
 * initial scale, and each animate call advances scaleX and scaleY one step through the effect's
 * phases, then draws the bitmap scaled about its center. When an effect ends, resetState clears
 * running and canvasSaved, which stops animate from saving the canvas. finish restores only while
 * canvasSaved is set, and that flag does not change between a save in animate and the next finish,
 * so the two stay balanced.
 */
package com.drarelin.ngage;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

public final class Animator {
    /**
     * Starting scale of type 1, used to turn shrink progress into alpha.
     */
    private float peakScale;
    Paint paint;
    boolean running;
    /**
     * Effect number from 1 to 5; start does not handle type 3, so it begins from whatever scale is
     * current.
     */
    byte type;
    public boolean canvasSaved = false;
    /**
     * 0 means idle and 1 to 3 are the steps of an effect; type 5 also shrinks out while this is
     * -1.
     */
    byte phase = 0;
    float scaleX = 1.0f;
    float scaleY = 1.0f;
    int waitFrames;

    public Animator() {
        this.paint = new Paint();
    }

    public Animator(int flags) {
        // The flags argument is ignored.
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
    }

    private void resetState() {
        this.canvasSaved = false;
        this.running = false;
    }

    /**
     * Type 5 grows from nearly zero, type 1 shrinks from 10 while fading in, and types 2 and 4
     * begin at normal size.
     */
    public final void start(byte type, int frameCount) {
        this.waitFrames = 0;
        if (type == 5) {
            this.scaleX = 0.001f;
        } else if (type == 1) {
            this.scaleX = 10.0f;
            this.peakScale = this.scaleX;
            this.paint.setAlpha(0);
        } else if (type == 2 || type == 4) {
            this.scaleX = 1.0f;
        }
        this.scaleY = this.scaleX;
        // waitFrames was set to 0 just above, so this always sets canvasSaved.
        if (this.waitFrames == 0) {
            this.canvasSaved = true;
        }
        this.type = type;
        this.phase = 1;
        this.running = true;
    }

    public final void finish(Canvas canvas) {
        if (this.canvasSaved) {
            canvas.restore();
        }
    }

    /**
     * Each call is one frame. Every step adds or subtracts a constant plus a fraction of the
     * current scale, so steps are larger at larger scales.
     */
    public final void animate(Canvas canvas, Bitmap b, int x, int y, int w, int h) {
        int centerX = x + (w / 2);
        int centerY = y + (h / 2);
        if (this.type == 5) {
            // Pop in: grow past 1.1, dip to 0.83, then settle on exactly 1.0. Starting from 0.001,
            // the first steps give about 0.081 and then 0.175.
            if (this.phase == 1 && this.waitFrames <= 0) {
                if (this.scaleX < 1.1d) {
                    this.scaleX = (float) (this.scaleX + (0.08d + this.scaleX / 6.0f));
                } else {
                    this.phase = (byte) (this.phase + 1);
                }
                this.scaleY = this.scaleX;
            } else if (this.phase == 2) {
                if (this.scaleX > 0.83d) {
                    this.scaleX = (float) (this.scaleX - (0.03d + this.scaleX / 10.0f));
                } else {
                    this.phase = (byte) (this.phase + 1);
                }
                this.scaleY = this.scaleX;
            } else if (this.phase == 3) {
                if (this.scaleX < 1.0f) {
                    this.scaleX = (float) (this.scaleX + (0.01d + this.scaleX / 15.0f));
                } else {
                    this.scaleX = 1.0f;
                    this.phase = 0;
                    resetState();
                }
                this.scaleY = this.scaleX;
            }
            if (this.phase == -1) {
                if (this.scaleX > 0.1d) {
                    this.scaleX = (float) (this.scaleX - (0.07d + this.scaleX / 4.0f));
                } else {
                    resetState();
                    this.phase = 0;
                }
                this.scaleY = this.scaleX;
            }
        } else if (this.type == 4) {
            // Slow growth from 1.0 until the scale passes 1.1, where it stops without snapping
            // back.
            if (this.phase == 1 && this.waitFrames <= 0) {
                if (this.scaleX < 1.1d) {
                    this.scaleX = (float) (this.scaleX + (0.002d + this.scaleX / 50.0f));
                } else {
                    this.phase = 0;
                    resetState();
                }
            }
            this.scaleY = this.scaleX;
        } else if (this.type == 3) {
            // Shrinks and stops once the scale is at or below 0.01.
            if (this.phase == 1 && this.waitFrames <= 0) {
                if (this.scaleX > 0.01d) {
                    this.scaleX = (float) (this.scaleX - (0.07d + this.scaleX / 4.0f));
                    this.scaleY = this.scaleX;
                } else {
                    this.phase = 0;
                    resetState();
                }
            }
            this.scaleY = this.scaleX;
        } else if (this.type == 2) {
            // Bounce from 1.0: shrink to 0.8, grow past 1.1, then settle on 1.0. Unlike the other
            // types, it does not wait on waitFrames.
            if (this.phase == 1) {
                if (this.scaleX > 0.8d) {
                    this.scaleX = (float) (this.scaleX - (0.08d + this.scaleX / 40.0f));
                } else {
                    this.phase = (byte) (this.phase + 1);
                }
                this.scaleY = this.scaleX;
            } else if (this.phase == 2) {
                if (this.scaleX < 1.1d) {
                    this.scaleX = (float) (this.scaleX + (0.03d + this.scaleX / 60.0f));
                } else {
                    this.phase = (byte) (this.phase + 1);
                }
                this.scaleY = this.scaleX;
            } else if (this.phase == 3) {
                if (this.scaleX > 1.0f) {
                    this.scaleX = (float) (this.scaleX - (0.05d + this.scaleX / 80.0f));
                } else {
                    this.scaleX = 1.0f;
                    this.phase = 0;
                    resetState();
                }
                this.scaleY = this.scaleX;
            }
        } else if (this.type == 1 && this.phase == 1 && this.waitFrames <= 0) {
            if (this.scaleX > 1.0f) {
                // Fade in while shrinking from the peak scale
                this.paint.setAlpha((int) (((this.peakScale + 1.0E-4d) - this.scaleX) * 200.0d / this.peakScale));
                this.scaleX = (float) (this.scaleX - (0.08d + this.scaleX / 4.0f));
                this.scaleY = this.scaleX;
            } else {
                this.paint.setAlpha(255);
                this.scaleX = 1.0f;
                resetState();
                this.phase = 0;
            }
            this.scaleY = this.scaleX;
        }
        // Translating to the center, scaling, then translating back makes the scale pivot on the
        // bitmap's center, not its corner. While running, the canvas is saved first so that
        // finish can restore it.
        if (this.canvasSaved) {
            canvas.save();
        }
        canvas.translate(centerX, centerY);
        canvas.scale(this.scaleX, this.scaleY);
        canvas.translate(-centerX, -centerY);
        // With a null bitmap the canvas is still transformed, but nothing is drawn.
        if (b != null) {
            canvas.drawBitmap(b, x, y, this.paint);
        }
    }
}
