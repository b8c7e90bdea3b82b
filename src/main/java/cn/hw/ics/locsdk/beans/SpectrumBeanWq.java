/*
 * Plain data holder for one step's magnetic readings: "Flat" and "o" x/y/z components, a yaw, a
 * turn flag and a step count, each with a getter and setter. SamplesBean keeps a list of these as
 * stepData.
 */
package cn.hw.ics.locsdk.beans;

public class SpectrumBeanWq {

    private double magXFlat;
    private double magYFlat;
    private double magZFlat;

    private double magXo;
    private double magYo;
    private double magZo;

    private double yaw;

    private boolean isTurnedFlag;

    private int stepCount;

    /**
     * Leaves every double at 0.0, the flag false and stepCount 0 until the setters are called.
     */
    public SpectrumBeanWq() {
    }

    public double getMagXo() {
        return magXo;
    }

    public void setMagXo(double magXo) {
        this.magXo = magXo;
    }

    public double getMagYo() {
        return magYo;
    }

    public void setMagYo(double magYo) {
        this.magYo = magYo;
    }

    public double getMagZo() {
        return magZo;
    }

    public void setMagZo(double magZo) {
        this.magZo = magZo;
    }

    public double getYaw() {
        return yaw;
    }

    public void setYaw(double yaw) {
        this.yaw = yaw;
    }

    /**
     * The getter is isTurnedFlag and the setter setTurnedFlag, so bean tools that map by property
     * name see the property as turnedFlag.
     */
    public boolean isTurnedFlag() {
        return isTurnedFlag;
    }

    public void setTurnedFlag(boolean isTurnedFlag) {
        this.isTurnedFlag = isTurnedFlag;
    }

    public int getStepCount() {
        return stepCount;
    }

    @Override
    public String toString() {
        // Lists all nine fields in declaration order, which makes it handy for logging one step's
        // full state.
        return "SpectrumBeanWq [magXFlat=" + magXFlat + ", magYFlat="
                + magYFlat + ", magZFlat=" + magZFlat + ", magXo=" + magXo
                + ", magYo=" + magYo + ", magZo=" + magZo + ", yaw=" + yaw
                + ", isTurnedFlag=" + isTurnedFlag + ", stepCount=" + stepCount
                + "]";
    }

    public void setStepCount(int stepCount) {
        this.stepCount = stepCount;
    }

    public double getMagXFlat() {
        return magXFlat;
    }

    public void setMagXFlat(double magXFlat) {
        this.magXFlat = magXFlat;
    }

    public double getMagYFlat() {
        return magYFlat;
    }

    public void setMagYFlat(double magYFlat) {
        this.magYFlat = magYFlat;
    }

    public double getMagZFlat() {
        return magZFlat;
    }

    public void setMagZFlat(double magZFlat) {
        this.magZFlat = magZFlat;
    }

}
