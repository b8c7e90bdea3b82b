/*
 * Keeps process-wide static readings of the magnetic field strength and the compass heading. start
 * registers accelerometer and magnetometer listeners. Each magnetic event recomputes the total
 * field strength and the heading from the latest accelerometer values. The getters return the last
 * computed values, and stop unregisters both listeners using the manager that start stored, so
 * start must run first.
 */
package cn.hw.ics.locsdk.sensor.provider;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import cn.hw.ics.locsdk.sensor.config.Config;

public class MagCollectionProvider {

    private static SensorManager sensorManager;
    private static Sensor accelerometer;
    private static Sensor mag;

    /**
     * The listeners store the event's own array here, not a copy.
     */
    private static float[] accelerometerValues = new float[3];
    private static float[] magneticFieldValues = new float[3];

    // 用于记录实时的磁场总强度
    private static double currentMagRecord = 0;
    // 用于记录当前的方位角
    private static double currentDirectionRecord = 0;

    private static final SensorEventListener magListener = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            magneticFieldValues = event.values;
            // Euclidean norm of the three axes; for example, (3, 4, 12) gives 13.
            currentMagRecord =
                    Math.sqrt(magneticFieldValues[0] * magneticFieldValues[0] +
                            magneticFieldValues[1] * magneticFieldValues[1] + magneticFieldValues[2] * magneticFieldValues[2]);
            // The heading is refreshed only on magnetic events; accelerometer events just replace
            // the stored array.
            calculateOrientation();
        }
    };

    private static final SensorEventListener accelerometerListener = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            accelerometerValues = event.values;
        }
    };

    /**
     * Builds a rotation matrix from gravity and the magnetic field, and then maps the azimuth from
     * degrees into [0, 360); for example, -30 becomes 330.
     */
    private static void calculateOrientation() {
        float[] values = new float[3];
        float[] R = new float[9];
        SensorManager.getRotationMatrix(R, null, accelerometerValues, magneticFieldValues);
        SensorManager.getOrientation(R, values);

        values[0] = (float) Math.toDegrees(values[0]);
        double currentDirection = values[0];
        currentDirectionRecord = (currentDirection + 360) % 360;
    }

    /**
     * If the sensor service is unavailable, nothing is registered and the readings stay at their
     * last values.
     */
    public static void start(Context mContext) {
        sensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            mag = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            init();
        }
    }

    private static void init() {
        sensorManager.registerListener(accelerometerListener, accelerometer, Config.DELAY);
        sensorManager.registerListener(magListener, mag, Config.DELAY);
    }

    /**
     * Unregisters each listener from all its sensors; the last readings remain readable afterward.
     */
    public static void stop() {
        sensorManager.unregisterListener(accelerometerListener);
        sensorManager.unregisterListener(magListener);
    }

    /**
     * Stays 0 until the first magnetic event arrives.
     */
    public static double getRealTimeMag() {
        return currentMagRecord;
    }

    public static double getRealTimeDirection() {
        return currentDirectionRecord;
    }

}
