/*
 * Describes a sync task as sample-type indexes plus a period, and getTaskName turns the indexes
 * into names through Cons.sampleType.
 */
package cn.hw.ics.locsdk.beans;

import java.util.List;

public class ApiSyncTaskBean {

    public List<Integer> srcIndex;
    private int periodRate;


    public ApiSyncTaskBean(List<Integer> srcIndex,int periodRate) {
        this.srcIndex = srcIndex;
        this.periodRate = periodRate;
    }


    public int getPeriodRate() {
        return periodRate;
    }
    // 获取 String，秒为单位
    public String getPeriodString(){
        return periodRate + "s";
    }

    /**
     * Each index adds "&" and its name, so [0, 5] gives "&wifi&magnetic" and an empty list gives
     * an empty name. An index outside 0 to 7 throws ArrayIndexOutOfBoundsException.
     */
    public String getTaskName(){
        String name = "";
        for(int i : srcIndex){
            name = name + "&" + Cons.sampleType[i];
        }
        return name;
    }
}
