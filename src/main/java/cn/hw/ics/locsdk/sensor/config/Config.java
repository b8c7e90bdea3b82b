/*
 * Holds shared constants and tunable thresholds for sensor sampling, step-to-distance conversion
 * and heading handling.
 */
package cn.hw.ics.locsdk.sensor.config;

public class Config {
    private static final int numberOfHV = 1;
    public static final int SAMPLEFREQUENCY = 80;
    public static final int TIMECONSTANTLENGTH = 48;
    public static final boolean calibrateGyr = true;
    public static final boolean checkMag = true;

    public static final double RATIO = 12;// For changing step to distance
    public static final double STEP_LENGTH = 8.399999999999999;// For changing step to distance
    /**
     * Multiplying radians by this gives degrees, e.g. PI/2 * RAD2DEG = 90.
     */
    public static final double RAD2DEG = 180 / Math.PI;

    public static double straightThreshold = 30;
    public static double HDE_c = 5;
    public static double thetaCThreshold = 30;
    public static double thetaMThreshold = 30;

    /**
     * Each row holds three weights summing to 1, e.g. 0.25 + 0.7 + 0.05; there are four rows, as
     * many as dominantDirections has entries.
     */
    public static final double[][] weights = {
            {0.25, 0.7, 0.05},{0, 0.55, 0.45},
            {0.8, 0.15, 0.05},{0.2, 0.05, 0.75},
    };
    /**
     * Four headings in degrees, each 90 from the next around the circle: 87.5, 177.5, -92.5 and
     * -2.5.
     */
    public static final double[] dominantDirections={87.5,-92.5,177.5,-2.5};

    /**
     * Passed as the sampling period to registerListener, which reads it as microseconds, so 20000
     * asks for about 50 events per second.
     */
    public static final int DELAY = 20000;

}
