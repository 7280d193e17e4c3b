package com.alratia.pipemeasurelibrary.bean;

/**
 * Circle (centre x, y and radius r) in image pixels, as the guide rings are drawn.
 */
public class Point2F {
    private double x;
    private double y;
    private double r;

    public Point2F(double x, double y, double r) {
        this.x = x;
        this.y = y;
        this.r = r;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getR() {
        return r;
    }
}
