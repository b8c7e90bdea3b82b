/*
 * Angular velocity vector; it narrows no arithmetic, so add, subtract and times on it return plain
 * TriaxialData.
 */
package cn.hw.ics.locsdk.beans;

/**
 * An angular velocity, in rad/s.
 */
public class AngularVelocity extends TriaxialData {
    public AngularVelocity() {
    }

    public AngularVelocity(double x, double y, double z, long timestamp) {
        super(x, y, z, timestamp);
    }
}
