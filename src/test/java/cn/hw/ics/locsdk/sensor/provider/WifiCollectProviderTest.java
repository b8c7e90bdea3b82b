package cn.hw.ics.locsdk.sensor.provider;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Message;

import cn.hw.ics.locsdk.AppMsgHandlerLoc;
import cn.hw.ics.locsdk.beans.MacBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Wi-Fi scans as an app receives them at SDK 35: scan results plus the SCAN_RESULTS_AVAILABLE
 * broadcast, handed on by the provider's own 1 s timer. The provider package is instrumented so
 * that the walking/still detector reads Robolectric's clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "cn.hw.ics.locsdk.sensor.provider")
public class WifiCollectProviderTest {

    private Application app;
    private SensorManager sensorManager;
    private Sensor accelerometer;
    private WifiManager wifiManager;
    private WifiCollectProvider provider;
    private final LinkedBlockingQueue<Map<String, String>> batches = new LinkedBlockingQueue<>();
    private final AtomicInteger consumedBroadcasts = new AtomicInteger();
    private final AppMsgHandlerLoc.AppMsgListener msgListener = new AppMsgHandlerLoc.AppMsgListener() {
        @Override
        public void OnReceivedMsg(Message msg) {
            if (msg.what == AppMsgHandlerLoc.WIFICHECK) {
                consumedBroadcasts.incrementAndGet();
            }
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE);
        sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensorManager).addSensor(accelerometer);
        // The walking/still detector is a process-wide singleton; let this test's context build it.
        ReflectionHelpers.setStaticField(AcceleratorProvider.class, "acceleratorProvider", null);
        wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        AppMsgHandlerLoc.registerAppMsgListener(msgListener);
        provider = new WifiCollectProvider(app, new WifiCollectProvider.OnDataCallback() {
            @Override
            public void onData(List<MacBean> beans) {
                Map<String, String> m = new TreeMap<>();
                for (MacBean b : beans) {
                    m.put(b.getMac(), b.getRssi());
                }
                batches.add(m);
            }
        });
    }

    @After
    public void tearDown() {
        provider.stopWIFIScan();
        AppMsgHandlerLoc.unregisterAppMsgListener(msgListener);
    }

    private static ScanResult ap(String bssid, int level) {
        ScanResult r = new ScanResult();
        r.BSSID = bssid;
        r.SSID = "ap";
        r.level = level;
        return r;
    }

    private static List<ScanResult> scan(ScanResult... aps) {
        List<ScanResult> list = new ArrayList<>();
        for (ScanResult r : aps) {
            list.add(r);
        }
        return list;
    }

    private static Map<String, String> batch(String... macRssi) {
        Map<String, String> m = new TreeMap<>();
        for (int i = 0; i < macRssi.length; i += 2) {
            m.put(macRssi[i], macRssi[i + 1]);
        }
        return m;
    }

    private void accel(float magnitude) {
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{0, 0, magnitude})
                .setTimestamp(System.nanoTime()).build());
    }

    private void walk() {
        accel(14f);
    }

    /** Still only after more than 2 s within 9..10.5 m/s². */
    private void standStill() {
        walk();
        ShadowSystemClock.advanceBy(Duration.ofMillis(2100));
        accel(9.8f);
    }

    /** A finished system scan: new results and the broadcast saying they were updated. */
    private void systemScan(List<ScanResult> results, boolean updated) {
        shadowOf(wifiManager).setScanResults(results);
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
                .putExtra(WifiManager.EXTRA_RESULTS_UPDATED, updated));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Map<String, String> nextBatch() throws InterruptedException {
        // The provider's timer looks for a broadcast once a second.
        Map<String, String> m = batches.poll(3, TimeUnit.SECONDS);
        assertNotNull("no Wi-Fi batch handed on", m);
        // Deliver the 10009 message the timer posted just before handing on this batch.
        shadowOf(Looper.getMainLooper()).idle();
        return m;
    }

    /** Waits until the provider's timer has taken up a flagged broadcast (it then posts 10009). */
    private void awaitBroadcastTaken(int before) throws InterruptedException {
        long end = System.currentTimeMillis() + 3000;
        while (consumedBroadcasts.get() == before && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timer never took up the broadcast", consumedBroadcasts.get() > before);
    }

    @Test
    public void scanBroadcastHandsTheNewApsToTheCallback() throws Exception {
        walk();
        shadowOf(wifiManager).setScanResults(scan(ap("aa:bb:cc:dd:ee:01", -50)));
        provider.startWIFIScan();
        assertEquals(batch("aabbccddee01", "-50"), nextBatch());

        systemScan(scan(ap("aa:bb:cc:dd:ee:01", -60), ap("aa:bb:cc:dd:ee:02", -95)), true);
        // Moving: the latest scan as it is, MACs without colons, no strength filter.
        assertEquals(batch("aabbccddee01", "-60", "aabbccddee02", "-95"), nextBatch());
    }

    @Test
    public void stillScansAreWeightedTowardsTheNewestAndFiltered() throws Exception {
        // Starting also starts the walking/still detector; no scan results yet.
        provider.startWIFIScan();
        standStill();
        systemScan(scan(ap("aa:bb:cc:dd:ee:01", -50), ap("aa:bb:cc:dd:ee:02", -95),
                ap("aa:bb:cc:dd:ee:03", -10)), true);
        // First still scan: handed on as it is, only -89..-21 dBm kept.
        assertEquals(batch("aabbccddee01", "-50"), nextBatch());

        systemScan(scan(ap("aa:bb:cc:dd:ee:01", -60), ap("aa:bb:cc:dd:ee:02", -80)), true);
        assertEquals(batch("aabbccddee01", "-60", "aabbccddee02", "-80"), nextBatch());
        // Weights 1 and 2: (-60 - 2*72)/3 = -68 and (-80 - 2*98)/3 = -92, which is dropped.
        systemScan(scan(ap("aa:bb:cc:dd:ee:01", -72), ap("aa:bb:cc:dd:ee:02", -98)), true);
        assertEquals(batch("aabbccddee01", "-68"), nextBatch());

        // Walking discards the still window; moving reports the scan as it is.
        walk();
        systemScan(scan(ap("aa:bb:cc:dd:ee:01", -40)), true);
        assertEquals(batch("aabbccddee01", "-40"), nextBatch());
        // Back to still: a fresh window, so the old -60/-72 readings no longer count.
        standStill();
        systemScan(scan(ap("aa:bb:cc:dd:ee:01", -50)), true);
        assertEquals(batch("aabbccddee01", "-50"), nextBatch());
    }

    @Test
    public void unchangedOrNotUpdatedResultsAreNotHandedOn() throws Exception {
        walk();
        shadowOf(wifiManager).setScanResults(scan(ap("aa:bb:cc:dd:ee:01", -50)));
        provider.startWIFIScan();
        assertEquals(batch("aabbccddee01", "-50"), nextBatch());
        systemScan(scan(ap("aa:bb:cc:dd:ee:01", -60)), true);
        assertEquals(batch("aabbccddee01", "-60"), nextBatch());

        // The same results again are dropped, however often they were seen before.
        int taken = consumedBroadcasts.get();
        systemScan(scan(ap("aa:bb:cc:dd:ee:01", -60)), true);
        awaitBroadcastTaken(taken);
        // A broadcast saying nothing was updated is not acted on: no -70 batch in the timer's
        // next tick.
        systemScan(scan(ap("aa:bb:cc:dd:ee:01", -70)), false);
        Thread.sleep(1200);
        systemScan(scan(ap("aa:bb:cc:dd:ee:01", -80)), true);
        assertEquals(batch("aabbccddee01", "-80"), nextBatch());
    }
}
