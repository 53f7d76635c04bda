/*
 * Holds a point whose x and y fields are public and mutable, so getX and getY return whatever was
 * last assigned, through the constructor or directly.
 */
package com.bosch.mip.data;

/**
 * A point with public x and y coordinates.
 */
public class S2DPoint {
    public float x;
    public float y;

    public S2DPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
