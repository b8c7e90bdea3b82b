/*
 * Checks MagnetismProvider with shadow accelerometer, magnetometer and rotation-vector sensors. A
 * fresh pair of accelerometer and field samples gives one MagneticBean to the callback, holding
 * the compass heading and the field strength. It also posts a MAGNETIC_WRONG message to the
 * AppMsgHandlerLoc listeners. A rotation-vector sample posts a ROTATION message and makes no bean.
 * Both headings are also kept in static getters. setUp registers the app listener through a static
 * call and starts the scan. tearDown unregisters the listener so it does not carry into later
 * tests.
 */
package cn.hw.ics.locsdk.sensor.provider;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Looper;

import cn.hw.ics.locsdk.AppMsgHandlerLoc;
import cn.hw.ics.locsdk.beans.MagneticBean;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.After;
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
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MagneticProvidersTest {

    /** Horizontal (north) and vertical (down) parts of the earth's field, in microtesla. */
    private static final float H = 22f;
    private static final float V = 40f;

    private SensorManager sensorManager;
    private Sensor acc;
    private Sensor mag;
    private Sensor rv;
    private final List<MagneticBean> reports = new ArrayList<>();
    private final List<Bundle> appMsgs = new ArrayList<>();
    private final List<Integer> appMsgWhats = new ArrayList<>();
    /**
     * Records the what and the data of each app message; they reach this list only after the main
     * looper is idled.
     */
    private final AppMsgHandlerLoc.AppMsgListener appListener = msg -> {
        appMsgWhats.add(msg.what);
        appMsgs.add(msg.getData());
    };
    private MagnetismProvider provider;

    @Before
    public void setUp() {
        sensorManager = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        acc = add(Sensor.TYPE_ACCELEROMETER);
        mag = add(Sensor.TYPE_MAGNETIC_FIELD);
        rv = add(Sensor.TYPE_ROTATION_VECTOR);
        AppMsgHandlerLoc.registerAppMsgListener(appListener);
        provider = new MagnetismProvider(sensorManager, reports::add);
        provider.startMagnetismScan();
    }

    @After
    public void tearDown() {
        AppMsgHandlerLoc.unregisterAppMsgListener(appListener);
    }

    private Sensor add(int type) {
        Sensor s = ShadowSensor.newInstance(type);
        shadowOf(sensorManager).addSensor(s);
        return s;
    }

    private void send(Sensor s, float... values) {
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(s).setValues(values).setTimestamp(System.nanoTime()).build(), s);
    }

    /** The field seen by a phone lying flat with its top edge headingDeg clockwise from north. */
    private void sendFlatField(double headingDeg) {
        double h = Math.toRadians(headingDeg);
        // A flat phone whose top is h clockwise from north sees north at (-H sin h, H cos h) on x
        // and y, and the downward part as -V on its upward z axis.
        send(mag, (float) (-H * Math.sin(h)), (float) (H * Math.cos(h)), -V);
    }

    private void sendFlatPose(double headingDeg) {
        // Gravity reads +9.81 on z for a phone lying face up.
        send(acc, 0f, 0f, 9.81f);
        sendFlatField(headingDeg);
    }

    private static JsonObject json(MagneticBean bean) {
        // Serializes the bean to reach the strength through its field name v.
        return new Gson().toJsonTree(bean).getAsJsonObject();
    }

    @Test
    public void compassHeadingAndFieldStrengthReachTheCallbackAndTheApp() {
        sendFlatPose(45.5);

        assertEquals(1, reports.size());
        // The heading is cut to whole degrees, the strength rounded to two decimals (45.6508...).
        assertEquals("45", reports.get(0).getDirection());
        // The strength is sqrt(22 * 22 + 40 * 40) = sqrt(2084) at any heading.
        assertEquals(45.65, json(reports.get(0)).get("v").getAsDouble(), 0);

        shadowOf(Looper.getMainLooper()).idle();
        // The heading sent to the app keeps its fraction, 45.5, unlike the whole-degree string in
        // the bean.
        assertEquals(Integer.valueOf(AppMsgHandlerLoc.MAGNETIC_WRONG), appMsgWhats.get(0));
        assertEquals(45.5f, appMsgs.get(0).getFloat("magnetic"), 0.01f);
        assertEquals(45.5f, MagnetismProvider.getStaticRotateDegree(), 0.01f);

        // stopped, as when a screen pauses, and started again: readings come again
        provider.stop();
        sendFlatPose(90);
        // While stopped, the 90-degree pose adds no report.
        assertEquals(1, reports.size());
        provider.startMagnetismScan();
        sendFlatPose(90);
        assertEquals(2, reports.size());
        assertEquals("90", reports.get(1).getDirection());
    }

    @Test
    public void oneReportPerFreshPairWestHeadingsAndTheRotationVectorHeading() {
        sendFlatPose(45.5);
        // Magnetometer samples without a new accelerometer sample give no second report; the
        // next accelerometer sample reports with the latest field. West of north the heading is
        // mapped into 180..360.
        sendFlatField(10);
        sendFlatField(250.5);
        assertEquals(1, reports.size());
        // This accelerometer sample pairs with the 250.5 field, which had replaced the 10 field.
        send(acc, 0f, 0f, 9.81f);
        assertEquals(2, reports.size());
        // 250.5 is cut to 250.
        assertEquals("250", reports.get(1).getDirection());

        // The rotation vector of a phone lying flat facing west (azimuth -90): 270 to the app,
        // and the fifth value (heading accuracy, radians) in degrees; no compass report.
        shadowOf(Looper.getMainLooper()).idle();
        appMsgWhats.clear();
        appMsgs.clear();
        // x, y, z, w of a 90-degree rotation about the vertical; 0.70710677 is the sine and cosine
        // of 45 degrees.
        send(rv, 0f, 0f, 0.70710677f, 0.70710677f, 0.1f);
        // The rotation-vector sample leaves the report count at two.
        assertEquals(2, reports.size());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Integer.valueOf(AppMsgHandlerLoc.ROTATION), appMsgWhats.get(0));
        assertEquals(270f, appMsgs.get(0).getFloat("rotation"), 0.01f);
        // 0.1 rad is 5.7296 degrees.
        assertEquals(Math.toDegrees(0.1f), appMsgs.get(0).getDouble("ratationFive"), 1e-4);
        // The -90 azimuth is also kept in the static value as 270.
        assertEquals(270.0, MagnetismProvider.getStaticMyRotationDegree(), 0.01);
    }
}
