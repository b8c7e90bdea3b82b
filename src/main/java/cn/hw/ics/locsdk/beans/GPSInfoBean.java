/*
 * Holds one GPS fix, set once in the constructor; there are no getters or setters, so the values
 * leave the object only through its fields.
 */
package cn.hw.ics.locsdk.beans;

/**
 * A GPS fix sent inside the fingerprint. Field names are the JSON keys.
 */
public class GPSInfoBean {
    private double latitude;
    private double longitude;
    private double altitude;
    private float accuracy;

    public GPSInfoBean(double latitude, double longitude, double altitude, float accuracy) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.accuracy = accuracy;
    }
}
