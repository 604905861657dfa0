package com.belriza.api.model;

/**
 * An input event for the streamed app; the native player reads its fields.
 */
public class CVMEvent {
    /**
     * Only setters exist, so these fields are read directly. Keep their names and types stable.
     * touchEvent stays null unless it is set.
     */
    private int type;
    private long timestamp;
    private int sequence;
    private CVMTouchEvent touchEvent;

    public void setType(int type) {
        this.type = type;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public void setTouchEvent(CVMTouchEvent touchEvent) {
        this.touchEvent = touchEvent;
    }
}
