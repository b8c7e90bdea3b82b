/*
 * Rotates one magnetometer vector from the phone's axes into East, North, Up. It applies three
 * elementary rotations in turn: x first, then y, then Up, each step feeding the next. There is no
 * state, so calls are independent.
 */
package cn.hw.ics.locsdk.sensor.util;

/**
 * Turns magnetometer readings from the phone (body) frame into the level navigation frame.
 */
public class MagUtil {

    /**
     * Rotates the magnetic vector (mx, my, mz), given in the phone's frame, into the navigation
     * frame East, North, Up, using the angles of Android's legacy TYPE_ORIENTATION sensor in
     * degrees:
     * <ul>
     * <li>yaw: azimuth, clockwise from north ([0, 360) or (-180, 180], both work);</li>
     * <li>pitch: rotation about the x axis, -90 with the phone upright (top edge up), 180 face
     * down;</li>
     * <li>roll: rotation about the y axis, positive when the right edge is raised.</li>
     * </ul>
     * The phone-to-world rotation is Rz(-yaw) * Ry(-roll) * Rx(-pitch), the decomposition those
     * three angles come from. For example a phone lying flat (pitch 0, roll 0) facing east (yaw
     * 90) maps its y axis (0, 1, 0) to East (1, 0, 0).
     *
     * @return {East, North, Up} in the same unit as the input (usually microtesla)
     */
    public double[] magBtoN(double mx, double my, double mz, double yaw, double pitch, double roll) {
        // Rotation angles about Up, y and x, right-handed (counter-clockwise positive).
        double g = Math.toRadians(-yaw);
        double b = Math.toRadians(-roll);
        // The angles are negated so the product matches Rz(-yaw) * Ry(-roll) * Rx(-pitch).
        // Dropping a sign would turn the vector the wrong way about that axis.
        double a = Math.toRadians(-pitch);

        double cg = Math.cos(g), sg = Math.sin(g);
        double cb = Math.cos(b), sb = Math.sin(b);
        double ca = Math.cos(a), sa = Math.sin(a);

        // Rx(a) * m
        double x1 = mx;
        // Example: an upright phone has pitch -90, so a is +90 degrees, ca is 0 and sa is 1. Its y
        // axis (0,1,0) gives y1 0 and z1 1. With yaw and roll 0 it comes out as Up (0,0,1).
        double y1 = ca * my - sa * mz;
        double z1 = sa * my + ca * mz;
        // Ry(b) * ...
        double x2 = cb * x1 + sb * z1;
        double y2 = y1;
        double z2 = -sb * x1 + cb * z1;
        // Rz(g) * ...
        double east = cg * x2 - sg * y2;
        double north = sg * x2 + cg * y2;
        double up = z2;

        return new double[]{east, north, up};
    }
}
