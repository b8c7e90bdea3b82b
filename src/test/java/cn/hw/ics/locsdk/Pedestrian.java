/*
 * Feeds Robolectric's sensor manager the events of a walker holding a phone flat. The sensors are
 * added in the constructor, and steps replays 25 samples per step. Every sample shares one
 * timestamp across the sensors, and the clock advances by 20 ms after each sample.
 */
package cn.hw.ics.locsdk;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays a phone held flat by someone walking, at 50 Hz by event timestamps: each step is a 0.5 s
 * stretch whose acceleration rises 2.7 m/s^2 above gravity for 0.1 s. With a compass the phone
 * also has a magnetometer whose field points so that the phone heads the given way (0 north, 90
 * east), and a rotation vector and a gyroscope (not turning) that agree. The sensors are added
 * before the SDK asks for them.
 */
final class Pedestrian {
    private final SensorManager sensorManager;
    private final ShadowSensorManager shadow;
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private Sensor magnetometer;
    private Sensor rotationVector;
    private Sensor gyroscope;
    /**
     * Starts at 1 s and grows 20 ms per sample, which is the 50 Hz rate.
     */
    private long timestampNs = 1_000_000_000L;
    private double headingDeg;

    Pedestrian(Context context, boolean withCompass) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        shadow = shadowOf(sensorManager);
        shadow.addSensor(accelerometer);
        if (withCompass) {
            magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
            rotationVector = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
            gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
            shadow.addSensor(magnetometer);
            shadow.addSensor(rotationVector);
            shadow.addSensor(gyroscope);
        }
    }

    /**
     * Returns this for chaining; it affects only steps called afterwards, and only when a compass
     * was added.
     */
    Pedestrian heading(double deg) {
        headingDeg = deg;
        return this;
    }

    private void send(Sensor sensor, float... values) {
        shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                .setValues(values).setTimestamp(timestampNs).build(), sensor);
    }

    void steps(int n) {
        double h = Math.toRadians(headingDeg);
        // 25 samples × 20 ms = 0.5 s per step; n = 0 sends nothing.
        for (int i = 0; i < n * 25; i++) {
            int inStep = i % 25;
            // Samples 5 to 9 of each step, 5 × 20 ms = 0.1 s, read 12.5 = 9.8 + 2.7; the rest read
            // plain gravity.
            send(accelerometer, 0, 0, inStep >= 5 && inStep < 10 ? 12.5f : 9.8f);
            // Null when built without a compass, so only accelerometer events go out.
            if (magnetometer != null) {
                // flat phone: azimuth = atan2(-mx, my)
                send(magnetometer, (float) (-30 * Math.sin(h)), (float) (30 * Math.cos(h)), -40);
                // a turn of -heading about z: getOrientation gives the heading as azimuth
                send(rotationVector, 0, 0, (float) Math.sin(-h / 2), (float) Math.cos(-h / 2), 0);
                // Zero rates keep the gyroscope in line with a heading that does not change.
                send(gyroscope, 0, 0, 0);
            }
            timestampNs += 20_000_000L;
        }
    }
}
