/*
 * Plain mutable holder for a move's quadrant code and angle; the setters store any value as given,
 * so keeping the code in 1 to 4 and the angle in [0, π/2] is up to whoever fills it.
 */
package cn.hw.ics.locsdk.beans;

/**
 * The move from one point to the next: its quadrant code (1 to 4) and its angle from the x axis
 * in [0, π/2].
 */
public class PointOrientationBean {
    private int direction;
    private double angle;

    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public double getAngle() {
        return angle;
    }

    public void setAngle(double angle) {
        this.angle = angle;
    }
}
