/*
 * Checks PressureProvider, which hands barometer readings to its callback on timer ticks rather
 * than on each event. Only the newest reading since the last tick is passed on, and only once.
 * Readings are collected in a blocking queue and polled with time limits, because they arrive on
 * ticks and not during send. tearDown stops the provider so its timer does not keep running after
 * a test.
 */
package cn.hw.ics.locsdk.sensor.provider;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PressureProviderTest {

    private SensorManager sensorManager;
    private Sensor barometer;
    private final LinkedBlockingQueue<Float> got = new LinkedBlockingQueue<>();
    private PressureProvider provider;

    @Before
    public void setUp() {
        sensorManager = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        barometer = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
        shadowOf(sensorManager).addSensor(barometer);
        provider = new PressureProvider(sensorManager, got::add);
        provider.startPressureProvider();
    }

    @After
    public void tearDown() {
        provider.stopPressureProvider();
    }

    private void send(float hPa) {
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(barometer).setValues(new float[]{hPa})
                .setTimestamp(System.nanoTime()).build(), barometer);
    }

    @Test
    public void barometerReadingReachesTheCallbackOnTheNextTick() throws Exception {
        send(1013.25f);
        // The 2.5 s limit leaves room for the next tick to come.
        assertEquals(1013.25f, got.poll(2500, TimeUnit.MILLISECONDS), 0f);
    }

    @Test
    public void onlyTheLatestReadingOfATickIsHandedOnAndOnlyOnce() throws Exception {
        // Wait for a tick to have just passed, then send two readings before the next one.
        send(999f);
        // Getting 999 shows a tick has just passed, so the next two sends fall between the same
        // pair of ticks.
        assertEquals(999f, got.poll(2500, TimeUnit.MILLISECONDS), 0f);
        send(1000f);
        send(1001.5f);
        // 1000 is replaced by 1001.5 before the tick and is never handed on.
        assertEquals(1001.5f, got.poll(2500, TimeUnit.MILLISECONDS), 0f);
        // No new reading: the next tick hands on nothing.
        assertNull(got.poll(1300, TimeUnit.MILLISECONDS));
    }
}
