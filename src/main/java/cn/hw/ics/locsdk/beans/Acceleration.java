/*
 * Acceleration vector type; subtract is narrowed so the difference of two samples stays an
 * Acceleration carrying the left-hand timestamp.
 */
package cn.hw.ics.locsdk.beans;

/**
 * An acceleration, in m/s².
 */
public class Acceleration extends TriaxialData {
    public Acceleration(double x, double y, double z, long timestamp) {
        super(x, y, z, timestamp);
    }

    @Override
    public Acceleration subtract(TriaxialData other) {
        return super.subtract(other).toAcc();
    }
}
