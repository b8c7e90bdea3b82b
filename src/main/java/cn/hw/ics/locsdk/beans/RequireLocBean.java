/*
 * Request envelope that pairs an int code held in isRefresh with the previous result and a list of
 * FingerInfoBean. It also carries a single fingerinfo typed as Object and the caller-set ip,
 * device and eci. The three-argument constructor stamps the current time in milliseconds. The
 * package-private no-arg constructor leaves the timestamp at zero and the references null.
 */
package cn.hw.ics.locsdk.beans;

import java.util.List;

public class RequireLocBean {

    /**
     * These codes are static, so they are not instance state and do not travel with a serialized
     * request.
     */
    public static final int REQUEST_LOCENGINE_LTM = 1;
    public static final int REQUEST_LOCENGINE_FL = 2;
    public static final int REQUEST_LOCENGINE_PF = 3;
    public static final int REQUEST_LOCENGINE_OP = 4;
    public static final int REQUEST_LOCENGINE_LP = 5;
    public static final int REQUEST_LOCENGINE_MM = 6;
    public static final int REQUEST_FLOOR_NUM = 7;
    public static final int REQUEST_LOCENGINE_BLE = 8;

    public static final int DATA_FROM_WIFI_BLUE = 21;
    public static final int TEST=31;
    public static final int DATA_FROM_MAG = 22;// 单纯的磁场数据

    private long timestamp;
    // 请求的状态,1 3是头和尾，2是具体数据
    public static final int REQUEST_TYPE_BEGIN = 1;
    /**
     * Same values as the begin, data and end codes on FingerInfoBean.rqtype.
     */
    public static final int REQUEST_TYPE_LOC = 2;
    public static final int REQUEST_TYPE_END = 3;
    /**
     * Holds the engine type read by getEngineType and set by setEngineType.
     */
    private int isRefresh;// 需要维护的定位的方法
    /**
     * Typed as Object, so any value can be attached here.
     */
    private Object fingerinfo;// 传输的FingerInfoBean
    private List<FingerInfoBean> fingerinfoAll;// 传输的FingerInfo列表
    private PreResultBean preresult;// the server's last location, sent back with the request

    public String ip;
    public String device;
    public String eci;

    public Object getFingerinfo() {
        return fingerinfo;
    }

    public void setFingerinfo(Object fingerinfo) {
        this.fingerinfo = fingerinfo;
    }

    public List<FingerInfoBean> getFingerinfoAll() {
        return fingerinfoAll;
    }

    public void setFingerinfoAll(List<FingerInfoBean> fingerinfoAll) {
        this.fingerinfoAll = fingerinfoAll;
    }

    /**
     * The timestamp comes from System.currentTimeMillis at construction, and setTimestamp can
     * override it.
     */
    public RequireLocBean(int isRefresh, PreResultBean preresult, List<FingerInfoBean> fingerinfoAll) {
        this.isRefresh = isRefresh;
        this.preresult = preresult;
        this.fingerinfoAll = fingerinfoAll;
        this.timestamp = System.currentTimeMillis();
    }

    RequireLocBean() {
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getEngineType() {
        return isRefresh;
    }

    /**
     * Package-private, so only code in this package can change the code after construction.
     */
    void setEngineType(int engineType) {
        this.isRefresh = engineType;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
