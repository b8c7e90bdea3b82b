/*
 * Holds one GPS collection as public fields that callers fill directly, with a satellite list that
 * starts empty.
 */
package cn.hw.ics.locsdk.beans;

import android.location.GpsSatellite;

import java.util.ArrayList;
import java.util.List;

public class GpsOnceCollect {
    public List<GpsSatellite> gpsSatellites = new ArrayList<>();
    public int inView;//卫星个数
    public int inUsed;// 使用个数
    public long gpsTime;
    public long timestamp;// 接口中定义的时间戳
}
