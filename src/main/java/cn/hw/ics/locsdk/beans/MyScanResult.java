/*
 * Pairs a signal level with a BSSID, both public and set at construction.
 */
package cn.hw.ics.locsdk.beans;

public class MyScanResult {
    public int level;
    public String BSSID;

    public MyScanResult(int level, String BSSID) {
        this.level = level;
        this.BSSID = BSSID;
    }
}
