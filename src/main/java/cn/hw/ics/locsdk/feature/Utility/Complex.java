/*
 * Immutable complex value with a real and an imaginary part, made by FFT.FFTTransform for each
 * spectrum bin.
 */
package cn.hw.ics.locsdk.feature.Utility;

/**
 * A complex number: one bin of a spectrum.
 */
public class Complex {
    private final double re;
    private final double im;

    public Complex(double re, double im) {
        this.re = re;
        this.im = im;
    }

    public double getRe() {
        return re;
    }

    public double getIm() {
        return im;
    }
}
