/*
 * A plain mutable pair of float coordinates, whose public fields can change after construction.
 */
package com.allatra.platformapi.action;

/**
 * A position in pixels.
 */
public class Point {
    public float x;
    public float y;

    public Point(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
