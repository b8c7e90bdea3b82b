/*
 * Loads a bundled XGBoost model through the k11i Predictor and classifies one feature vector.
 * Control flows from predict to the list overload of predict_still_walk, which copies the values
 * into a float[]. The array overload then scores that array and returns the first model output.
 * init must succeed before any prediction; otherwise the -1 sentinel comes back and is reported as
 * "error".
 */
package cn.hw.ics.locsdk.classification;

import android.content.Context;
import android.util.Log;

import biz.k11i.xgboost.Predictor;
import biz.k11i.xgboost.util.FVec;

import java.io.InputStream;
import java.util.ArrayList;

public class XGBoostModel {
    private static final String TAG = "ModelLoad";
    private Predictor floorsModel;
    /**
     * filePath is not used, and the model is always read from the bundled asset. Any failure is
     * logged and gives false, and leaves floorsModel null. Later predictions then give "error".
     */
    public boolean init(String filePath, Context con) {
        try {
            // XGBoost model
             InputStream input = con.getResources().getAssets()
             .open("xgb1130_2.model");

            floorsModel = new Predictor(input);
            input.close();

        } catch (Throwable th) {
            Log.e("xgBoots", th.getMessage());
            return false;
        }

        return true;
    }

    public String predict(ArrayList<Double> stillWalkData,
                          ArrayList<Double> stairsData) {
        // stairsData is not passed on; only the first list is scored.
        return predict_still_walk(stillWalkData);
    }

    // 0 是平地， 1 是楼层
    public String predict_still_walk(ArrayList<Double> data) {
        Log.d(TAG, "In the model For floors:" + data.size());

        float[] sdata = new float[data.size()];
        for (int i = 0; i < data.size(); i++) {
            sdata[i] = data.get(i).floatValue();
        }

        // The first output is cut toward zero by the int cast, so 0.8 becomes 0 and 1.0 becomes 1.
        // The -1 sentinel means no model is loaded.
        int pred = (int) predict_still_walk(sdata);
        if (pred == -1)
            return "error";

        // Any value other than -1, 0 or 1 after the cast yields an empty string.
        String res = "";
        if (pred == 0) {
            res = "平地";
        } else if (pred == 1) {
            res = "楼层";
        }

        return res;
    }

    public float predict_still_walk(float[] data) {
        if (floorsModel == null) {
            return -1f;
        }

        // With false as the second argument, zeros in data stay real feature values rather than
        // being treated as missing.
        FVec dtrain = FVec.Transformer.fromArray(data, false);
        double[] pred = floorsModel.predict(dtrain);

        for (int i = 0; i < pred.length; i++) {
            Log.d(TAG, "Floor Detection: " + pred[i]);
        }
        // Every output is logged above, but only pred[0] is returned.
        return (float) pred[0];
    }


}
