/*
 * Pairs a pressure value and a floor number with a list of MacBean. The list field is final and
 * starts empty, so callers fill it in place.
 */
package cn.hw.ics.locsdk.beans;

import java.util.ArrayList;
import java.util.List;

class FloorIdentityBean {
    private float press;// 大气压
    private int floor;// 楼层
    final List<MacBean> macList = new ArrayList<>();

    public float getPress() {
        return press;
    }

    void setPress(float press) {
        this.press = press;
    }

    public int getFloor() {
        return floor;
    }

    public void setFloor(int floor) {
        this.floor = floor;
    }
}
