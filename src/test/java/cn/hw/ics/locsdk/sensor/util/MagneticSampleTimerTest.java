package cn.hw.ics.locsdk.sensor.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import cn.hw.ics.locsdk.sensor.provider.MagCollectionProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MagneticSampleTimerTest {

    private SensorManager sensorManager;

    private void send(Sensor s, float... values) {
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(s).setValues(values).setTimestamp(System.nanoTime()).build(), s);
    }

    /** Whether the timer has sampled value (within 0.01); the list is copied off the timer thread. */
    private static boolean sampled(List<Double> live, double value) {
        for (Double d : new ArrayList<>(live)) {
            if (d != null && Math.abs(d - value) < 0.01) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void timerSamplesFieldStrengthAndHeadingOfTheCollectionProvider() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor mag = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensorManager).addSensor(acc);
        shadowOf(sensorManager).addSensor(mag);

        MagneticSampleTimer timer = new MagneticSampleTimer(context);
        timer.start();
        try {
            // Lying flat, top edge towards 250 degrees; field 22 uT north, 40 uT down.
            double h = Math.toRadians(250);
            send(acc, 0f, 0f, 9.81f);
            send(mag, (float) (-22 * Math.sin(h)), (float) (22 * Math.cos(h)), -40f);
            assertEquals(45.6508, MagCollectionProvider.getRealTimeMag(), 1e-3);
            assertEquals(250.0, MagCollectionProvider.getRealTimeDirection(), 0.01);

            long deadline = System.currentTimeMillis() + 2000;
            while (!(sampled(timer.getMagList(), 45.6508) && sampled(timer.getDirectionList(), 250.0))
                    && System.currentTimeMillis() < deadline) {
                Thread.sleep(20);
            }
            assertTrue(sampled(timer.getMagList(), 45.6508));
            assertTrue(sampled(timer.getDirectionList(), 250.0));
        } finally {
            timer.stop();
        }

        // After stop the collection provider no longer listens.
        send(mag, 0f, 22f, -40f);
        assertEquals(250.0, MagCollectionProvider.getRealTimeDirection(), 0.01);
    }
}
