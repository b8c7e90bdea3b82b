/*
 * Drives feature extraction. The constructor builds a SensorDataSampleTimer that reports into
 * sensorDataCallBack, and start resets every extractor and InitData before sampling under a state
 * label. Each batch is accepted only if it holds exactly 128 accelerometer samples and
 * InitData.process succeeds. Stair features are then built from accelerometer and pressure data,
 * and floor features from accelerometer and gyroscope data. Both lists go to FeatureReady with a
 * numeric target, and stop ends sampling.
 */
package cn.hw.ics.locsdk.feature;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import cn.hw.ics.locsdk.SensorDataSampleTimer;
import cn.hw.ics.locsdk.feature.AccelerateEliminatedGravity.InitData;
import cn.hw.ics.locsdk.feature.Floor.FloorFeature;
import cn.hw.ics.locsdk.feature.Stair.StairFeature;
import cn.hw.ics.locsdk.feature.Transportation.TransFeature;
import cn.hw.ics.locsdk.feature.Utility.SensorDataNode;
import cn.hw.ics.locsdk.util.WriteLogUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class FeatureExtraction {
	private static final String TAG = "FeatureExtraction";
	Context mContext;
	SensorDataSampleTimer sensorDataSample;
    FeatureReady featureReady = null;
	/**
	 * Holds this instance so the anonymous callback can hand the outer object to FeatureReady.
	 */
	private FeatureExtraction mfeatureExtraction;

	// 特征提取集合
	TransFeature transFea = new TransFeature();
	StairFeature stairFea = new StairFeature();
	FloorFeature floorFea = new FloorFeature();
	private String res = "";
	private String current_state = "";
	private static String basePath = Environment.getExternalStorageDirectory()
			.getAbsolutePath() + File.separator;
	private static String dirPath = "RawDatax" + File.separator;
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-hh-mm-ss");
	private Date date = new Date();
	/**
	 * Fixed when the object is built: the external storage root followed by RawDatax and a
	 * separator.
	 */
	private String fileName = basePath + dirPath;

    public FeatureExtraction(Context con, FeatureReady feaReady) {
        mContext = con;
        featureReady = feaReady;
        mfeatureExtraction = this;
        sensorDataSample = new SensorDataSampleTimer(mContext, sensorDataCallBack);
    }

	/**
	 * Instance field initializers run before the constructor body, so this callback already exists
	 * when the constructor passes it to the sampler.
	 */
	SensorDataSampleTimer.SensorDataCallBack sensorDataCallBack = new SensorDataSampleTimer.SensorDataCallBack() {

		@Override
		public void onAllSensorData(ArrayList<SensorDataNode> acc, ArrayList<SensorDataNode> gyr,
									ArrayList<SensorDataNode> mag, ArrayList<Double> pre, ArrayList<SensorDataNode> cell, String state) {
			current_state = state;
			double tar;
			// The target is 0 only for "平地" and 1.0 for every other label, including the stair and
			// elevator states.
			if (current_state.equals("平地")) {
				tar = 0;
			} else {
				tar = 1.0;
			}
			//数据长度检查
			if (acc.size() != 128) {
				return;
			}

			boolean flag = false;
			try {
				// An exception leaves flag false, so that batch is dropped as well.
				flag = InitData.process(acc);
			} catch (Exception e) {
				Log.e("error ", e.getMessage());
			}
			if (!flag)
				return;
			try {
				// 得到楼梯特征
				ArrayList<Double> stairFeature = stairFea
						.getFeature(acc, pre);

				// 得到平地、楼层特征
				ArrayList<Double> floorFeature = floorFea
						.getFeature(acc, gyr);

				// Only floorFeature is checked, so stairFeature is forwarded whatever it holds.
				if (floorFeature == null || floorFeature.isEmpty())
					return;
				StringBuilder Fea = new StringBuilder();

				// Maps the state label to a digit from 0 to 5, with any unknown label giving "5".
				// For example, "上楼梯" gives "2".
				String type = "0";
				if (current_state.equals("平地"))
					type = "0";
				else if (current_state.equals("楼层"))
					type = "1";
				else if (current_state.equals("上楼梯"))
					type = "2";
				else if (current_state.equals("下楼梯"))
					type = "3";
				else if (current_state.equals("上电梯"))
					type = "4";
				else
					type = "5";

				// res becomes the digit followed by each floor feature to six decimals, each with
				// a trailing space, e.g. "2 0.123456 1.500000 ".
				Fea.append(type + " ");
				for (int i = 0; i < floorFeature.size(); i++) {
					Fea.append(String.format("%.6f", floorFeature.get(i)) + " ");
				}

				res = Fea.toString();


                //回调
                if(featureReady != null){
                	featureReady.featureCallBack(
                            floorFeature, stairFeature, mfeatureExtraction, tar);
				}

			} catch (Exception e) {
				// An exception from feature computation or from the listener is written to the log
				// file, and the batch is dropped.
				WriteLogUtil.saveLogToFile("Floor Exception" + e.getMessage());
			}
		}
	};

	public interface FeatureReady {
		public void featureCallBack(ArrayList<Double> floorFeature,
									ArrayList<Double> stairFeature, FeatureExtraction StaFeaExtract,
									double target);
	}

	public void clearTranFeatureData() {
		// Only the transportation and stair extractors are cleared here. reInit also resets
		// floorFea and InitData.
		transFea.clearTranFeatureData();
		stairFea.clearTranFeatureData();
	}

	public void reInit() {
		transFea.reInit();
		stairFea.reInit();
		floorFea.reInit();
		InitData.reInit();
	}

	public void start(String current_state) {
		// Resetting first keeps history from an earlier run out of the new run's features.
		reInit();
		sensorDataSample.start(current_state);
	}

	public void stop() {
		sensorDataSample.stop();
	}

}
