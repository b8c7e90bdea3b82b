package cn.hw.ics.locsdk.feature.Utility;

import java.util.ArrayList;
import java.util.Collections;

/**
 * feature helper
 */
public class FeatureHelper {

    /**
     * Returns 0 for an empty list.
     */
    public static double getSum(ArrayList<Double> x) {
        double s = 0;
        for (double value : x) {
            s += value;
        }

        return s;
    }

    /**
     * get mean value of the x
     *
     * @param x data
     * @return mean
     */
    public static double getMean(ArrayList<Double> x) {
        // An empty list returns 0.0 instead of the NaN from 0/0.
        if (x.size() == 0)
            return 0.0;
        double s = 0;
        for (double value : x) {
            s += value;
        }

        return s / x.size();
    }

    /**
     * get var value of the x
     *
     * @param x data
     * @return var
     */
    public static double getVar(ArrayList<Double> x) {
        // Sizes 0 and 1 return 0.0 to avoid dividing by n - 1 = 0.
        if (x.size() == 0)
            return 0.0;
        else if (x.size() == 1)
            return 0.0;
        double m = getMean(x);
        double s = 0;
        for (double value : x) {
            s += (value - m) * (value - m);
        }
        // Sample variance with an n - 1 divisor. Example: [1, 2, 3] has mean 2 and squared
        // deviations summing to 2, so 2 / 2 = 1.
        return s / (x.size() - 1);
    }

    /**
     * get median, min, max, rang, and interquartile range value of the x
     * the return array[0]=median, [1]=min, [2]=max, [3]=range, [4]=interquartile rang
     *
     * @param x data
     * @return median
     */
    public static double[] getMedian(ArrayList<Double> x) {
        // NEED SORT!
        ArrayList<Double> tmp = new ArrayList<>();
        // Sorts a copy so the caller's list keeps its order. An empty list throws at tmp.get.
        tmp.addAll(x);
        Collections.sort(tmp);
        double[] r = new double[5];
        int s = tmp.size();
        // An even size averages the two middle values. For size 4 these are indexes 1 and 2.
        if ((s & 1) == 0)
            r[0] = (tmp.get(s / 2) + tmp.get((s / 2) - 1)) / 2.0;
        else
            r[0] = tmp.get(s / 2);
        r[1] = tmp.get(0);
        r[2] = tmp.get(tmp.size() - 1);
        r[3] = r[2] - r[1];
        // The quartiles are taken at indexes s/4 and 3s/4 with no interpolation. For s = 4 these
        // are indexes 1 and 3.
        r[4] = Math.abs(tmp.get(s / 4) - tmp.get((s * 3) / 4));
        return r;
    }

    /**
     * get kurtosis value of the x
     *
     * @param x data
     * @return kurtosis
     */
    public static double getKurtosis(ArrayList<Double> x) {
        double s = 0;
        double mean = getMean(x);
        double var = getVar(x);
        // Zero variance, which includes sizes 0 and 1, returns 0.0 before dividing by var squared.
        if (var == 0.0)
            return 0.0;
        for (Double value : x) {
            s += Math.pow((value - mean), 4);
        }
        // Not reduced by 3, so normally distributed data gives about 3.
        return s / ((x.size() - 1) * var * var);
    }

    /**
     * get skewness value of the x
     *
     * @param x data
     * @return skewness
     */
    public static double getSkewness(ArrayList<Double> x) {
        double mean = getMean(x);
        double var = getVar(x);
        // Zero variance returns 0.0 before dividing by var to the power 1.5.
        if (var == 0.0)
            return 0.0;
        double s = 0;
        for (Double value : x) {
            s += Math.pow((value - mean), 3);
        }
        return s / ((x.size() - 1) * Math.pow(var, 3.0 / 2.0));
    }

    /**
     * get rms value of the x
     *
     * @param x data
     * @return rms
     */
    public static double getRms(ArrayList<Double> x) {
        // An empty list returns 0.0 instead of dividing by zero.
        if (x.size() == 0)
            return 0.0;
        double r = 0;
        for (double value : x) {
            r += value * value;
        }
        return Math.sqrt(r / x.size());
    }

    /**
     * get spectrum deak position of the data after fft transfrom
     *
     * @param complexs data
     * @return position
     */
    public static int getSpectrumPeakPosition(Complex[] complexs){
        // Compares squared magnitudes, so no square root is needed. An empty array throws at
        // complexs[0].
        double max;
        double max1;
        int position = 0;
        Complex complex = complexs[0];
        max = Math.pow(complex.getRe(), 2) + Math.pow(complex.getIm(), 2);
        Complex complex2 = null;
        max1 = 0.0;
        for (int i = 1; i < complexs.length; i++) {
            complex2 = complexs[i];
            max1 = Math.pow(complex2.getRe(), 2) + Math.pow(complex2.getIm(), 2);
            // The strict comparison keeps the lowest index on ties.
            if (max1 > max) {
                max = max1;
                position = i;
            }
        }
        // The position is 1-based. A peak at bin 0 returns 1.
        return position + 1;
    }

    /**
     * get spectral entropy value of the data after fft transfrom
     *
     * @param complexs data
     * @return spectral entropy value
     */
    public static double getSpectralEntropy(Complex[] complexs) {
        // get The total Energy firstly
        double[] se = getSpectralEnergy(complexs);
        double spectralEnergy = 0;
        for (double value : se) {
            spectralEnergy += value;
        }
        // Zero total power returns 0.0 before dividing by it.
        if (spectralEnergy == 0.0)
            return 0.0;
        double spectralEntropy = 0;
        for (int i = 0; i < complexs.length; i++) {
            double p = (Math.pow(complexs[i].getRe(), 2) + Math.pow(complexs[i].getIm(), 2)) / spectralEnergy;
            // Uses log base 2, so two bins of equal power give 1. A bin with zero power adds
            // nothing (p log p tends to 0).
            if (p > 0)
                spectralEntropy += p * Math.log(p) / Math.log(2);
        }
        Double tmp=spectralEntropy;
        if(tmp.isNaN())
            return 0.0;
        return -spectralEntropy;
    }

