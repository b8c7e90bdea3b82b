/*
 * Mutable holder for one accelerometer sample's three float components; the no-argument
 * constructor leaves all three at 0, and setAccValue always overwrites the three together.
 */
package cn.hw.ics.locsdk.beans;

/**
 * One accelerometer sample.
 */
public class AcceleratorBean {
    private float ax;
    private float ay;
    private float az;

    public AcceleratorBean() {
    }

    public AcceleratorBean(float ax, float ay, float az) {
        setAccValue(ax, ay, az);
    }

    public void setAccValue(float ax, float ay, float az) {
        this.ax = ax;
        this.ay = ay;
        this.az = az;
    }

    public float getAx() {
        return ax;
    }

    public float getAy() {
        return ay;
    }

    public float getAz() {
        return az;
    }
}
