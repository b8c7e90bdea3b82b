/*
 * Computes the spectrum directly with two nested loops, so the cost grows with the square of the
 * frame length and any length works, not only powers of two; an empty frame gives an empty array.
 */
package cn.hw.ics.locsdk.feature.Utility;

/**
 * The discrete Fourier transform of a real frame: bin k of n is sum x[t]·e^(-2πikt/n).
 */
public class FFT {

    public static Complex[] FFTTransform(double[] x) {
        int n = x.length;
        Complex[] bins = new Complex[n];
        for (int k = 0; k < n; k++) {
            double re = 0;
            double im = 0;
            for (int t = 0; t < n; t++) {
                // Example: n = 4 and k = 1 step the angle by -π/2 per sample.
                double angle = -2 * Math.PI * k * t / n;
                re += x[t] * Math.cos(angle);
                im += x[t] * Math.sin(angle);
            }
            bins[k] = new Complex(re, im);
        }
        return bins;
    }
}
