/*
 * Computes the shape statistics of a single peak: an integral with a 0.01 step, the mean, a length
 * equal to the sample count times 0.01 (4 samples give 0.04), the kurtosis and the skewness. The
 * constructor copies the samples, and the fields stay zero until getPeakFeature runs calculate.
 */
package cn.hw.ics.locsdk.feature.AccelerateEliminatedGravity;

import cn.hw.ics.locsdk.feature.Utility.FeatureHelper;

import java.util.ArrayList;

public class PeakFeature {
	double volume;    // 积分
	double intensity; // 强度(均值)
	double length;      // 长度，峰值采样点数 * 0.01
	double kurtosis ;
	double skewness ;
	
	ArrayList<Double> feature;
	ArrayList<Double> data = new ArrayList<Double>();
	
	public PeakFeature(ArrayList<Double> x) {
		data.addAll(x) ;
	}
	
	private void calculate() {
		feature = new ArrayList<Double>() ;
		volume = FeatureHelper.getIntegral(data, 0.01);
		feature.add(volume) ;
		
		intensity = FeatureHelper.getMean(data);
		feature.add(intensity) ;
		
		length = data.size() * 0.01;
		feature.add(length) ;

		kurtosis = FeatureHelper.getKurtosis(data);
        feature.add(kurtosis);

        skewness = FeatureHelper.getSkewness(data);
        feature.add(skewness);
	}
	
	public ArrayList<Double> getPeakFeature() {
		calculate();
		return feature;
	}
	
	// 返回最大值
	public double getIntensity(ArrayList<Double> x) {
		double res = x.get(0);
		for(double t : x) {
			res = Math.max(res, t);
		}
		return res;
	}
	
	public double getVolume() {
		return volume;
	}
	
	public double getIntensity() {
		return intensity;
	}
	
	public double getLength() {
		return length;
	}
}
