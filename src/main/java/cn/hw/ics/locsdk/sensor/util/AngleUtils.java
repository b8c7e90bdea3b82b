/*
 * Stateless angle helpers: a circular mean over a list of headings in degrees, and a segment
 * direction in radians from two points.
 */
package cn.hw.ics.locsdk.sensor.util;

import java.util.List;

/**
 * Angle helpers for headings and segment directions.
 */
public class AngleUtils {

    /**
     * Circular mean of headings in degrees: each angle becomes a unit vector and the mean vector's
     * direction is returned, in (-180, 180]. So 179 and -179 give 180, and 350 and 10 give 0
     * (about; float rounding may leave a tiny offset). An empty list, or angles that cancel out
     * exactly (e.g. 0 and 180), give 0.
     */
    public static double calculateMeanAngle(List<Double> angles) {
        double sumSin = 0;
        double sumCos = 0;
        for (Double angle : angles) {
            double rad = Math.toRadians(angle);
            sumSin += Math.sin(rad);
            sumCos += Math.cos(rad);
        }
        // Near-zero sums mean there is no dominant direction, so atan2 is not left to pick an
        // angle from rounding noise.
        if (Math.abs(sumSin) < 1e-12 && Math.abs(sumCos) < 1e-12) {
            return 0;
        }
        // Example: 350 and 10 give sumSin ≈ 0 and sumCos ≈ 1.97, so atan2 gives about 0.
        double mean = Math.toDegrees(Math.atan2(sumSin, sumCos));
        // atan2 already gives [-180, 180]; move -180 to 180 so the range is (-180, 180].
        if (mean <= -180) {
            mean += 360;
        }
        return mean;
    }

    /**
     * Direction of the segment from (x1, y1) to (x2, y2) in radians, in [-PI, PI], measured from
     * the +x axis towards +y: atan2(y2 - y1, x2 - x1). A zero-length segment gives 0.
     */
    public static double getTheta2(double x1, double y1, double x2, double y2) {
        // Example: (0, 0) to (1, 1) gives π/4, and (0, 0) to (-1, 0) gives π.
        return Math.atan2(y2 - y1, x2 - x1);
    }
}
