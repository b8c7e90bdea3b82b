/*
 * Checks two orientation providers against shadow sensors. All events carry the shared timestamp
 * t, which the tests move forward by hand so that gyroscope integration sees exact 20 ms steps.
 * OrientationSensorProvider passes the latest TYPE_ORIENTATION values to its callback on a timer.
 * SelfCalibratedOrientationProvider combines accelerometer, magnetometer, rotation vector and
 * gyroscope. It is posed facing east with the top edge raised 30 degrees and then checked for
 * several things. Euler angles, quaternion and matrix are checked first. Integration must start
 * only once compass and rotation vector agree. Finally, a lasting gap between the gyroscope and
 * the compass may reset the orientation only when acceleration is calm.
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

import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OrientationProvidersTest {

    private static final float C30 = (float) Math.cos(Math.toRadians(30));
    private static final float S30 = 0.5f;

    private SensorManager sensorManager;
    /**
     * Event time in nanoseconds, starting at 1 s. Only the gyroscope loops move it, so the other
     * sensors share the latest gyroscope time.
     */
    private long t = 1000000000L;

    @Before
    public void setUp() {
        sensorManager = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
    }

    private Sensor add(int type) {
        Sensor s = ShadowSensor.newInstance(type);
        shadowOf(sensorManager).addSensor(s);
        return s;
    }

    private void send(Sensor s, float... values) {
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(s).setValues(values).setTimestamp(t).build(), s);
    }

    private Sensor acc;
    private Sensor mag;
    private Sensor rv;
    private Sensor gyro;

    private SelfCalibratedOrientationProvider startSelfCalibrated() {
        acc = add(Sensor.TYPE_ACCELEROMETER);
        mag = add(Sensor.TYPE_MAGNETIC_FIELD);
        rv = add(Sensor.TYPE_ROTATION_VECTOR);
        gyro = add(Sensor.TYPE_GYROSCOPE);
        SelfCalibratedOrientationProvider provider = new SelfCalibratedOrientationProvider(sensorManager);
        provider.start();
        return provider;
    }

    /**
     * Facing east with the top edge raised 30 degrees: gravity (up) and the field (22 uT north,
     * 40 uT down) in the device frame.
     */
    private void compassFacingEastRaised30() {
        // Raising the top edge 30 degrees tips gravity from z toward +y: 9.81 sin 30 = 4.905 on y
        // and 9.81 cos 30 = 8.496 on z.
        send(acc, 0f, 9.81f * S30, 9.81f * C30);
        // Facing east puts north on the phone's -x side. The 40 uT downward part splits into -20
        // on y and -34.64 on z.
        send(mag, -22f, -40f * S30, -40f * C30);
    }

    private void rotationVectorFacingEastRaised30() {
        // Rz(-90) times Rx(30) as x, y, z, w: sin 45 sin 15 = 0.183 and cos 45 cos 15 = 0.683.
        send(rv, 0.1830127f, -0.1830127f, -0.6830127f, 0.6830127f, 0f);
    }

    /** n still gyroscope samples, 20 ms apart. */
    private void gyroStill(int n) {
        for (int i = 0; i < n; i++) {
            t += 20000000L;
            // Zero rates leave any integrated orientation unchanged while time moves on.
            send(gyro, 0f, 0f, 0f);
        }
    }

    private static float azimuthDeg(SelfCalibratedOrientationProvider p) {
        float[] euler = new float[3];
        p.getEulerAngles(euler);
        return (float) Math.toDegrees(euler[0]);
    }

    @Test
    public void orientationSensorValuesReachTheCallbackEveryTick() throws Exception {
        Sensor orientation = add(Sensor.TYPE_ORIENTATION);
        LinkedBlockingQueue<float[]> got = new LinkedBlockingQueue<>();
        OrientationSensorProvider provider = new OrientationSensorProvider(sensorManager,
                values -> got.add(values.clone()));
        provider.start();
        try {
            send(orientation, 120f, -10f, 5f);
            float[] v;
            do {
                v = got.poll(2, TimeUnit.SECONDS);
                assertNotNull("no callback with the sensor's values", v);
            } while (!Arrays.equals(new float[]{120f, -10f, 5f}, v));
            // Handed on again on the next tick, without a new event.
            assertArrayEquals(new float[]{120f, -10f, 5f}, got.poll(2, TimeUnit.SECONDS), 0f);
        } finally {
            provider.stop();
        }
    }

    @Test
    public void selfCalibratedProviderGivesEulerAnglesQuaternionAndMatrixOfAKnownPose() {
        // Facing east with the top edge raised 30 degrees: device-to-world R = Rz(-90) * Rx(30).
        SelfCalibratedOrientationProvider provider = startSelfCalibrated();

        compassFacingEastRaised30();
        rotationVectorFacingEastRaised30();
        send(gyro, 0f, 0f, 0f);
        gyroStill(1);

        float[] euler = new float[3];
        provider.getEulerAngles(euler);
        // Azimuth pi/2 is east, pitch -pi/6 is the raised top edge in the provider's sign, and
        // roll is zero.
        assertArrayEquals(new float[]{(float) Math.PI / 2, -(float) Math.PI / 6, 0f}, euler, 1e-3f);

        Quaternion q = new Quaternion();
        provider.getQuaternion(q);
        // Given in x, y, z, w order, these are the same four values the rotation vector sent.
        assertArrayEquals(new float[]{0.1830127f, -0.1830127f, -0.6830127f, 0.6830127f}, q.array(), 1e-3f);

        float[] m = new float[16];
        provider.getRotationMatrix(m);
        // Rz(-90) times Rx(30) laid out row by row, padded to 4x4 with a 1 in the last place.
        assertArrayEquals(new float[]{
                0f, C30, -S30, 0f,
                -1f, 0f, 0f, 0f,
                0f, S30, C30, 0f,
                0f, 0f, 0f, 1f}, m, 1e-3f);
    }

    @Test
    public void aGyroscopeReadingBeforeTheCompassDoesNotSeedIntegration() {
        SelfCalibratedOrientationProvider provider = startSelfCalibrated();

        // This zero-rate sample comes before any compass solution, and the result below still
        // matches the pose test.
        send(gyro, 0f, 0f, 0f);
        // Then the pose of the test above: facing east, top edge raised 30 degrees.
        compassFacingEastRaised30();
        rotationVectorFacingEastRaised30();
        gyroStill(2);
        float[] euler = new float[3];
        provider.getEulerAngles(euler);
        assertArrayEquals(new float[]{(float) Math.PI / 2, -(float) Math.PI / 6, 0f}, euler, 1e-3f);
    }

    @Test
    public void gyroTurnsAreIntegratedAndALastingDisagreementResetsToTheCompassOnlyWhenCalm() {
        SelfCalibratedOrientationProvider provider = startSelfCalibrated();

        // Facing east, top edge raised 30 degrees (as in the test above).
        compassFacingEastRaised30();
        // The rotation vector says south-west (azimuth 225): no integration starts yet.
        send(rv, 0f, 0f, -0.9238795f, -0.3826834f, 0f);
        gyroStill(5);
        Quaternion q = new Quaternion();
        provider.getQuaternion(q);
        // Exactly the identity: nothing is integrated while the two sources are 135 degrees apart
        // (225 against 90).
        assertArrayEquals(new float[]{0f, 0f, 0f, 1f}, q.array(), 0f);

        // Once it agrees, the gyroscope starts from the compass solution.
        rotationVectorFacingEastRaised30();
        gyroStill(2);
        assertEquals(90f, azimuthDeg(provider), 0.1f);

        // Turning left about the vertical at 90 deg/s, which the tilted gyroscope sees on its y and
        // z axes: after 0.5 s the heading is 45, the compass pulling it slightly back.
        float rate = (float) (Math.PI / 2);
        // In the tilted device frame the vertical is (0, sin 30, cos 30), so 90 deg/s splits into
        // 0.785 rad/s on y.
        float rateY = rate * S30;
        // 1.360 rad/s on z.
        float rateZ = rate * C30;
        // 25 samples of 20 ms make 0.5 s, which turns the heading 45 degrees left from 90.
        for (int i = 0; i < 25; i++) {
            t += 20000000L;
            send(gyro, 0f, rateY, rateZ);
        }
        float[] euler = new float[3];
        provider.getEulerAngles(euler);
        assertEquals(46f, Math.toDegrees(euler[0]), 1.5f);
        // Pitch stays at -30 because the turn is about the vertical.
        assertEquals(-30f, Math.toDegrees(euler[1]), 0.5f);
        // Another 0.5 s: the gyroscope is trusted although the unchanged compass still says 90.
        for (int i = 0; i < 25; i++) {
            t += 20000000L;
            send(gyro, 0f, rateY, rateZ);
        }
        // Integrating another 45 degrees gives 0; the band from 0 to 3 allows for the compass
        // pull.
        assertEquals(1.5f, azimuthDeg(provider), 1.5f);

        // Held still for 3 s during a jolt (acceleration over twice gravity): no reset yet.
        send(acc, 0f, 25f * S30, 25f * C30);
        // 150 samples of 20 ms span 3 s.
        gyroStill(150);
        assertEquals(1.5f, azimuthDeg(provider), 1.5f);
        // Calm again: the lasting disagreement resets the orientation to the compass.
        send(acc, 0f, 9.81f * S30, 9.81f * C30);
        gyroStill(1);
        // One calm gyroscope sample is enough to snap the heading back to the compass's 90.
        assertEquals(90f, azimuthDeg(provider), 0.1f);
    }
}
