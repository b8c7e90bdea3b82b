/*
 * Holds everything collected at one sample point: Wi-Fi and BLE MacBean lists, magnetic readings,
 * pressures, a three-value orientation and an optional trace line. The lists and the orientation
 * array start non-null, empty or zeroed, while longTraceData stays null until set. Getters hand
 * out the live objects, so callers may fill lists in place. Setters store the given reference
 * without copying.
 */
package cn.hw.ics.locsdk.beans;

import java.util.ArrayList;
import java.util.List;

public class SampleOnceResultBean {
    private List<MacBean> wifi = new ArrayList<>();
    private List<MacBean> ble = new ArrayList<>();
    private List<MagneticBean> magnetic = new ArrayList<>();

    private AtomaticLine longTraceData;
    private float[] orientation = new float[3];//当前的定向数据。

    private List<Float> pressure = new ArrayList<>();


    public List<MacBean> getWifi() {
        return wifi;
    }

    public void setWifi(List<MacBean> wifi) {
        this.wifi = wifi;
    }

    public List<MacBean> getBle() {
        return ble;
    }

    public void setBle(List<MacBean> ble) {
        this.ble = ble;
    }

    public List<MagneticBean> getMagnetic() {
        return magnetic;
    }

    public void setMagnetic(List<MagneticBean> magnetic) {
        this.magnetic = magnetic;
    }

    public AtomaticLine getLongTraceData() {
        return longTraceData;
    }

    public void setLongTraceData(AtomaticLine longTraceData) {
        this.longTraceData = longTraceData;
    }

    public float[] getOrientation() {
        return orientation;
    }

    /**
     * Accepts an array of any length; only the default has three entries.
     */
    public void setOrientation(float[] orientation) {
        this.orientation = orientation;
    }

    public List<Float> getPressure() {
        return pressure;
    }

    public void setPressure(List<Float> pressure) {
        this.pressure = pressure;
    }
}
