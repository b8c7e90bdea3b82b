/*
 * Holds one scanned access point by MAC, with its RSSI as a string in r. addRssi keeps a history
 * of raw samples capped at maxCount (100 by default) and replaces r with their position-weighted
 * average. Only the two-argument constructor creates that history, so addRssi needs such an
 * instance. Transient fields are left out of serialization.
 */
package cn.hw.ics.locsdk.beans;

import java.util.LinkedList;
import java.util.List;

public class MacBean {

    private String m;// MAC id
    private String r;//AP rssi

    private transient int tick;

    private transient int maxCount = 100;
    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }
    public transient int callbackCount;
    private transient List<String>rssiHistory;

    public String getMac() {
        return m;
    }

    public void setMac(String mac) {
        m = mac;
    }

    public String getRssi() {
        return r;
    }

    public void setRssi(String rssi) {
        r = rssi;
    }

    public int getTick() {
        return tick;
    }

    public void setTick(int tick) {
        this.tick = tick;
    }

    public MacBean() {
    }

    public MacBean(String mac, String rssi) {
        m = mac;
        r = rssi;
        rssiHistory = new LinkedList<>();
        rssiHistory.add(rssi);
        callbackCount =0;
    }
    /**
     * Beans are equal by MAC alone, and a null MAC in the other bean throws NullPointerException.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof MacBean &&((MacBean)obj).m.equals(m);
    }


    /**
     * The constant hash keeps equal beans hashing alike, at the cost of a single bucket.
     */
    @Override
    public int hashCode() {
        return 1;
    }

    private int getCount()
    {
        return rssiHistory.size();
    }

    private int getTotalCount(){
        int rst=0;
        for(int i=1;i<=getCount();i++){
            rst+=i;
        }
        return rst;
    }

    // 按位置加权的 rssi 平均值，越新的数据权重越大
    private int getRssiAvg(){
        // Entries -50 and -80 give (1*-50 + 2*-80) / (1+2) = -210 / 3 = -70.
        int sum = 0;
        for(int i=0;i<getCount();i++){
            sum += (i+1)*Integer.valueOf(rssiHistory.get(i));
        }
        return sum/getTotalCount();
    }

    public void addRssi(String data){
        rssiHistory.add(data);
        if(getCount()>maxCount){
            rssiHistory.remove(0);
        }
        r = String.valueOf(getRssiAvg());
    }
}
