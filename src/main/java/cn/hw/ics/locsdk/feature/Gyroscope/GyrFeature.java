/*
 * Extracts gyroscope features from consecutive batches. featureHelper joins the previous batch
 * with the current one, maps each node through module() and keeps leading values from
 * FrameFeature; it returns null on the first call after construction or reInit. getFeature also
 * appends the two turn-counting values from TurnDetection, which sees only the current batch.
 * getGyrForFloor repeats the joining logic but keeps 8 values instead of 21. It shares lastList
 * with featureHelper, so a call to either advances the stored batch.
 */
package cn.hw.ics.locsdk.feature.Gyroscope;

import cn.hw.ics.locsdk.feature.Feature;
import cn.hw.ics.locsdk.feature.FrameFeature;
import cn.hw.ics.locsdk.feature.Utility.SensorDataNode;

import java.util.ArrayList;

@SuppressWarnings({"DuplicatedCode", "Convert2Diamond", "ForLoopReplaceableByForEach"})
public class GyrFeature implements Feature {
    private static final String TAG = "GyrFeature";
    private int m_slideWindowSize; // the size of slide window, 1 is default
    private FrameFeature frameFeature;  // to calculate the frame feature;

    public GyrFeature() {
        this(1);
    }

    public GyrFeature(int slideWindowSize) {
        this.m_slideWindowSize = slideWindowSize;   // the size of slide window
        frameFeature = new FrameFeature(this.m_slideWindowSize);
    }

    private ArrayList<SensorDataNode> lastList = null;

    private ArrayList<Double> featureHelper(ArrayList<SensorDataNode> data) {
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
        // Requires getFrameFeature to return at least 21 values.
        for (int i = 0; i < 21; i++) {
            feature.add(frame.get(i));
        }
        return feature;
    }

    public ArrayList<Double> getGyrFrameFeature(ArrayList<SensorDataNode> data) {
        return featureHelper(data);
    }

    public ArrayList<Double> getGyrForFloor(ArrayList<SensorDataNode> data) {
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
        for (int i = 0; i < 8; i++) {
            feature.add(frame.get(i));
        }
        return feature;
    }

    private TurnDetection turnDetection = new TurnDetection();

    @Override
    public ArrayList<Double> getFeature(ArrayList<SensorDataNode> data) {
        // TurnDetection is not fed on the first call, since that call returns here, so its call
        // count starts with the second batch.
        ArrayList<Double> feature = featureHelper(data);
        if (feature == null){
            return null;
        }
        ArrayList<Double> turnFeature =  turnDetection.getFeature(data);
        // TurnDetection returns null when no gravity vector is available, so the result then holds
        // 21 values instead of 23.
        if(turnFeature != null && !turnFeature.isEmpty()){
            feature.addAll(turnFeature);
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
        turnDetection.reInit();
    }
    // This also wipes the turn count in TurnDetection but keeps lastList, so the next call still
    // joins with the stored batch.
    public void clearWindowData(){
        frameFeature.reInit();
        turnDetection.reInit();
    }
}
