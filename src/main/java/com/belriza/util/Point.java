package com.belriza.util;

/**
 * A point in content coordinates, normalised to 0..1 on each axis.
 */
public class Point {
    /**
     * Nothing enforces the 0..1 range; values outside it are stored as given.
     */
    public float x;
    public float y;
}
