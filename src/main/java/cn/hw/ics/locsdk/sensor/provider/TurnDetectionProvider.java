/*
 * Reports turns from gyroscope events while tracking gravity from accelerometer events, both
 * through one listener. onAccelerometer keeps a low-pass gravity vector; onGyroscope projects each
 * rate sample onto it, integrates it over time into 0.1 s frames and passes each finished frame to
 * onFrame, which keeps the sliding window and applies the turn rules. start resets everything
 * before registering the two sensors, and stop unregisters both at once. All state is used only
 * from the sensor callbacks.
 */
package cn.hw.ics.locsdk.sensor.provider;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.ArrayDeque;

/**
 * Detects the walker turning from the gyroscope's rate about the vertical axis. The rate is the
 * gyroscope vector projected on the gravity direction (low-passed accelerometer), or the z axis
 * until an accelerometer reading exists, so a tilted phone still measures the turn.
 * <p>
 * The rules are the large-turn rules of feature.Gyroscope.TurnDetection: the rate is integrated
 * into frames, and when the angle summed over the last ROUND_WINDOW frames exceeds TURNING_ANGLE
 * degrees it is a turn, the first time at once and later only after more than
 * NOT_ROUND_NUM_THRESHOLD non-turning frames. TurnDetection itself is not called, since it needs
 * the gravity estimate that only the FeatureExtraction pipeline sets (InitData) and fixed 128
 * sample, 10 ms frames (25 s windows); here a frame is FRAME_SECONDS long, so the window spans 2 s
 * and turns are reported as they happen.
 */
public class TurnDetectionProvider {

    /**
     * onTurnDetected(true) is called on the sensor thread once per detected turn.
     */
    public interface TurnDetectedCallBack {
        void onTurnDetected(boolean isCurrentTurn);
    }

    /** Length of one frame in seconds. */
    private static final double FRAME_SECONDS = 0.1;
    /** Frames summed for the turn test (as TurnDetection's roundWindow): 20 frames = 2 s. */
    private static final int ROUND_WINDOW = 20;
    /** Non-turning frames needed before another turn counts (as notRoundNumThreshold). */
    private static final int NOT_ROUND_NUM_THRESHOLD = 8;
    /** Angle in degrees the window must exceed to be a turn (as turningAngle). */
    private static final double TURNING_ANGLE = 50;
    /** Gyroscope gaps longer than this (seconds) are not integrated. */
    private static final double MAX_DT_S = 0.2;
    /** Time constant of the gravity low-pass filter in seconds. */
    private static final double GRAVITY_TIME_CONSTANT_S = 1.0;

    private final SensorManager sensorManager;
    private final TurnDetectedCallBack callback;

    /**
     * Most recent frame angles in radians, oldest first, never more than ROUND_WINDOW entries.
     */
    private final ArrayDeque<Double> angleWindow = new ArrayDeque<Double>();
    /**
     * Angle and elapsed time gathered for the frame in progress.
     */
    private double frameAngle = 0;
    private double frameTime = 0;
    /**
     * 0 means no gyroscope sample has arrived yet.
     */
    private long lastGyroTimestamp = 0;
    /**
     * True until the first turn is reported; until then notRoundNum is never increased.
     */
    private boolean isFirst = true;
    /**
     * Non-turning frames since the last reported turn.
     */
    private int notRoundNum = 0;

    /**
     * Low-pass gravity in the device frame; it is only read once gravityInitialised is set.
     */
    private final float[] gravity = new float[3];
    private boolean gravityInitialised = false;
    private long lastAccTimestamp = 0;

