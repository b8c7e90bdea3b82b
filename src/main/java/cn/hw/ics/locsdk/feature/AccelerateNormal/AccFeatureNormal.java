/*
 * Turns consecutive batches of sensor samples into a fixed-length feature vector. Each call joins
 * the previous batch with the current one, maps every node through module(), and hands the values
 * to a FrameFeature built with the window size. The first call after construction or reInit only
 * stores its batch and returns null. getFeature, getAccNorForStair and getAccNorForFloor share the
 * stored batch, so a call to any of them advances it for the others. They differ only in how many
 * leading frame values they keep: 22, 18 and 21.
 */
package cn.hw.ics.locsdk.feature.AccelerateNormal;

import cn.hw.ics.locsdk.feature.Feature;
import cn.hw.ics.locsdk.feature.FrameFeature;
import cn.hw.ics.locsdk.feature.Utility.SensorDataNode;

import java.util.ArrayList;

@SuppressWarnings({"DuplicatedCode", "SpellCheckingInspection"})
public class AccFeatureNormal implements Feature {
    private static final String TAG = "AccFeatureNormal";  // 调试TAG
    private int m_slideWindowSize; // the size of slide window, 1 is default
    private FrameFeature frameFeature;  // to calculate the frame feature;

    public AccFeatureNormal() {
        this(1);
    }

    public AccFeatureNormal(int slideWindowSize) {
        this.m_slideWindowSize = slideWindowSize;   // the size of slide window
        frameFeature = new FrameFeature(this.m_slideWindowSize);
    }

    // Previous batch, kept by reference; null means no batch has been seen since construction or
    // reInit.
    private ArrayList<SensorDataNode> lastList = null;

    @Override
    public ArrayList<Double> getFeature(ArrayList<SensorDataNode> data) {
        if(lastList == null)
        {
            lastList = data;
            return null;
        }
        // Joining the previous and current batches makes successive windows overlap by one batch:
        // with batches of 50 samples, every call from the second on passes 100 values.
        ArrayList<SensorDataNode> cur = new ArrayList<>();
        cur.addAll(lastList);
        cur.addAll(data);
        lastList = data;
        ArrayList<Double> da = new ArrayList<>();
        for(SensorDataNode sd : cur)
        {
            da.add(sd.module());
        }
        ArrayList<Double> frame = frameFeature.getFrameFeature(da);
        ArrayList<Double>feature = new ArrayList<>();
        // getFrameFeature must return at least 22 values, otherwise get throws
        // IndexOutOfBoundsException.
        for(int i = 0;i<22;i++)
        {
            feature.add(frame.get(i));
        }
        return feature;
    }


    public ArrayList<Double> getAccNorForStair(ArrayList<SensorDataNode> data) {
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

        for (int i = 0; i < 18; i++) {
            feature.add(frame.get(i));
        }
        return feature;
    }


    public ArrayList<Double> getAccNorForFloor(ArrayList<SensorDataNode> data) {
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

        for (int i = 0; i < 21; i++) {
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
    // Unlike reInit, this keeps lastList, so the next call still joins with the last batch instead
    // of returning null.
    public void clearWindowData(){
        frameFeature.reInit();
    }
}
