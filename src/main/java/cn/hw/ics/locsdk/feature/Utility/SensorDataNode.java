/*
 * Holds one three-axis sensor sample, with in-place arithmetic that changes this node and a vector
 * length.
 */
package cn.hw.ics.locsdk.feature.Utility;

/**
 * The data unit
 */
public class SensorDataNode {

    public float x, y, z;

    public SensorDataNode() {

    }

    /**
     * Reads only the first three entries; a shorter array throws ArrayIndexOutOfBoundsException.
     */
    public SensorDataNode(float[] values) {
        x = values[0];
        y = values[1];
        z = values[2];
    }

    public SensorDataNode(float xValue, float yValue, float zValue) {
        x = xValue;
        y = yValue;
        z = zValue;
    }

    public SensorDataNode(SensorDataNode other) {
        x = other.x;
        y = other.y;
        z = other.z;
    }

    @Override
    public String toString() {
        return "x = " + x + ", y = " + y + ", z = " + z;
    }

    public void add(SensorDataNode other) {
        x += other.x;
        y += other.y;
        z += other.z;
    }

    public void sub(SensorDataNode other) {
        x -= other.x;
        y -= other.y;
        z -= other.z;
    }

    /**
     * This is float division, so a divisor of 0 gives infinity or NaN rather than an exception.
     */
    public void div(int divisor) {
        x /= divisor;
        y /= divisor;
        z /= divisor;
    }

    /**
     * Squares are summed in float before the double square root; for example, (3, 4, 0) gives 5.0.
     */
    public double module() {
        return Math.sqrt((x * x) + (y * y) + (z * z));
    }

}
