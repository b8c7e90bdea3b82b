/*
 * Counts steps from accelerometer events: the anonymous listener forwards each sample to
 * onAcceleration, which updates two low-pass filters and a peak/valley state machine, increments
 * stepCnt and calls the callback. start resets every detector field before registering, while stop
 * only unregisters. getStepCnt may be called from any thread because stepCnt is volatile; all
 * other state is touched only from the sensor callbacks after start.
 */
package cn.hw.ics.locsdk.sensor.provider;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Detects steps from the accelerometer. The magnitude of the acceleration is low-pass filtered;
 * a step is a peak more than PEAK_ABOVE_BASELINE above the slowly tracked baseline (about
 * gravity) followed by a fall back to within VALLEY_ABOVE_BASELINE of it, with at least
 * MIN_STEP_INTERVAL_NS between the peaks of two steps. Walking at two steps a second gives about
 * two callbacks a second; holding still gives none.
 */
public class StepDetectionProvider {

    /** Called on the sensor thread, once per detected step. */
    public interface OnStepDataCallback {
        void onOneStep();
    }

    /** A peak must rise this far (m/s^2) above the baseline, e.g. 9.8 + 1.2 = 11.0. */
    private static final double PEAK_ABOVE_BASELINE = 1.2;
    /** The step is confirmed once the signal falls back below baseline + this (m/s^2). */
    private static final double VALLEY_ABOVE_BASELINE = 0.2;
    /** Shortest time between two steps: 280 ms, i.e. at most about 3.5 steps a second. */
    private static final long MIN_STEP_INTERVAL_NS = 280L * 1000000L;
    /** Time constant of the low-pass filter on the magnitude (cut-off about 5 Hz). */
    private static final double SMOOTH_TIME_CONSTANT_S = 0.032;
    /** Time constant of the baseline that follows gravity. */
    private static final double BASELINE_TIME_CONSTANT_S = 2.0;
    /** The baseline is kept within these bounds (m/s^2), so a long shake cannot drag it away. */
    private static final double BASELINE_MIN = 8.8;
    private static final double BASELINE_MAX = 10.8;
    /** Gaps longer than this (e.g. the sensor paused) restart the filters' time step. */
    private static final double MAX_DT_S = 0.5;

    private final SensorManager sensorManager;
    private final OnStepDataCallback callback;

    /** Steps since the last start(). Read from other threads (timers). */
    private volatile int stepCnt = 0;

    private boolean initialised = false;
    private long lastTimestamp = 0;
    /**
     * Both filters start at standard gravity; smoothed is replaced by the first real magnitude,
     * while baseline converges from there over roughly BASELINE_TIME_CONSTANT_S.
     */
    private double smoothed = SensorManager.GRAVITY_EARTH;
    private double baseline = SensorManager.GRAVITY_EARTH;
    /** True while above the peak threshold, waiting for the valley. */
    private boolean inPeak = false;
    /**
     * Top of the current peak and the time it was reached; steps are spaced by these peak times,
     * not by valley times.
     */
    private double peakValue = 0;
    private long peakTimestamp = 0;
    /** Peak time of the last counted step, 0 before the first. */
    private long lastStepTimestamp = 0;

    private final SensorEventListener listener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // Only the accelerometer is registered, and the type check keeps any other event out
            // of the detector.
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                onAcceleration(event.values[0], event.values[1], event.values[2], event.timestamp);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    public StepDetectionProvider(SensorManager sensorManager, OnStepDataCallback callback) {
        this.sensorManager = sensorManager;
        this.callback = callback;
    }

