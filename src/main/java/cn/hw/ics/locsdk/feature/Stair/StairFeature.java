/*
 * Builds the stair feature vector by appending, in a fixed order, gravity-removed acceleration,
 * plain acceleration and pressure features, each extractor built with a 135-sample window (45 *
 * 3). reInit and clearTranFeatureData forward to the matching method of every extractor.
 */
package cn.hw.ics.locsdk.feature.Stair;

import android.util.Log;

import cn.hw.ics.locsdk.feature.AccelerateEliminatedGravity.AccFeatureEliminatedGravity;
import cn.hw.ics.locsdk.feature.AccelerateNormal.AccFeatureNormal;
import cn.hw.ics.locsdk.feature.Pressure.PreFeature;
import cn.hw.ics.locsdk.feature.Utility.SensorDataNode;

import java.util.ArrayList;

public class StairFeature {

    private static final String TAG = "StairFeature";
    private int mWindowSize = 45 * 3;

    private AccFeatureEliminatedGravity accFeaEli = new AccFeatureEliminatedGravity(mWindowSize);
    private AccFeatureNormal accFeaNor = new AccFeatureNormal(mWindowSize);
    private PreFeature preFea = new PreFeature(mWindowSize);


    public StairFeature() {
    }

    public ArrayList<Double> getFeature(ArrayList<SensorDataNode> acc, ArrayList<Double> pre) {
        // All three extractors run before the null check, so each advances its stored batch on
        // every call. Only the first result is tested, and a null from either later one would make
        // addAll throw NullPointerException.
        ArrayList<Double> accFeatureEli = accFeaEli.getAccFrameForStair(acc);
        ArrayList<Double> accFeatureNor = accFeaNor.getAccNorForStair(acc);
        ArrayList<Double> preFeature = preFea.getPreFeaForStair(pre);
        if (accFeatureEli == null)
            return null;
        ArrayList<Double> feature = new ArrayList<>();
        feature.addAll(accFeatureEli);
        feature.addAll(accFeatureNor);
        feature.addAll(preFeature);
        Log.d(TAG, "stair_fea = 42?" + feature.size());
        return feature;
    }

    public void clearTranFeatureData() {
        accFeaEli.clearWindowData();
        accFeaNor.clearWindowData();
        preFea.clearWindowData();
    }

    public void reInit() {
        accFeaEli.reInit();
        accFeaNor.reInit();
        preFea.reInit();
    }

}
