package cn.hw.ics.locsdk.beans;

/**
 * An acceleration, in m/s².
 */
public class Acceleration extends TriaxialData {
    public Acceleration(double x, double y, double z, long timestamp) {
        super(x, y, z, timestamp);
    }

    @Override
    public Acceleration substract(TriaxialData other) {
        return super.substract(other).toAcc();
    }
}
