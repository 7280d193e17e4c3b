/*
 * Immutable pair of double coordinates, the result type of the native center calculation.
 */
package com.alratia.pipemeasurelibrary.bean;

public class CalculateCenter {
    private double x;
    private double y;

    public CalculateCenter(double x, double y) {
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
