/*
 * Holds one reading with its difference and mean-offset values, as built by
 * AtomaticLine.getResult. The public no-arg constructor leaves all three at zero.
 */
package cn.hw.ics.locsdk.beans;

class AtomaticLineBean {

    private double mag;
    private double diffMag;
    private double stdMag;

    public AtomaticLineBean() {
    }

    AtomaticLineBean(double mag, double diffMag, double stdMag) {
        this.mag = mag;
        this.diffMag = diffMag;
        this.stdMag = stdMag;
    }

    public double getMag() {
        return mag;
    }

    public void setMag(double mag) {
        this.mag = mag;
    }

    public double getDiffMag() {
        return diffMag;
    }

    public void setDiffMag(double diffMag) {
        this.diffMag = diffMag;
    }

    public double getStdMag() {
        return stdMag;
    }

    public void setStdMag(double stdMag) {
        this.stdMag = stdMag;
    }
}
