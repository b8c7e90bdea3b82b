/*
 * Builds the floor-estimation feature vector from three extractors, all with a window size of two.
 * The accelerometer batch goes through a gravity-eliminated extractor and a normal acceleration
 * extractor, and the gyroscope batch through a gyroscope extractor. Their outputs are concatenated
 * in that order. Each extractor keeps its own previous batch, so the first call returns null, and
 * reInit resets all three together.
 */
package cn.hw.ics.locsdk.feature.Floor;

import android.util.Log;

import cn.hw.ics.locsdk.feature.AccelerateEliminatedGravity.AccFeatureEliminatedGravity;
import cn.hw.ics.locsdk.feature.AccelerateNormal.AccFeatureNormal;
import cn.hw.ics.locsdk.feature.Gyroscope.GyrFeature;
import cn.hw.ics.locsdk.feature.Utility.SensorDataNode;

import java.util.ArrayList;

@SuppressWarnings("JavaDoc")
public class FloorFeature {
    private static final String TAG = "FloorFeature";

    private int mWindowSize = 2;    // 特征窗口大小
    private AccFeatureEliminatedGravity accFeaEli = new AccFeatureEliminatedGravity(mWindowSize);
    private AccFeatureNormal accFeaNor = new AccFeatureNormal(mWindowSize);
    private GyrFeature gyrFea = new GyrFeature(mWindowSize);

    /**
     * 获取楼高估计的最终特征
     * 包含三个特征：accFeatureEli + accFeatureNor + gyrFeature
     *
     * @param acc data of Accelerate
     * @param gyr data of Gyroscope data
     * @return the feature for computing grade
     */

    public ArrayList<Double> getFeature(ArrayList<SensorDataNode> acc, ArrayList<SensorDataNode> gyr) {

        // All three extractors are called before the null check, so each stores this batch even
        // when the result is discarded.
        ArrayList<Double> accFeatureEli = accFeaEli.getAccFrameForStair(acc);
        ArrayList<Double> accFeatureNor = accFeaNor.getAccNorForFloor(acc);
        ArrayList<Double> gyrFeature = gyrFea.getGyrFrameFeature(gyr);
        if (accFeatureEli == null || accFeatureNor == null) {
            return null;
        }
        ArrayList<Double> feature = new ArrayList<>();


        feature.addAll(accFeatureEli);
        feature.addAll(accFeatureNor);
        feature.addAll(gyrFeature);

        Log.d("FloorFeature","floors_fea = 58?" + feature.size());
        return feature;
    }

    public void reInit() {
        accFeaEli.reInit();
        accFeaNor.reInit();
        gyrFea.reInit();
    }
}
