/*
 * Finds peaks in a stream of horizontal acceleration magnitudes using two thresholds: a peak opens
 * at a sample of at least 0.23 and closes at the first sample at or below 0.16. A peak is kept
 * only if it has at least four samples. For each kept peak, five shape statistics are stored in
 * parallel lists capped at 30 entries. getPeakAndSegmentFeature turns those lists into means,
 * variances and a peak rate. The getters for stationary and motorised features read those cached
 * results, so they should be called after it.
 */
package cn.hw.ics.locsdk.feature.AccelerateEliminatedGravity;

import cn.hw.ics.locsdk.feature.Utility.FeatureHelper;

import java.util.ArrayList;

public class PeakAndSegmentFeature {
	// 峰值开始 重力滤波后的加速度
	public final double peakBegin = 0.23 ;
	// 结束
	public final double peakEnd = 0.16 ;

	/**
	 * The list index lines up with volumeList, intensityList, lengthList, kurtosisList and
	 * skewnessList; addPeak appends to all of them and trims all of them together.
	 */
	ArrayList<ArrayList<Double>> peakList = new ArrayList<ArrayList<Double>>(); // 存放峰值的数据,每个峰值包括:体积(积分)、强度(均值)、持续时间、峭度、偏度
	ArrayList<Double> volumeList = new ArrayList<Double>() ;
	ArrayList<Double> intensityList = new ArrayList<Double>() ;
	ArrayList<Double> lengthList = new ArrayList<Double>() ;
	ArrayList<Double> kurtosisList = new ArrayList<Double>() ;
	ArrayList<Double> skewnessList = new ArrayList<Double>() ;

	/**
	 * This is the most recent accepted peak; it is null until the first peak closes and again
	 * after reInit.
	 */
	PeakFeature lastPeak = null ;

	double peakFrequency;// 峰值的频率: 累计峰值个数/累计数据点数
	double stationaryDuration; // 静止持续时间
	double stationaryFrequency; // 静止出现的频率
	
	double volumeVar ;
	double volumeMean ;
	double intensityVar ;
	double intensityMean ;
	double lengthVar ;
	double lengthMean ;
	double kurtosisVar ;
	double kurtosisMean ;
	double skewnessVar ;
	double skewnessMean ;
	
	/**
	 * Holds the samples of the peak that is currently open, and together with isBegin carries a
	 * peak across receiveData calls.
	 */
	ArrayList<Double > peakCachedata = new ArrayList<Double>() ;
	private boolean isBegin = false; 
	private int dataSize = 0;
	private int peakCount = 0; // peaks since reInit, counted alongside dataSize
	private final int maxPeakSize = 30 ;
	
	public PeakAndSegmentFeature() {

	}

	public ArrayList<Double> getPeakAndSegmentFeature() {
		// 1)-5) volume、intensity、length、峭度、偏度 的均值
		// 6)-10) 上述各量的方差
		// 11) 峰值频率
		// 峰值少于3个时全部为0
		ArrayList<Double> feature = new ArrayList<Double>() ;
		// peakList never shrinks below 30 except in reInit, so once three peaks exist this branch
		// keeps being taken until the next reset.
		if(peakList.size() >= 3){
			volumeMean = FeatureHelper.getMean(volumeList) ;
			volumeVar = FeatureHelper.getVar(volumeList) ;

			intensityMean = FeatureHelper.getMean(intensityList) ;
			intensityVar = FeatureHelper.getVar(intensityList) ;

			lengthMean = FeatureHelper.getMean(lengthList) ;
			lengthVar = FeatureHelper.getVar(lengthList) ;

			kurtosisMean = FeatureHelper.getMean(kurtosisList) ;
			kurtosisVar = FeatureHelper.getVar(kurtosisList) ;

			skewnessMean = FeatureHelper.getMean(skewnessList) ;
			skewnessVar = FeatureHelper.getVar(skewnessList) ;

			// Both counts run since reInit, though peakList holds at most 30 peaks. Example: 60
			// peaks over 3000 samples gives 0.02. With 3 or more peaks, dataSize is at least 12.
			peakFrequency = 1.0 * peakCount / dataSize ;

			feature.add(volumeMean) ;
			feature.add(intensityMean) ;
			feature.add(lengthMean) ;
			feature.add(kurtosisMean) ;
			feature.add(skewnessMean) ;
            feature.add(volumeVar) ;
            feature.add(intensityVar) ;
            feature.add(lengthVar) ;
            feature.add(kurtosisVar) ;
            feature.add(skewnessVar) ;
            
            feature.add(peakFrequency) ;

		} else {
			for(int i=0;i<11; i++) {
				feature.add(0.0) ;
			}
		}
		return feature;
	}