    private final SensorEventListener listener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            int type = event.sensor.getType();
            if (type == Sensor.TYPE_GYROSCOPE) {
                onGyroscope(event.values, event.timestamp);
            } else if (type == Sensor.TYPE_ACCELEROMETER) {
                onAccelerometer(event.values, event.timestamp);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    public TurnDetectionProvider(SensorManager sensorManager, TurnDetectedCallBack callback) {
        this.sensorManager = sensorManager;
        this.callback = callback;
    }

    /**
     * Resets the detector and listens to the gyroscope (and the accelerometer for the gravity
     * direction) at SENSOR_DELAY_GAME. Without a gyroscope no turn is ever reported.
     */
    public void start() {
        reset();
        Sensor gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (gyroscope != null) {
            sensorManager.registerListener(listener, gyroscope, SensorManager.SENSOR_DELAY_GAME);
        }
        if (accelerometer != null) {
            sensorManager.registerListener(listener, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    public void stop() {
        sensorManager.unregisterListener(listener);
    }

    private void reset() {
        angleWindow.clear();
        frameAngle = 0;
        frameTime = 0;
        lastGyroTimestamp = 0;
        isFirst = true;
        notRoundNum = 0;
        // gravity is not cleared here, but with gravityInitialised false the next accelerometer
        // sample overwrites it.
        gravityInitialised = false;
        lastAccTimestamp = 0;
    }

    private void onAccelerometer(float[] values, long timestampNs) {
        if (!gravityInitialised) {
            gravity[0] = values[0];
            gravity[1] = values[1];
            gravity[2] = values[2];
            gravityInitialised = true;
            lastAccTimestamp = timestampNs;
            return;
        }
        double dt = (timestampNs - lastAccTimestamp) * 1e-9;
        lastAccTimestamp = timestampNs;
        if (dt <= 0) {
            return;
        }
        // With samples 20 ms apart alpha = 0.02 / 1.02 ≈ 0.0196, so gravity reacts over about a
        // second and walking jolts mostly average out.
        float alpha = (float) (dt / (GRAVITY_TIME_CONSTANT_S + dt));
        for (int i = 0; i < 3; i++) {
            gravity[i] += alpha * (values[i] - gravity[i]);
        }
    }

    private void onGyroscope(float[] values, long timestampNs) {
        // The first gyroscope sample only sets the time reference.
        if (lastGyroTimestamp == 0) {
            lastGyroTimestamp = timestampNs;
            return;
        }
        double dt = (timestampNs - lastGyroTimestamp) * 1e-9;
        lastGyroTimestamp = timestampNs;
        // Samples after a gap of more than 0.2 s, or with non-increasing time, are not integrated,
        // but the reference has advanced, so integration resumes with the next sample.
        if (dt <= 0 || dt > MAX_DT_S) {
            return;
        }

        // Rate about the vertical axis in rad/s.
        double verticalRate = values[2];
        // Without a gravity estimate the z rate is used, which matches a phone lying flat.
        if (gravityInitialised) {
            double norm = Math.sqrt(gravity[0] * gravity[0] + gravity[1] * gravity[1]
                    + gravity[2] * gravity[2]);
            // dot(rate, gravity) / |gravity| is the rate about the gravity axis; with the phone
            // flat, gravity is about (0, 0, 9.8) and this reduces to values[2]. A near-zero norm
            // keeps the z fallback.
            if (norm > 1e-3) {
                verticalRate = (values[0] * gravity[0] + values[1] * gravity[1]
                        + values[2] * gravity[2]) / norm;
            }
        }

        // Rectangle-rule integration: e.g. 1 rad/s over 0.02 s adds 0.02 rad.
        frameAngle += verticalRate * dt;
        frameTime += dt;
        // A frame closes at the first sample that brings it to 0.1 s; any overshoot stays in this
        // frame, and the next frame starts from zero.
        if (frameTime >= FRAME_SECONDS) {
            onFrame(frameAngle);
            frameAngle = 0;
            frameTime = 0;
        }
    }

    /**
     * One frame's angle in radians: slides the window and applies the turn rules.
     */
    private void onFrame(double angle) {
        angleWindow.addLast(angle);
        if (angleWindow.size() > ROUND_WINDOW) {
            angleWindow.removeFirst();
        }
        // No turn test until 20 frames, about 2 s of gyroscope data after start, have been
        // collected.
        if (angleWindow.size() < ROUND_WINDOW) {
            return;
        }
        double windowSum = 0;
        for (Double a : angleWindow) {
            windowSum += a;
        }

        // 50° is about 0.873 rad; a steady 30°/s turn puts 3° in each frame, so a full window
        // holds 60° and passes. The sign is ignored, so left and right turns count alike.
        if (Math.abs(windowSum) > Math.toRadians(TURNING_ANGLE)) {
            boolean turned = false;
            if (isFirst) {
                isFirst = false;
                turned = true;
            } else if (notRoundNum > NOT_ROUND_NUM_THRESHOLD) {
                notRoundNum = 0;
                turned = true;
            }
            if (turned && callback != null) {
                // The argument is always true.
                callback.onTurnDetected(true);
            }
        } else if (!isFirst) {
            // Non-turning frames are only counted after the first turn.
            notRoundNum++;
        }
    }
}
