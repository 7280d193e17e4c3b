package com.alratia.pipemeasurelibrary.bean;

/**
 * Image pixel passed to the native measurement calls.
 */
public class Point {
    private int x;
    private int y;

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }
}
