package com.alratia.pipemeasurelibrary.bean;

/**
 * Image point returned by the native measurement calls.
 */
public class Point2d {
    private double x;
    private double y;

    public Point2d(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }
}
