package com.belriza.api.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The touches of one input event, one per tracked pointer.
 */
public class CVMTouchEvent {
    /**
     * Touches keep the order they were added in. Duplicates and nulls are accepted.
     */
    private List<CVMTouch> touches = new ArrayList<CVMTouch>();

    public void addTouch(CVMTouch touch) {
        touches.add(touch);
    }
}
