/*
 * Mutable map-pixel point with a setter for each axis; the no-argument constructor starts it at
 * (0, 0), and nothing else is derived from the values.
 */
package cn.hw.ics.locsdk.beans;

/**
 * A point on the map, in map pixels.
 */
public class Coordinate {
    private double x;
    private double y;

    public Coordinate() {
    }

    public Coordinate(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public void setX(double x) {
        this.x = x;
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
    }
}