    /**
     * Resets the step count and detector state, then listens to the accelerometer at
     * SENSOR_DELAY_GAME. Does nothing more if the device has no accelerometer.
     */
    public void start() {
        // Resetting before registering makes the first new event seed the filters as a first
        // sample.
        resetState();
        stepCnt = 0;
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer != null) {
            sensorManager.registerListener(listener, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    /**
     * Stops listening. The step count is kept until the next start().
     */
    public void stop() {
        sensorManager.unregisterListener(listener);
    }

    /**
     * Steps detected since the last start().
     */
    public int getStepCnt() {
        return stepCnt;
    }

    private void resetState() {
        initialised = false;
        lastTimestamp = 0;
        smoothed = SensorManager.GRAVITY_EARTH;
        baseline = SensorManager.GRAVITY_EARTH;
        inPeak = false;
        peakValue = 0;
        peakTimestamp = 0;
        lastStepTimestamp = 0;
    }

    /**
     * Feeds one accelerometer sample (m/s^2, timestamp in ns) to the detector.
     */
    private void onAcceleration(float ax, float ay, float az, long timestampNs) {
        double magnitude = Math.sqrt(ax * ax + ay * ay + az * az);
        // The first sample only seeds the filter and the time reference, since there is no dt yet.
        if (!initialised) {
            initialised = true;
            lastTimestamp = timestampNs;
            smoothed = magnitude;
            return;
        }

        // Nanoseconds to seconds, e.g. samples 20 ms apart give dt = 0.02.
        double dt = (timestampNs - lastTimestamp) * 1e-9;
        lastTimestamp = timestampNs;
        // Equal or out-of-order timestamps are dropped, though the time reference has already
        // moved to this sample.
        if (dt <= 0) {
            return;
        }
        if (dt > MAX_DT_S) {
            // After a long gap start over from this sample instead of mixing in stale state.
            smoothed = magnitude;
            // A half-finished peak is dropped so it cannot pair with a valley after the gap; the
            // baseline keeps its value.
            inPeak = false;
            return;
        }

        // First-order low-pass filters; alpha from the real time step so the rate does not matter.
        double alpha = dt / (SMOOTH_TIME_CONSTANT_S + dt);
        // With dt = 0.02, alpha = 0.02 / 0.052 ≈ 0.385, so smoothed moves about 38% of the way to
        // each new magnitude.
        smoothed += alpha * (magnitude - smoothed);
        // With dt = 0.02, beta = 0.02 / 2.02 ≈ 0.0099, so the baseline follows the smoothed signal
        // over seconds rather than over single steps.
        double beta = dt / (BASELINE_TIME_CONSTANT_S + dt);
        baseline += beta * (smoothed - baseline);
        // The clamp keeps both thresholds near walking values; e.g. a baseline pushed to 11.5 is
        // held at 10.8, making the peak threshold 12.0.
        baseline = Math.max(BASELINE_MIN, Math.min(BASELINE_MAX, baseline));

        // Example with baseline 9.8: a peak must exceed 11.0 and its valley must drop below 10.0;
        // values in between leave the state unchanged, which gives hysteresis against jitter.
        double peakThreshold = baseline + PEAK_ABOVE_BASELINE;
        double valleyThreshold = baseline + VALLEY_ABOVE_BASELINE;

        if (smoothed > peakThreshold) {
            // Rising into, or still in, a peak: remember its top.
            if (!inPeak || smoothed > peakValue) {
                // The peak time tracks the highest point, so intervals are measured from top to
                // top.
                peakValue = smoothed;
                peakTimestamp = timestampNs;
            }
            inPeak = true;
        } else if (inPeak && smoothed < valleyThreshold) {
            // The peak is followed by a valley: count it, unless it came too soon after the last.
            inPeak = false;
            // lastStepTimestamp == 0 lets the first step through. Example: peaks at 1.00 s and
            // 1.20 s are 200 ms apart, under 280 ms, so the second is ignored and
            // lastStepTimestamp stays at 1.00 s; a peak at 1.30 s then counts.
            if (lastStepTimestamp == 0 || peakTimestamp - lastStepTimestamp >= MIN_STEP_INTERVAL_NS) {
                lastStepTimestamp = peakTimestamp;
                stepCnt++;
                if (callback != null) {
                    callback.onOneStep();
                }
            }
        }
    }
}
