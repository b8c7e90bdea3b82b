/*
 * Thin wrapper around XGBoostModel: initXgBoost loads the model, and predictX forwards the
 * features and returns its label text.
 */
package cn.hw.ics.locsdk.classification;

import android.content.Context;
import android.util.Log;

import cn.hw.ics.locsdk.feature.FeatureExtraction;

import java.util.ArrayList;

public class Classify {
    private static final String TAG = "Classify";
    private XGBoostModel model = new XGBoostModel();

    private final int clearStairThreshold = 5;
    private int clearStairCnt = 0;

    public boolean initXgBoost(String basePath, Context con) {
        return model.init(basePath, con);
    }

    /**
     * Only floorsFeature reaches the model, and callBack is not used. The result is "平地", "楼层",
     * "error" or an empty string.
     */
    public String predictX(ArrayList<Double> floorsFeature,
                           ArrayList<Double> stairsFeature, FeatureExtraction callBack) {
        Log.d(TAG, "------Begin XGBoost classify-----");
        return model.predict(floorsFeature, stairsFeature);
    }
}
