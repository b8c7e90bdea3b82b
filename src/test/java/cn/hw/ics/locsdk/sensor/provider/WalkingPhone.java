package cn.hw.ics.locsdk.sensor.provider;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays a phone held flat (z up, magnetic north ahead and to the right) at 50 Hz: walking is the
 * acceleration magnitude swinging 9.8 +- 2 m/s^2 at 2 steps a second, a turn is a z rate of
 * 1.5 rad/s for 1 s.
 */
final class WalkingPhone {
    private static final int[] TYPES = {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GRAVITY,
            Sensor.TYPE_LINEAR_ACCELERATION, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_MAGNETIC_FIELD,
            Sensor.TYPE_ORIENTATION};
    final Context context = RuntimeEnvironment.getApplication();
    private final SensorManager sensorManager =
            (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    private final ShadowSensorManager shadow = shadowOf(sensorManager);
    private long timestampNs = 1_000_000_000L;

    WalkingPhone() {
        for (int type : TYPES) {
            shadow.addSensor(ShadowSensor.newInstance(type));
        }
    }

    private void send(int type, float... values) {
        Sensor sensor = sensorManager.getDefaultSensor(type);
        shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                .setValues(values).setTimestamp(timestampNs).build(), sensor);
    }

    private void sample(float vertical, float forward, float turnRate) {
        send(Sensor.TYPE_ACCELEROMETER, 0, forward, 9.8f + vertical);
        send(Sensor.TYPE_GRAVITY, 0, 0, 9.8f);
        send(Sensor.TYPE_LINEAR_ACCELERATION, 0, forward, vertical);
        send(Sensor.TYPE_GYROSCOPE, 0, 0, turnRate);
        send(Sensor.TYPE_MAGNETIC_FIELD, 20, 25, -40);
        send(Sensor.TYPE_ORIENTATION, 320, 2, 1);
        timestampNs += 20_000_000L;
    }

    void walk(int steps) {
        for (int i = 0; i < steps * 25; i++) {
            double phase = 2 * Math.PI * i / 25;
            sample((float) (2 * Math.sin(phase)), (float) (1.5 * Math.cos(phase)), 0);
        }
    }

    void stand(int seconds) {
        for (int i = 0; i < seconds * 50; i++) {
            sample(0, 0, 0);
        }
    }

    /** Turns on the spot for 1 s, then stands still for 2 s. */
    void turn() {
        for (int i = 0; i < 50; i++) {
            sample(0, 0, 1.5f);
        }
        stand(2);
    }
}
