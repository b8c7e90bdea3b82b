/*
 * Tracks one BLE device by MAC. The field r holds the current RSSI as a string, and addRssi
 * replaces it with a weighted average over a bounded history. Only the two-argument constructor
 * creates that history, so addRssi needs an instance built that way. Transient fields are left out
 * of serialization, while the checked flag, time and name are not.
 */
package cn.hw.ics.locsdk.beans;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

public class BleMacBean implements Serializable {

    private boolean isChecked = false;//代表是不是被选中了
    private String m;// MAC id
    private String r;//AP rssi

    private long time;
    private String name;

    private transient int tick;

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Lowering the limit does not trim the history at once, because addRssi drops at most one old
     * entry per call.
     */
    private transient int maxCount = 100;
    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }
    public transient int callbackCount;
    private transient List<String>rssiHistory;

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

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

    public BleMacBean() {
    }

    public BleMacBean(String mac, String rssi) {
        m = mac;
        r = rssi;
        rssiHistory = new LinkedList<>();
        rssiHistory.add(rssi);
        callbackCount =0;
    }
    /**
     * Equality compares MAC only, and throws NullPointerException if the other bean's MAC is null.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof BleMacBean &&((BleMacBean)obj).m.equals(m);
    }


    /**
     * A constant hash stays consistent with MAC-only equality but puts every bean in the same hash
     * bucket.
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
        // Weights run 1 to n over total n(n+1)/2. Entries -60, -70 and -80 give (-60 - 140 - 240)
        // / 6 = -73, because integer division truncates. A non-integer entry throws
        // NumberFormatException.
        int sum = 0;
        for(int i=0;i<getCount();i++){
            sum += (i+1)*Integer.valueOf(rssiHistory.get(i));
        }
        return sum/getTotalCount();
    }

    /**
     * Stores the raw sample, drops the oldest once the count exceeds maxCount (100 by default),
     * then writes the new average back into r.
     */
    public void addRssi(String data){
        rssiHistory.add(data);
        if(getCount()>maxCount){
            rssiHistory.remove(0);
        }
        r = String.valueOf(getRssiAvg());
    }
}
