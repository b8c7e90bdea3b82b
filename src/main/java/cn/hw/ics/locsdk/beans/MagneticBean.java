/*
 * Stores a direction string in d and a double in v, both from the constructor. Only d has
 * accessors.
 */
package cn.hw.ics.locsdk.beans;

public class MagneticBean {

    private double v;
    private String d;

    public MagneticBean() {
    }

    public MagneticBean(String direction, double values) {
        d = direction;
        v = values;
    }

    public String getDirection() {
        return d;
    }

    public void setDirection(String direction) {
        d = direction;
    }
}
