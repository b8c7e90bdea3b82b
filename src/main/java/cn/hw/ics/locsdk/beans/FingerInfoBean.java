/*
 * Bundles one round of collected data for a request: scan lists, magnetic readings, orientation,
 * pressure, steps, direction, trace and device details. The rqtype value marks begin, data or end.
 * A transient array of nine flags, kept out of serialization, records which data types a caller
 * has filled. setDataFlag and clearFlag change one index, and hasData reports either one index or
 * whether any flag is set.
 */
package cn.hw.ics.locsdk.beans;

import java.util.List;

/**
 * 通用版终端的接口调用的json信息的包装类
 */
public class FingerInfoBean {

    public List<MacBean> blelist;
    public List<MacBean> wifilist;
    public List<MagneticBean> maglist;
    public HorizonOrientationBean orientation;
    public BsBean bs;

    public Long timestamp;

    public Integer rqtype;// 1 3是头和尾，2是具体数据

    public Double pressure;
    public Integer stepCount;//步数
    public Double direction;// degree, minus(-) or positive(+)
    public Double directionOld; // 0-360
    public List<AcceleratorBean> accdata;
    public Double angle;// 角度
    public Integer isStair;// 上下楼 0：平路 1：上楼 2：下楼
    private GPSInfoBean gpsloc;

    public String ip;
    public String device;//手机设备编号
    public String eci;
    public AtomaticLine tracdata;//行走轨迹数据

    public List<SpectrumBeanWq> stepdata;

    private final transient boolean[] flags = new boolean[9];

    public String getEci() {
        return eci;
    }

    public int getRqtype() {
        return rqtype;
    }

    public void setRqtype(int rqtype) {
        this.rqtype = rqtype;
    }

    /**
     * Unboxing throws NullPointerException while timestamp is still null, which it is until
     * setTimestamp or a direct assignment.
     */
    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setEci(String eci) {
        this.eci = eci;
    }

    public GPSInfoBean getGpsloc() {
        return gpsloc;
    }

    public void setGpsloc(GPSInfoBean gpsloc) {
        this.gpsloc = gpsloc;
    }

    public FingerInfoBean(int rqtype) {
        this.rqtype = rqtype;
        for (int i = 0; i < 9; i++) {
            flags[i] = false;
        }
    }

    public String getDevice() {
        return this.device;
    }

    /**
     * Valid types are 0 to 8, and any other index throws ArrayIndexOutOfBoundsException.
     */
    public void setDataFlag(int type) {
        flags[type] = true;
    }

    public void clearFlag(int type) {
        flags[type] = false;
    }

    public boolean hasData(int type) {
        return flags[type];
    }

    public boolean hasData() {
        for (boolean flag : flags) {
            if (flag) return true;
        }
        return false;
    }
}
