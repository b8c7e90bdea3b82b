/*
 * Checks StepDetectionProvider with synthetic accelerometer events at 50 Hz, timestamped from t,
 * which the helpers move forward. A step needs a peak more than 1.2 m/s^2 above gravity that falls
 * back again, at least 280 ms after the previous step. The callback counts calls, and getStepCnt
 * must agree with that count and go back to zero on a new start.
 */
package cn.hw.ics.locsdk.sensor.provider;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StepDetectionProviderTest {

    /**
     * Nanoseconds per millisecond, for event timestamps.
     */
    private static final long MS = 1000000L;

    private SensorManager sensorManager;
    private Sensor accelerometer;
    private final AtomicInteger calls = new AtomicInteger();
    private StepDetectionProvider provider;
    private long t;

    @Before
    public void setUp() {
        sensorManager = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensorManager).addSensor(accelerometer);
        provider = new StepDetectionProvider(sensorManager, calls::incrementAndGet);
        provider.start();
        // Timestamps start from 1 s.
        t = 1000 * MS;
    }

    /** One accelerometer event of the given magnitude (phone upright in a pocket: along y). */
    private void send(double magnitude, long stepMs) {
        // t moves before the event is built, so the first event comes at 1 s plus the gap.
        t += stepMs * MS;
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{0.3f, (float) magnitude, 0.2f})
                .setTimestamp(t).build(), accelerometer);
    }

    /** 50 Hz samples of gravity plus a sine of the given amplitude and frequency. */
    private void walk(double amplitude, double hz, double seconds) {
        for (int i = 0; i < seconds * 50; i++) {
            // At 2 Hz each cycle spans 25 samples, so 5 s holds ten peaks 3 m/s^2 above gravity.
            send(9.8 + amplitude * Math.sin(2 * Math.PI * hz * i / 50.0), 20);
        }
    }

    /** Bumps of +4 m/s^2 lasting 60 ms, one every periodMs. */
    private void bumps(int count, int periodMs) {
        for (int b = 0; b < count; b++) {
            for (int ms = 20; ms <= periodMs; ms += 20) {
                // The samples at 20, 40 and 60 ms of each period read 13.8 and the rest 9.8, so
                // each bump falls back within its period.
                send(ms <= 60 ? 13.8 : 9.8, 20);
            }
        }
    }

    @Test
    public void walkingAtTwoStepsASecondGivesTwoCallsASecondAndStandingStillNone() {
        // Standing still: small hand tremor around gravity for 3 s.
        for (int i = 0; i < 150; i++) {
            // A 0.3 amplitude stays far under the threshold.
            send(9.8 + 0.3 * Math.sin(i * 1.7), 20);
        }
        assertEquals(0, calls.get());

        walk(3.0, 2.0, 5.0);
        // Ten peaks in 5 s; the range allows one to be missed at an edge.
        assertTrue("steps: " + calls.get(), calls.get() >= 9 && calls.get() <= 10);
        assertEquals(calls.get(), provider.getStepCnt());
    }

    @Test
    public void stepsNeedAPeakAboveThresholdThatFallsBackAndAre280MsApart() {
        // Swaying 1.0 m/s^2 above gravity stays under the 1.2 m/s^2 peak threshold.
        walk(1.0, 2.0, 3.0);
        assertEquals(0, calls.get());

        // A jolt that stays up never falls back, so it is no step.
        for (int i = 0; i < 20; i++) {
            send(13.8, 20);
        }
        assertEquals(0, calls.get());
        send(9.8, 600); // a long gap drops the pending peak
        for (int i = 0; i < 50; i++) {
            send(9.8, 20);
        }
        assertEquals(0, calls.get());

        // Bumps 300 ms apart each count; bumps 200 ms apart count every other one, by timestamps.
        bumps(6, 300);
        assertEquals(6, calls.get());
        bumps(10, 200);
        // At 200 ms the first bump comes too soon and is dropped, and the next one is 400 ms after
        // the last step and counts. So ten bumps add five.
        assertEquals(6 + 5, calls.get());

        // A new start counts from zero again.
        provider.start();
        assertEquals(0, provider.getStepCnt());
        bumps(2, 300);
        // Two bumps 300 ms apart after the restart give exactly two.
        assertEquals(2, provider.getStepCnt());
    }
}
