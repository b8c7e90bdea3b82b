/*
 * Holds two constant tables, minV and maxV, of 58 doubles each, along with small string-to-number
 * helpers.
 */
package cn.hw.ics.locsdk.classification;

public class SVMModel {
    private static final String TAG = "SVMModel";

    private double[] minV = new double[]{
            0.20194, 0.15503, 0.024157, 0.14539, 0.000014, 0.68543, 0.68487, 0.21152, 0.27024, 0.14167,
            0.020195, 0.26089, 0.006587, 0.59667, 0.57005, 0.21295, 9.0928, 0.25529, 0.065998,
            6.7274, 0.26575, 10.194, 1.2689, 0.28681, 1.5526, -0.71964, 9.5258, 23.206, 29.411, 0.97326, 2327.7, 1.511,
            2.2319, 4.0338, 2.3604, 0.72159, 1.7333, 0.15113, 0.060562, 0.003668, 0.14528, 0.002381, 0.30781,
            0.28434, 0.073243, 1.4737, -0.59487, 0.16379, 0.38513, 0.48035, 0.95544, 38.69, 1.0142, 1.0702, 0.48408, 0.39795,
            0.50302, 0.098121};

    private double[] maxV = new double[]{
            11.561, 5.455, 29.758, 12.24, 5.8632, 37.41, 37.403, 6.9004, 11.745, 5.0069,
            25.3, 12.118, 8.6376, 22.271, 19.919, 7.6825, 14.257, 8.3771, 70.188, 14.871, 9.8922, 48.407,
            47.344, 13.9, 14.143, 2.6726, 15.215, 36.353, 47.231, 0.99996, 3649.7, 402.53, 647.65,
            836.63, 533.28, 477.33, 467.92, 3.6837, 1.6494, 2.7214, 4.079, 0.78206, 12.308, 12.057,
            2.5687, 19.77, 3.1316, 3.9907, 9.3966, 12.088, 0.99957, 943.03, 119.11, 112.53, 99.618, 95.477,
            80.699, 56.794};

    private double atof(String str) {
        // Double.valueOf accepts forms such as "1.5" or "2e3". It throws NumberFormatException on
        // other text and NullPointerException on null.
        return Double.valueOf(str);
    }

    private int atoi(String str) {
        // Integer.parseInt accepts only decimal integers: "12" gives 12, while "1.5", "" or null
        // throw NumberFormatException.
        return Integer.parseInt(str);
    }
}
