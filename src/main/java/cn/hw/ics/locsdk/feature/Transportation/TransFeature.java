/*
 * Builds a transport-mode feature vector from acceleration, gyroscope, magnetometer and pressure
 * batches. It appends, in that order, gravity-removed and plain acceleration features, gyroscope
 * features, 22 magnetometer values and one pressure variance. Every extractor shares a 135-sample
 * window size and keeps state between calls, so each call's batch is paired with the batch from
 * the previous call. reInit and clearTranFeatureData forward to each extractor's matching method.
 */
package cn.hw.ics.locsdk.feature.Transportation;

import cn.hw.ics.locsdk.feature.AccelerateEliminatedGravity.AccFeatureEliminatedGravity;
import cn.hw.ics.locsdk.feature.AccelerateNormal.AccFeatureNormal;
import cn.hw.ics.locsdk.feature.Gyroscope.GyrFeature;
import cn.hw.ics.locsdk.feature.Magnetic.MagFeature;
import cn.hw.ics.locsdk.feature.Pressure.PreFeature;
import cn.hw.ics.locsdk.feature.Utility.SensorDataNode;

import java.util.ArrayList;

public class TransFeature {

    private static final String TAG = "TransFeature";
    private int mWindowSize = 45 * 3;

    private AccFeatureEliminatedGravity accFeaEli = new AccFeatureEliminatedGravity(mWindowSize);
    private AccFeatureNormal accFeaNor = new AccFeatureNormal(mWindowSize);
    private GyrFeature gyrFea = new GyrFeature(mWindowSize);
    private MagFeature magFea = new MagFeature(mWindowSize);
    private PreFeature preFea = new PreFeature(mWindowSize);


    public TransFeature() {
    }

    public ArrayList<Double> getFeature(ArrayList<SensorDataNode> acc,
                                        ArrayList<SensorDataNode> gyr,
                                        ArrayList<SensorDataNode> mag,
                                        ArrayList<Double> pre,
                                        ArrayList<SensorDataNode> cell) {
        // Every extractor is called before the null check so their stored batches stay in step.
        // Only the first result is tested, and a null from any later one would make addAll throw
        // NullPointerException.
        ArrayList<Double> accFeatureEli = accFeaEli.getFeature(acc);
        ArrayList<Double> accFeatureNor = accFeaNor.getFeature(acc);
        ArrayList<Double> gyrFeature = gyrFea.getFeature(gyr);
        ArrayList<Double> magFeature = magFea.getFeature(mag);
        ArrayList<Double> preFeature = preFea.getFeature2(pre);
        if (accFeatureEli == null)
            return null;
        ArrayList<Double> feature = new ArrayList<>();
        feature.addAll(accFeatureEli);
        feature.addAll(accFeatureNor);
        feature.addAll(gyrFeature);
        feature.addAll(magFeature);
        feature.addAll(preFeature);
        return feature;
    }

    public void clearTranFeatureData() {
        accFeaEli.clearWindowData();
        accFeaNor.clearWindowData();
        gyrFea.clearWindowData();
        magFea.clearWindowData();
        preFea.clearWindowData();
    }


    public void reInit() {
        accFeaEli.reInit();
        accFeaNor.reInit();
        gyrFea.reInit();
        magFea.reInit();
        preFea.reInit();
    }

}
