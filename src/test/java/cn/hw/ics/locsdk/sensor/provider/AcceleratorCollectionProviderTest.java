/*
 * Drives the accelerometer collection provider through Robolectric's sensor manager. setUp
 * registers a shadow accelerometer and starts the provider. calibrate then feeds the provider its
 * first second of events, from which it picks how many later events to keep. Each test sends
 * events whose x value is a running index, so the list of ax values read back shows which samples
 * were kept, in what order, and that none comes back twice.
 */
package cn.hw.ics.locsdk.sensor.provider;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import cn.hw.ics.locsdk.beans.AcceleratorBean;

import org.junit.Before;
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
public class AcceleratorCollectionProviderTest {

    private SensorManager sensorManager;
    private Sensor accelerometer;
    private AcceleratorCollectionProvider provider;

    @Before
    public void setUp() {
        sensorManager = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        // The sensor is added before the provider is constructed and started, so the manager
        // already lists an accelerometer by then.
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensorManager).addSensor(accelerometer);
        provider = new AcceleratorCollectionProvider(sensorManager);
        provider.start();
    }

    private void send(float ax) {
        // Only x varies; y and z stay at 0.5 and 9.8, and the second argument delivers the event
        // only to listeners of this sensor.
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{ax, 0.5f, 9.8f})
                .setTimestamp(System.nanoTime()).build(), accelerometer);
    }

    /**
     * The provider measures the event rate over its first second of wall-clock time: sends
     * eventsInFirstSecond events, waits that second out, and sends the event that ends it.
     */
    private void calibrate(int eventsInFirstSecond) throws InterruptedException {
        // Calibration events carry x = -1, and no assertion expects a -1 back, so these events are
        // never part of the collection.
        for (int i = 0; i < eventsInFirstSecond; i++) {
            send(-1);
        }
        // 1050 ms rather than 1000, so the first second has surely passed on the wall clock when
        // the closing event arrives.
        Thread.sleep(1050);
        send(-1);
    }

    private static List<Float> ax(List<AcceleratorBean> beans) {
        List<Float> res = new ArrayList<>();
        for (AcceleratorBean b : beans) {
            res.add(b.getAx());
        }
        return res;
    }

    private static List<Float> range(int from, int to, int step) {
        List<Float> res = new ArrayList<>();
        // from is inclusive and to is exclusive: range(0, 30, 3) is 0, 3, ..., 27, which is ten
        // values.
        for (int i = from; i < to; i += step) {
            res.add((float) i);
        }
        return res;
    }

    @Test
    public void fastSensorIsDownSampledToAboutFiftyHertzAndCollectedInOrder() throws Exception {
        // 101 events in the first second: every third later event is kept.
        calibrate(100);
        // Indexes 0 to 29. Keeping every third, starting with the first, leaves 0, 3, ..., 27.
        for (int i = 0; i < 30; i++) {
            send(i);
        }
        List<AcceleratorBean> got = provider.getAccCollection();
        assertEquals(range(0, 30, 3), ax(got));
        // y and z are copied from the same event as x.
        assertEquals(0.5f, got.get(0).getAy(), 0f);
        assertEquals(9.8f, got.get(0).getAz(), 0f);
    }

    @Test
    public void uncollectedOverflowKeepsArrivalOrderAndEachSampleIsHandedOnOnce() throws Exception {
        calibrate(1); // a slow sensor: every event is kept
        // 61 samples: 51 fill the first buffer, the rest spill into the second one.
        for (int i = 0; i < 61; i++) {
            send(i);
        }
        // A single read returns all 61 samples in arrival order across both buffers.
        assertEquals(range(0, 61, 1), ax(provider.getAccCollection()));

        // These events arrive after the read, so only they may come back next time.
        for (int i = 61; i < 66; i++) {
            send(i);
        }
        assertEquals(range(61, 66, 1), ax(provider.getAccCollection()));
        // A read with no new events in between is empty, so each sample is handed on once only.
        assertTrue(provider.getAccCollection().isEmpty());
    }
}
