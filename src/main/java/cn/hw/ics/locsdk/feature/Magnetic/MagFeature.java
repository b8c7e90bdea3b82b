/*
 * Turns batches of three-axis magnetometer samples into a 22-value feature vector: each getFeature
 * call joins the stored previous batch with the new one, reduces every sample to its vector length
 * and hands that series to a FrameFeature.
 */
package cn.hw.ics.locsdk.feature.Magnetic;

import cn.hw.ics.locsdk.feature.Feature;
import cn.hw.ics.locsdk.feature.FrameFeature;
import cn.hw.ics.locsdk.feature.Utility.SensorDataNode;

import java.util.ArrayList;

public class MagFeature implements Feature {

    private int m_slideWindowSize;
    private FrameFeature frameFeature;
    private ArrayList<SensorDataNode> lastList = null;

    public MagFeature() {
        this(1);
    }

    public MagFeature(int slideWindowSize) {
        m_slideWindowSize = slideWindowSize;
        frameFeature = new FrameFeature(m_slideWindowSize);
    }

    @Override
    public ArrayList<Double> getFeature(ArrayList<SensorDataNode> data) {
        // The first call after construction or reInit has no previous batch, so it only stores
        // this one and returns null.
        if (lastList == null) {
            lastList = data;
            return null;
        }
        ArrayList<SensorDataNode> cur = new ArrayList<>();
        cur.addAll(lastList);
        cur.addAll(data);
        lastList = data;
        ArrayList<Double> da = new ArrayList<>();
        for (SensorDataNode sd : cur) {
            da.add(sd.module());
        }
        ArrayList<Double> frame = frameFeature.getFrameFeature(da);
        ArrayList<Double> feature = new ArrayList<>();
        // Needs at least 22 frame values, or get throws IndexOutOfBoundsException.
        for (int i = 0; i < 22; i++) {
            feature.add(frame.get(i));
        }
        return feature;
    }

    @Override
    public ArrayList<Double> getFeature2(ArrayList<Double> data) {
        return null;
    }

    @Override
    public void reInit() {
        frameFeature.reInit();
        lastList = null;
    }

    /**
     * Keeps lastList, so unlike reInit the next getFeature still pairs the stored batch with the
     * new one.
     */
    public void clearWindowData() {
        frameFeature.reInit();
    }
}
