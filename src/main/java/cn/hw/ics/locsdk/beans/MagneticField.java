/*
 * Magnetic field vector whose add, subtract and times are narrowed so results stay MagneticField;
 * each takes the base result and copies it into a fresh object through toMag, keeping the left
 * operand's timestamp.
 */
package cn.hw.ics.locsdk.beans;

/**
 * A magnetic field, in μT.
 */
public class MagneticField extends TriaxialData {
    public MagneticField() {
    }

    public MagneticField(double x, double y, double z, long timestamp) {
        super(x, y, z, timestamp);
    }

    @Override
    public MagneticField add(TriaxialData other) {
        return super.add(other).toMag();
    }

    @Override
    public MagneticField subtract(TriaxialData other) {
        return super.subtract(other).toMag();
    }

    @Override
    public MagneticField times(double k) {
        return super.times(k).toMag();
    }
}
