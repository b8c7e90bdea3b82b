/*
 * Sample type names by position, which ApiSyncTaskBean.getTaskName looks up with indexes 0 to 7.
 */
package cn.hw.ics.locsdk.beans;

class Cons {

    static final String[] sampleType = new String[]{"wifi", "ble", "direction", "pressure", "orientation", "magnetic", "step", "trace"};

}
