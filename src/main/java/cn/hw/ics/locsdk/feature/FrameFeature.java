/*
 * Turns one frame of samples into a 73-value vector: 14 statistical and time-domain values, 7 FFT
 * bins, 50 spectral energy values, and spectral entropy and peak position. Each new vector is
 * pushed into a sliding history of at most frameWindowSize frames, and the caller receives the
 * element-wise mean of that history rather than the raw frame. reInit clears the history.
 */
package cn.hw.ics.locsdk.feature;

import cn.hw.ics.locsdk.feature.Utility.Complex;
import cn.hw.ics.locsdk.feature.Utility.FeatureHelper;

import java.util.ArrayList;

public class FrameFeature {
	/**
	 * Passed as the time step to both integral helpers.
	 */
	public static final double sampleTime = 0.01;
	private double mean, std, var, median, min, max, range, iqr, kurtosis,
			skewness, rms, integral, doubleIntegral, autoCorrelation,
			meanCrossingRate, fft0, fft1, fft2, fft3, fft4, fft5,
			fft6, spectralEntropy, spectrumPeakPosition;
	/**
	 * Oldest frame first, holding at most frameWindowSize entries.
	 */
	private ArrayList<ArrayList<Double>> lastFrame;// 过去frameWindowSize帧特征
	private double[] spectralEnergy;
	private final int frameWindowSize;
	/**
	 * Static, so every instance shares it, and it is overwritten on each calFreFea call.
	 */
	private static Complex[] complexs;// 进行FFT变换

	public double getIqr() {
		return iqr;
	}

	public double getVar() {
		return var;
	}

	public double getRms() {
		return rms;
	}

	public double getRange() {
		return range;
	}

	public double getFft2() {
		return fft2;
	}

	public FrameFeature(int slideFramewindowSize) {
		lastFrame = new ArrayList<ArrayList<Double>>();
		frameWindowSize = slideFramewindowSize;
	}

	// 计算统计特征
	private void calStaFea(ArrayList<Double> data) {
		mean = FeatureHelper.getMean(data);
		var = FeatureHelper.getVar(data);
		std = Math.sqrt(var);

		// The first five entries of the returned array are read in order as median, min, max,
		// range and iqr.
		double t[] = FeatureHelper.getMedian(data);
		median = t[0];
		min = t[1];
		max = t[2];
		range = t[3];
		iqr = t[4];
		kurtosis = FeatureHelper.getKurtosis(data);
		skewness = FeatureHelper.getSkewness(data);
		rms = FeatureHelper.getRms(data);
	}

	// 计算时域特征
	private void calTimeFea(ArrayList<Double> data) {
		integral = FeatureHelper.getIntegral(data, sampleTime);
		doubleIntegral = FeatureHelper.getDoubleIntegral(data, sampleTime);
		autoCorrelation = FeatureHelper.getAutoCorrelation(data);
		meanCrossingRate = FeatureHelper.getMeanCrossingRate(data);
	}

	// 计算频域特征
	private void calFreFea(ArrayList<Double> data) {
		complexs = FeatureHelper.fftTransform(data);
		// Only bins 0, 2, 4, 7, 9, 12 and 14 are kept, as fft0 through fft6.
		fft0 = FeatureHelper.getFFT(complexs, 0);
		fft1 = FeatureHelper.getFFT(complexs, 2);
		fft2 = FeatureHelper.getFFT(complexs, 4);
		fft3 = FeatureHelper.getFFT(complexs, 7);
		fft4 = FeatureHelper.getFFT(complexs, 9);
		fft5 = FeatureHelper.getFFT(complexs, 12);
		fft6 = FeatureHelper.getFFT(complexs, 14);
		spectralEnergy = FeatureHelper.getSpectralEnergy(complexs);
		spectralEntropy = FeatureHelper.getSpectralEntropy(complexs);
		spectrumPeakPosition = FeatureHelper.getSpectrumPeakPosition(complexs);
	}

	// 计算该帧的特征
	public ArrayList<Double> getFrameFeature(ArrayList<Double> data) {
		calStaFea(data);
		calTimeFea(data);
		calFreFea(data);
		ArrayList<Double> res = new ArrayList<Double>();
		res.add(mean);
		res.add(std);
		res.add(var);
		res.add(median);
		res.add(min);
		res.add(max);
		res.add(range);
		res.add(iqr);
		res.add(kurtosis);
		res.add(skewness);
		res.add(rms);
		res.add(integral);
		res.add(doubleIntegral);
		res.add(autoCorrelation);
		res.add(fft0);
		res.add(fft1);
		res.add(fft2);
		res.add(fft3);
		res.add(fft4);
		res.add(fft5);
		res.add(fft6);
		// spectralEnergy must hold at least 50 entries, or get throws IndexOutOfBounds.
		for (int i = 0; i < 50; i++)
			res.add(spectralEnergy[i]);
		res.add(spectralEntropy);
		res.add(spectrumPeakPosition);
		lastFrame.add(res);
		// With a window of 3, the fourth call drops the first frame. A window of 0 removes the
		// frame just added, and every entry becomes 0.0/0, which is NaN.
		if (lastFrame.size() > frameWindowSize)
			lastFrame.remove(0);
		ArrayList<Double> tmp = new ArrayList<Double>();
		for (int i = 0; i < res.size(); i++) {
			tmp.add(0.0);
		}
		// This computes the element-wise mean over the history. With a window of 2 and frame means
		// 1.0 then 3.0, the first output entry is 2.0; on the first call the frame comes back
		// unchanged.
		for (int i = 0; i < lastFrame.size(); i++) {
			for (int j = 0; j < res.size(); j++) {
				tmp.set(j, tmp.get(j) + lastFrame.get(i).get(j));
			}
		}
		for (int i = 0; i < res.size(); i++) {
			tmp.set(i, tmp.get(i) / lastFrame.size());
		}
		return tmp;
	}

	public void reInit() {
		// Clears the history so the next average starts from a single frame.
		lastFrame.clear();
	}
}