    /**
     * get spectral energy value of the data after fft transfrom
     *
     * @param complexs data
     * @return spectral energy value
     */
    public static double[] getSpectralEnergy(Complex[] complexs) {
        double[] se = new double[complexs.length];
        for (int i = 0; i < complexs.length; i++) {
            Complex complex = complexs[i];
            se[i] = Math.pow(complex.getRe(), 2) + Math.pow(complex.getIm(), 2);
        }
        return se;
    }


    /**
     * get fft value of the data
     *
     * @param complexs data
     * @return the result of fft
     */
    public static double getFFT(Complex[] complexs, int index) {
        Complex complex = complexs[index];
        // Magnitude of the bin at index. The index must lie within the array.
        return Math.sqrt((complex.getRe() * complex.getRe() + complex.getIm() * complex.getIm()));
    }

    /**
     * does the fft transform
     *
     * @param x data
     * @return result
     */
    public static Complex[] fftTransform(ArrayList<Double> x) {
        int cnt = x.size();
        double[] fftArray = new double[cnt];
        for (int i = 0; i < cnt; i++) {
            fftArray[i] = x.get(i);
        }
        return FFT.FFTTransform(fftArray);
    }

    /**
     * get mean crossoing rate of the data
     *
     * @param x data
     * @return mean crossoing rate value
     */
    public static double getMeanCrossingRate(ArrayList<Double> x) {
        double res = 0;
        double mean = getMean(x);
        // Returns a raw count, not divided by length. A pair with both values equal to the mean
        // counts twice, so a constant list of n values gives 2(n - 1).
        for (int i = 0; i < x.size() - 1; i++) {
            if (x.get(i) >= mean && x.get(i + 1) <= mean)
                res++;
            if (x.get(i) <= mean && x.get(i + 1) >= mean)
                res++;
        }
        return res;
    }

    /**
     * get auto correlation of the data
     *
     * @param x data
     * @return auto correlation value
     */
    public static double getAutoCorrelation_old(ArrayList<Double> x) {
        int cnt = x.size();
        double mean = getMean(x);
        double variance = getVar(x);

        double sum = 0;
        double autoCorrelation = 0;
        for (int i = 0; i < cnt - 1; i++) {
            sum += (x.get(i) - mean) * (x.get(i + 1) - mean);
        }
        autoCorrelation = 1 / ((cnt - 1) * variance) * sum;
        return autoCorrelation;
    }

    /***
     * Rxx(τ)= ∫x(t)x(τ+t)dt
     *       = ∫x[n]x[n+m]
     *
     * @param x data
     * @return normalized lag-1 auto correlation
     */
    //自相关函数（auto correlation function）
    public static double getAutoCorrelation(ArrayList<Double> x) {
        double d1 = 0;
        double d2 = 0;
        double d3 = 0;
        // d2 sums squares of x[0..n-2]. d3 shifts that range to x[1..n-1]. The mean is not
        // removed. Example: [1, 2] gives 2 / sqrt(1 * 4) = 1. An empty list throws, and one
        // element gives 0/0 = NaN.
        for (int i = 0; i < x.size() - 1; i++) {
            d1 += x.get(i) * x.get(i + 1);
            d2 += x.get(i) * x.get(i);
        }
        d3 = d2 + x.get(x.size() - 1) * x.get(x.size() - 1) - x.get(0) * x.get(0);
        return d1 / Math.sqrt(d2 * d3);
    }

    /**
     * get mean crossing rate of the data
     *
     * @param x  data
     * @param dx the interval
     * @return mean crossing rate
     */
    public static double getMeanCrossingRate_old(ArrayList<Double> x, double dx) {
        int totalCount = x.size();
        double[] meanFiltered = new double[totalCount];
        double meanCrossingCount = 0.0;
        double mean = getMean(x);

        for (int i = 0; i < totalCount; i++) {
            meanFiltered[i] = x.get(i) - mean;
        }

        for (int i = 0; i < totalCount - 1; i++) {
            // A strict sign change is required, so values equal to the mean start or end no
            // crossing.
            if (meanFiltered[i] * meanFiltered[i + 1] < 0) {
                meanCrossingCount++;
            }
        }
        return meanCrossingCount / (dx * totalCount);
    }

    /**
     * get the integral of (integral of x)
     *
     * @param x  data
     * @param dx the interval
     * @return the integral of (integral of x)
     */
    public static double getDoubleIntegral(ArrayList<Double> x, double dx) {
        ArrayList<Double> al = new ArrayList<>();
        // Starts the running integral at 0, so the result has as many samples as x.
        al.add(0.0);
        double s = 0.0;
        for (int i = 1; i < x.size(); i++) {
            // Cumulative trapezoid rule. Example: x = [1, 1], dx = 1 gives al = [0, 1], and the
            // outer integral is 0.5.
            s += ((x.get(i)+ x.get(i - 1)) / 2.0) * dx;
            al.add(s);
        }
        return getIntegral(al, dx);
    }

    /**
     * get the integral of x
     *
     * @param x  data
     * @param dx the interval
     * @return integral of x
     */
    public static double getIntegral(ArrayList<Double> x, double dx) {
        double s = 0.0;
        // Trapezoid rule. Fewer than two samples return 0.0.
        for (int i = 1; i < x.size(); i++) {
            s += ((x.get(i) + x.get(i - 1)) / 2.0) * dx;
        }
        return s;
    }

}
