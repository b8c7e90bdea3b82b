/*
 * Builds pressure features from batches of readings, keeping the last batch in lastList.
 * getFeature2 yields the sample variance of the current batch alone, while getPreFeaForStair joins
 * the stored and new batches and keeps the first 8 FrameFeature values. Both methods share
 * lastList, so whichever runs first after construction or reInit only stores its batch and returns
 * null.
 */
package cn.hw.ics.locsdk.feature.Pressure;

import cn.hw.ics.locsdk.feature.Feature;
import cn.hw.ics.locsdk.feature.FrameFeature;
import cn.hw.ics.locsdk.feature.Utility.FeatureHelper;
import cn.hw.ics.locsdk.feature.Utility.SensorDataNode;

import java.util.ArrayList;

public class PreFeature implements Feature {
    private int m_slideWindowSize;
    private FrameFeature frameFeature;
    private ArrayList<Double> lastList = null;

    public PreFeature() {
        this(1);
    }

    public PreFeature(int slideWindowSize) {
        m_slideWindowSize = slideWindowSize;
        frameFeature = new FrameFeature(m_slideWindowSize);
    }

    @Override
    public ArrayList<Double> getFeature(ArrayList<SensorDataNode> data) {
        return null;
    }

    @Override
    public ArrayList<Double> getFeature2(ArrayList<Double> data) {
        if (lastList == null) {
            lastList = data;
            return null;
        }
        ArrayList<Double> cur = new ArrayList<>();
        cur.addAll(lastList);
        cur.addAll(data);
        lastList = data;
        ArrayList<Double> feature = new ArrayList<>();
        // Variance divides by n - 1, so a batch of 1, 2, 3 gives 1.0, and a batch of zero or one
        // reading gives 0.0.
        feature.add(FeatureHelper.getVar(data));
        return feature;
    }

    public ArrayList<Double> getPreFeaForStair(ArrayList<Double> data) {
        if (lastList == null) {
            lastList = data;
            return null;
        }
        ArrayList<Double> cur = new ArrayList<>();
        cur.addAll(lastList);
        cur.addAll(data);
        lastList = data;
        ArrayList<Double> frame = frameFeature.getFrameFeature(cur);
        ArrayList<Double> feature = new ArrayList<>();
        // Needs at least 8 frame values, or get throws IndexOutOfBoundsException.
        for (int i = 0; i < 8; i++) {
            feature.add(frame.get(i));
        }
        return feature;
    }

    @Override
    public void reInit() {
        frameFeature.reInit();
        lastList = null;
    }

    public void clearWindowData() {
        frameFeature.reInit();
    }
}
