/*
 * Base vector type for the sensor beans: add, subtract and both times methods build a new object
 * and never change either operand. toAcc, toAv and toMag copy the components and the timestamp
 * into a subclass instance, which is how the subclasses narrow their arithmetic results.
 */
package cn.hw.ics.locsdk.beans;

/**
 * A three-axis vector with a timestamp in nanoseconds. Sums, differences and scalings keep the
 * timestamp of the left-hand vector.
 */
public class TriaxialData {
    public double x;
    public double y;
    public double z;
    public long timestamp;

    public TriaxialData() {
    }

    /**
     * The three-argument form stamps the vector with timestamp 0.
     */
    public TriaxialData(double x, double y, double z) {
        this(x, y, z, 0);
    }

    public TriaxialData(double x, double y, double z, long timestamp) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.timestamp = timestamp;
    }

    public TriaxialData add(TriaxialData other) {
        return new TriaxialData(x + other.x, y + other.y, z + other.z, timestamp);
    }

    public TriaxialData subtract(TriaxialData other) {
        return new TriaxialData(x - other.x, y - other.y, z - other.z, timestamp);
    }

    public TriaxialData times(double k) {
        // Scaling by 0 gives the zero vector but keeps the timestamp.
        return new TriaxialData(x * k, y * k, z * k, timestamp);
    }

    /**
     * The dot product.
     */
    public double times(TriaxialData other) {
        return x * other.x + y * other.y + z * other.z;
    }

    public double normSquare() {
        // The dot product with itself, e.g. (3, 4, 0) gives 25, and norm then gives 5.
        return times(this);
    }

    public double norm() {
        return Math.sqrt(normSquare());
    }

    /**
     * A new array in x, y, z order, so changing it does not change this vector.
     */
    public double[] toArray() {
        return new double[]{x, y, z};
    }

    public Acceleration toAcc() {
        return new Acceleration(x, y, z, timestamp);
    }

    public AngularVelocity toAv() {
        return new AngularVelocity(x, y, z, timestamp);
    }

    public MagneticField toMag() {
        return new MagneticField(x, y, z, timestamp);
    }
}
