/*
 * Builds one walking feature vector per call by running the same accelerometer samples through a
 * gravity-removed and a plain acceleration extractor, and the gyroscope samples through a
 * gyroscope extractor. The three lists are then concatenated in that fixed order. All three
 * extractors are created with the same window size of 2. reInit resets the gravity-removed and
 * gyroscope extractors; the plain one is not reset here.
 */
package cn.hw.ics.locsdk.feature.Walk;

import cn.hw.ics.locsdk.feature.AccelerateEliminatedGravity.AccFeatureEliminatedGravity;
import cn.hw.ics.locsdk.feature.AccelerateNormal.AccFeatureNormal;
import cn.hw.ics.locsdk.feature.Gyroscope.GyrFeature;
import cn.hw.ics.locsdk.feature.Utility.SensorDataNode;

import java.util.ArrayList;

public class WalkFeature {

	private int m_windowSize = 2;
	private AccFeatureEliminatedGravity accFeaEli;
	private AccFeatureNormal accFeaNor;
	private GyrFeature gyrFea;

	public WalkFeature() {
		accFeaEli = new AccFeatureEliminatedGravity(m_windowSize);
		accFeaNor = new AccFeatureNormal(m_windowSize);
		gyrFea = new GyrFeature(m_windowSize);
	}

	/**
	 * Only acc and gyr are read; mag, pre and cell are accepted but not passed on. Returns null
	 * when either acceleration extractor yields null; otherwise the result is the gravity-removed
	 * list, then the plain list, then the gyroscope list.
	 */
	public ArrayList<Double> getFeature(ArrayList<SensorDataNode> acc, ArrayList<SensorDataNode> gyr, ArrayList<SensorDataNode> mag, ArrayList<Double> pre,
	                                    ArrayList<SensorDataNode> cell) {
		ArrayList<Double> accFeatureEli = accFeaEli.getAccFrameFeature(acc);
		ArrayList<Double> accFeatureNor = accFeaNor.getFeature(acc);
		ArrayList<Double> gyrFeature = gyrFea.getGyrFrameFeature(gyr);

		if (accFeatureEli == null || accFeatureNor == null) {
			return null;
		} else {
			ArrayList<Double> feature = new ArrayList<>();
			feature.addAll(accFeatureEli);
			feature.addAll(accFeatureNor);
			feature.addAll(gyrFeature);

			return feature;
		}
	}

	public ArrayList<Double> getHorizontalVarRms() {
		return accFeaEli.getHorizontalVarRms();
	}

	/**
	 * Returns only the gravity-removed extractor's walk feature for acc; all other arguments are
	 * ignored.
	 */
	public ArrayList<Double> getFeature_test(ArrayList<SensorDataNode> acc, ArrayList<SensorDataNode> gyr, ArrayList<SensorDataNode> mag, ArrayList<Double> pre,
	                                         ArrayList<SensorDataNode> cell) {
		return accFeaEli.getWalkFeature(acc);
	}

	public void reInit() {
		accFeaEli.reInit();
		gyrFea.reInit();
	}

}