	/**
	 * Example: the samples 0.1, 0.25, 0.3, 0.2, 0.17, 0.15 open a peak at 0.25 and cache 0.25,
	 * 0.3, 0.2 and 0.17, then close it at 0.15, and with four samples it is recorded. A value
	 * between 0.16 and 0.23 that arrives while no peak is open is ignored.
	 */
	public void receiveData(ArrayList<Double> x) {
		dataSize += x.size();
		for(int i=0; i<x.size(); ++i) {
			double cur = x.get(i);
			if(isBegin) {
				if(cur > peakEnd) {
					peakCachedata.add(cur);
				}else {
					isBegin = false;
					/**
					 *  峰值至少需要4个采样点才记录
					 */
					if(peakCachedata.size()>3) {
						// addPeak copies the cache before the clear on the next line, so clearing
						// it does not alter the stored peak.
						addPeak() ;
					}
					peakCachedata.clear();
				}
			} else {
				if(cur >= peakBegin) {
					isBegin = true;
					peakCachedata.add(cur);
				}
			}
		}
	}

	// 计算峰值的各个特征量，并更新各列表(最多保留maxPeakSize个)
	private void addPeak() {
		lastPeak = new PeakFeature(peakCachedata) ;
		ArrayList<Double > ar = lastPeak.getPeakFeature() ;

		peakList.add(ar) ;
		peakCount++;
		volumeList.add(ar.get(0));
		intensityList.add(ar.get(1)) ;
		lengthList.add(ar.get(2));
		kurtosisList.add(ar.get(3)) ;
		skewnessList.add(ar.get(4)) ;

		// Only one entry is added per call, so removing a single oldest element keeps every list
		// at 30 entries or fewer; peakCount is not trimmed.
		if(peakList.size() > maxPeakSize) {
			peakList.remove(0);
			volumeList.remove(0);
			intensityList.remove(0) ;
			lengthList.remove(0);
			kurtosisList.remove(0) ;
			skewnessList.remove(0) ;
		}
	}

	public void reInit() {
        dataSize = 0;
        peakCount = 0;
        peakList.clear();
        volumeList.clear();
        intensityList.clear();
        lengthList.clear();
        kurtosisList.clear();
        skewnessList.clear();
        isBegin = false;
        peakCachedata.clear();

        peakFrequency = 0;
        stationaryDuration = 0;
        stationaryFrequency = 0;

        volumeVar = 0 ;
        volumeMean = 0 ;
        intensityVar = 0 ;
        intensityMean = 0 ;
        lengthVar = 0 ;
        lengthMean = 0 ;
        kurtosisVar = 0 ;
        kurtosisMean = 0 ;
        skewnessVar = 0 ;
        skewnessMean = 0 ;

        lastPeak = null ;
	}
	public double getLengthVar() {
		return lengthVar ;
	}
	public double getPeakFrequency() {
		return peakFrequency ;
	}
	
	// 稳定特征
	public ArrayList<Double> getStationaryFeature() {
		ArrayList<Double> res = new ArrayList<Double>();
		if(lastPeak != null) {
			res.add(lastPeak.getVolume());
			res.add(lastPeak.getLength());
		} else {
			res.add(0.0);
			res.add(0.0);
		}

		res.add(getLengthVar());
		res.add(getPeakFrequency());
		return res;
	}
	
	/**
	 * Like getStationaryFeature, but it also includes the last peak's mean intensity, which gives
	 * five values.
	 */
	public ArrayList<Double> getMotorisedFeature() {
		ArrayList<Double> res = new ArrayList<Double>();
		if(lastPeak != null) {
			res.add(lastPeak.getVolume());
			res.add(lastPeak.getIntensity());
			res.add(lastPeak.getLength());
		} else {
			res.add(0.0);
			res.add(0.0);
			res.add(0.0);
		}

		res.add(getLengthVar());
		res.add(getPeakFrequency());
		return res;
	}

	
}
