/*
 * Recognizes floor state from sensor features through one shared provider instance. init builds
 * the classifier, a four-slot sliding window and a FeatureExtraction whose callback classifies
 * each floor and stair feature pair, pushes the prediction into the window and hands the window's
 * output to every registered listener through onResultUpdatedX. init must return true before
 * startRecognition or stopRecognition, since dataProcess is only created there.
 */
package cn.hw.ics.locsdk.sensor.provider;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import cn.hw.ics.locsdk.classification.Classify;
import cn.hw.ics.locsdk.feature.FeatureExtraction;
import cn.hw.ics.locsdk.slideProcess.SlideProcess;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class FloorsRecognitionProvider {

	private static final String TAG = "TransProvider";

	/**
	 * Volatile so the double-checked locking in getInstance never hands another thread a partly
	 * built instance.
	 */
	private static volatile FloorsRecognitionProvider instance = null;
	private ArrayList<FloorsRecognitionResultListener> listenerList = new ArrayList<>();
	private FeatureExtraction dataProcess = null;
	private FeatureExtraction.FeatureReady featureReady = null;
	private Context context = null;
	private boolean isInit = false;
	private String basePath = null;

	private SlideProcess slideProcess = null;
	private SlideProcess slideProcessX = null;
	private final int slideWindowSize = 4;

	private Classify classifyX = null;

	private static String storePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
	private static String dirPath = "RawDatax" + File.separator;
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-hh-mm-ss");
	private Date date = new Date();
	private String fileName = storePath + dirPath;

	private FloorsRecognitionProvider(Context con, String path) {
		context = con;
		basePath = path;
	}

	/**
	 * A second call returns true at once; if the classifier fails to load, false is returned and
	 * isInit stays false, so a later call tries again.
	 */
	public boolean init(Context con) {
		if (isInit) {
			return true;
		}
		/** xgboost初始化*/
		classifyX = new Classify();
		// The classifier uses the con argument, while FeatureExtraction below gets the context
		// stored by the constructor.
		boolean initTag = classifyX.initXgBoost(basePath, con);
		if (!initTag) {
			return false;
		}

		slideProcessX = new SlideProcess(slideWindowSize);

		featureReady = new FeatureExtraction.FeatureReady() {
			@Override
			public void featureCallBack(ArrayList<Double> floorFeature, ArrayList<Double> stairFeature, FeatureExtraction callBack,double tar) {
				Log.d(TAG, "Enter FeatureCallBack!");
				String name = "";
				if(tar == 0.0){
					name = "0";
				}
				else{
					name = "1";
				}
				// 预测结果
				String predForXGBoost = classifyX.predictX(floorFeature, stairFeature, callBack);
				// 滑动窗口过滤
				slideProcessX.add(predForXGBoost);
				// Listeners get the window's output rather than the raw prediction.
				predForXGBoost = slideProcessX.get();
				resultUpdatedCallBackX(predForXGBoost);
			}
		};

		dataProcess = new FeatureExtraction(context, featureReady);

		isInit = true;
		return true;
	}

	/**
	 * Only the first call's context and path are kept; later arguments are ignored.
	 */
	public static FloorsRecognitionProvider getInstance(Context con, String path) {
		if (instance == null) {
			synchronized (FloorsRecognitionProvider.class) {
				if (instance == null) {
					instance = new FloorsRecognitionProvider(con, path);
				}
			}
		}
		return instance;
	}

	private void resultUpdatedCallBack(String status) {
		for (FloorsRecognitionResultListener listener : listenerList) {
			listener.onResultUpdated(status);
		}
	}

	private void resultUpdatedCallBackX(String status) {
		for (FloorsRecognitionResultListener listener : listenerList) {
			listener.onResultUpdatedX(status);
		}
	}

	public void addResultListener(FloorsRecognitionResultListener listener) {
		listenerList.add(listener);
	}

	public void removeResultListener(FloorsRecognitionResultListener listener) {
		listenerList.remove(listener);
	}

	public void startRecognition(String current_state) {
		if (slideProcessX != null) {
			// Clears the window so predictions from an earlier run don't affect the new one.
			slideProcessX.reInit();
		}
		dataProcess.start(current_state);
	}

	public void stopRecognition() {
		dataProcess.stop();
	}

}
