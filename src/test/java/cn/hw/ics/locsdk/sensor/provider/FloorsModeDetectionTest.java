package cn.hw.ics.locsdk.sensor.provider;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FloorsModeDetectionTest {

    private final List<String> results = new CopyOnWriteArrayList<>();
    private SensorManager sensorManager;
    private Sensor acc, gyr, mag, pre;

    @Test
    public void flatWalkGivesFlatAndStairWalkGivesFloorChange() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        acc = addSensor(Sensor.TYPE_ACCELEROMETER);
        gyr = addSensor(Sensor.TYPE_GYROSCOPE);
        mag = addSensor(Sensor.TYPE_MAGNETIC_FIELD);
        pre = addSensor(Sensor.TYPE_PRESSURE);

        FloorsModeDetection detection = new FloorsModeDetection(app);
        assertTrue(detection.init());
        detection.addListener(new FloorsRecognitionResultListener() {
            @Override
            public void onResultUpdated(String status) {
            }

            @Override
            public void onResultUpdatedX(String status) {
                results.add(status);
            }
        });

        // level walk: 2 steps a second, light bounce, steady pressure
        assertEquals("平地", walk(detection, 2.0, 1.8, 1.2, 0.4, 0));
        // up the stairs: slower, heavier steps, pressure falling as the floors go by
        assertEquals("楼层", walk(detection, 1.4, 3.6, 0.5, 0.8, -0.04));
    }

    private Sensor addSensor(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        shadowOf(sensorManager).addSensor(sensor);
        return sensor;
    }

    /**
     * The SDK samples the latest readings on its own 10 ms timer, so the readings follow real
     * time; the first result comes after 7 windows of 128 samples (about 9 s).
     */
    private String walk(FloorsModeDetection detection, double stepHz, double bounce, double forward,
                        double sway, double hPaPerSecond) throws InterruptedException {
        results.clear();
        assertTrue(detection.start("平地"));
        long start = System.nanoTime();
        while (results.isEmpty() && System.nanoTime() - start < 40_000_000_000L) {
            long now = System.nanoTime() - start;
            double t = now / 1e9, w = 2 * Math.PI * stepHz * t;
            double up = bounce * Math.sin(w) + 0.3 * bounce * Math.sin(2 * w + 0.5);
            send(acc, now, (float) (forward * Math.cos(w)), (float) (0.5 * forward * Math.sin(w / 2)),
                    (float) (9.81 + up));
            send(gyr, now, (float) (sway * Math.sin(w / 2)), (float) (0.5 * sway * Math.sin(w)),
                    (float) (0.3 * sway * Math.sin(w / 2 + 1)));
            send(mag, now, 22f, 4f, -38f);
            send(pre, now, (float) (1013.25 + hPaPerSecond * t));
            Thread.sleep(2);
        }
        detection.stop();
        return results.isEmpty() ? null : results.get(0);
    }

    private void send(Sensor sensor, long timestamp, float... values) {
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setValues(values).setTimestamp(timestamp).build(), sensor);
    }
}
