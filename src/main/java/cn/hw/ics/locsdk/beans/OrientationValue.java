/*
 * Mutable orientation record with per-axis accessors; add accumulates another record into this one
 * in place, so repeated calls build a per-axis sum while the argument itself is left unchanged.
 */
package cn.hw.ics.locsdk.beans;

/**
 * One orientation sensor record (x, y, z).
 */
public class OrientationValue {
    private float x;
    private float y;
    private float z;

    public void add(OrientationValue other) {
        x += other.x;
        y += other.y;
        z += other.z;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public float getZ() {
        return z;
    }

    public void setZ(float z) {
        this.z = z;
    }
}
