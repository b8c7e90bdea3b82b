/*
 * Contract for feature calculators: getFeature works on sensor nodes, getFeature2 on plain values,
 * and reInit resets internal state.
 */
package cn.hw.ics.locsdk.feature;

import cn.hw.ics.locsdk.feature.Utility.SensorDataNode;

import java.util.ArrayList;

public   interface Feature {
	 ArrayList<Double> getFeature(
			ArrayList<SensorDataNode> data);// 总特征计算
	 ArrayList<Double> getFeature2(
			ArrayList<Double> data);
	 public void reInit();
}
