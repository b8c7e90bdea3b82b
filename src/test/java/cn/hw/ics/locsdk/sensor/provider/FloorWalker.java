/*
 * Simulates a phone carried on a walk by pushing accelerometer, gyroscope, magnetometer and
 * barometer readings straight to the listeners of Robolectric's sensor manager. The constructor
 * registers the four sensors. walk then loops on the test thread, computing every reading from the
 * real time elapsed, until the caller's condition holds or 40 s pass. Step rate, vertical bounce,
 * forward swing, sway and pressure slope are the caller's parameters.
 */
package cn.hw.ics.locsdk.sensor.provider;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays a phone carried on a walk for floor recognition: accelerometer, gyroscope, magnetometer
 * and barometer, added before the SDK asks for them.
 */
public final class FloorWalker {
    private final ShadowSensorManager shadow;
    /**
     * Kept so each reading goes only to the listeners of its own sensor.
     */
    private final Sensor acc, gyr, mag, pre;

    public FloorWalker(Context context) {
        // Shadow of the context's sensor manager. The sensors added through it are the ones the
        // SDK finds.
        shadow = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
        acc = addSensor(Sensor.TYPE_ACCELEROMETER);
        gyr = addSensor(Sensor.TYPE_GYROSCOPE);
        mag = addSensor(Sensor.TYPE_MAGNETIC_FIELD);
        pre = addSensor(Sensor.TYPE_PRESSURE);
    }

    private Sensor addSensor(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        shadow.addSensor(sensor);
        return sensor;
    }

    /**
     * Walks until done holds, at most 40 s. The SDK samples the latest readings on its own 10 ms
     * timer, so the readings follow real time; the first result comes after 7 windows of 128
     * samples (about 9 s).
     */
    public void walk(double stepHz, double bounce, double forward, double sway, double hPaPerSecond,
                     BooleanSupplier done) throws InterruptedException {
        long start = System.nanoTime();
        // The loop stops when done holds or after 40 s of real time. Callers treat the timeout as
        // giving no result.
        while (!done.getAsBoolean() && System.nanoTime() - start < 40_000_000_000L) {
            long now = System.nanoTime() - start;
            // w is the step phase: at 2 steps a second and t = 0.25 s, w = π.
            double t = now / 1e9, w = 2 * Math.PI * stepHz * t;
            // Vertical bounce is a step-rate sine plus a smaller second harmonic. At w = π the
            // first term is 0 and the second is 0.3·bounce·sin 0.5, about 0.26 for a bounce of
            // 1.8.
            double up = bounce * Math.sin(w) + 0.3 * bounce * Math.sin(2 * w + 0.5);
            // Forward acceleration follows the step, while the sideways axis and the gyroscope
            // sway at half the step rate, one swing per two steps.
            send(acc, now, (float) (forward * Math.cos(w)), (float) (0.5 * forward * Math.sin(w / 2)),
                    (float) (9.81 + up));
            send(gyr, now, (float) (sway * Math.sin(w / 2)), (float) (0.5 * sway * Math.sin(w)),
                    (float) (0.3 * sway * Math.sin(w / 2 + 1)));
            send(mag, now, 22f, 4f, -38f);
            // Pressure changes linearly from 1013.25 hPa: at -0.04 hPa/s, after 10 s it reads
            // 1012.85.
            send(pre, now, (float) (1013.25 + hPaPerSecond * t));
            // The 2 ms pause keeps a fresh reading available for each 10 ms sample the SDK takes,
            // so 7 windows of 128 samples take 7 × 128 × 10 ms = 8.96 s.
            Thread.sleep(2);
        }
    }

    /**
     * Timestamps are nanoseconds since the walk began.
     */
    private void send(Sensor sensor, long timestamp, float... values) {
        shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setValues(values).setTimestamp(timestamp).build(), sensor);
    }
}
