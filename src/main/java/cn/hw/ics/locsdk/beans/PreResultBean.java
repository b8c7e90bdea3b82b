/*
 * Reads the last location once from a JSON object in its constructor and is read-only afterwards.
 */
package cn.hw.ics.locsdk.beans;

import org.json.JSONObject;

/**
 * The server's last location: x and y in map pixels, z the floor.
 */
public class PreResultBean {
    private double x;
    private double y;
    private int z;

    public PreResultBean(JSONObject location) {
        // optDouble yields NaN when the key is missing or not numeric; optInt below yields 0, so a
        // missing floor cannot be told apart from floor 0.
        x = location.optDouble("x");
        y = location.optDouble("y");
        z = location.optInt("z");
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public int getZ() {
        return z;
    }
}
