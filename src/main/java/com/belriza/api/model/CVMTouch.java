package com.belriza.api.model;

/**
 * One pointer of a touch event: x and y normalised to 0..1, type 0 begin, 1 move, 2 end.
 */
public class CVMTouch {
    /**
     * As in CVMEvent, only setters exist. Nothing checks that x and y stay within 0..1 or that
     * type is 0, 1 or 2.
     */
    private int index;
    private float x;
    private float y;
    private float pressure;
    private float radius;
    private int type;

    public void setIndex(int index) {
        this.index = index;
    }

    public void setX(float x) {
        this.x = x;
    }

    public void setY(float y) {
        this.y = y;
    }

    public void setPressure(float pressure) {
        this.pressure = pressure;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public void setType(int type) {
        this.type = type;
    }
}
