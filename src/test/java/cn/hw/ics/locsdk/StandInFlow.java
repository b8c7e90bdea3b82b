/*
 * Shared setup for the SDK tests, reached through static helpers. startStandIn starts the stub
 * server and points LocHttpClient's static settings at it. app clears SDK singletons and grants
 * permissions. scan delivers Wi-Fi results with the system broadcast. idle and idleUntil run the
 * main looper. Results records listener callbacks.
 */
package cn.hw.ics.locsdk;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import cn.hw.ics.locsdk.sensor.provider.FloorsRecognitionProvider;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import stubs.LocStubServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app side of the location flow for tests: the stand-in location server of stubs/ on a free
 * loopback port, the SDK pointed at it, the permissions an app user grants, Wi-Fi scans as the
 * system delivers them, and the main looper idled as an app's main thread would.
 */
final class StandInFlow {
    static final String APP_KEY = "test-key";
    static final String APP_SECRET = "test-secret";
    static final String URI = "/loc/locate";

    private StandInFlow() {
    }

    /** Starts the stand-in with the shipped radio map and points LocHttpClient at it. */
    static LocStubServer startStandIn() throws Exception {
        LocStubServer server = new LocStubServer(0, APP_SECRET, Paths.get("stubs", "radiomap.txt"));
        server.start();
        LocHttpClient.setIsGateEv(false);
        LocHttpClient.setBaseUrl(server.getBaseUrl());
        LocHttpClient.setURI(URI);
        LocHttpClient.setAppKey(APP_KEY);
        LocHttpClient.setAppSecret(APP_SECRET);
        return server;
    }

    /**
     * Grants what an app user would and forgets the SDK singletons that hold an earlier test's
     * Application (Robolectric gives each test a new one; an app process starts without them).
     */
    static Application app() throws Exception {
        // Reflection nulls private static fields; a misspelled field name throws
        // NoSuchFieldException before any test code runs.
        for (Field f : new Field[]{LocationServer.class.getDeclaredField("locationServer"),
                GpsFusionLocClient.class.getDeclaredField("gpsFusionLocClient"),
                FloorsRecognitionProvider.class.getDeclaredField("instance")}) {
            f.setAccessible(true);
            f.set(null, null);
        }
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        return app;
    }

    /** A scan result for each "bssid", level pair, e.g. scan(ctx, "02:00:00:00:01:01", -50). */
    static void scan(Context context, Object... bssidLevel) {
        List<ScanResult> results = new ArrayList<>();
        // Arguments come in pairs; an odd count throws ArrayIndexOutOfBoundsException, and a
        // non-String or non-Integer throws ClassCastException.
        for (int i = 0; i < bssidLevel.length; i += 2) {
            ScanResult r = new ScanResult();
            r.BSSID = (String) bssidLevel[i];
            // i steps by 2, so the SSIDs are ap0, ap2, ap4 and so on.
            r.SSID = "ap" + i;
            r.level = (Integer) bssidLevel[i + 1];
            results.add(r);
        }
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(results);
        context.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
                .putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true));
        // Idling here runs the SDK's scan receiver before scan returns.
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds; fails after timeoutMs. */
    static void idleUntil(String what, long timeoutMs, BooleanSupplier condition) throws InterruptedException {
        // Timed by wall clock, because the SDK's network work runs on real threads outside the
        // looper.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Checked only after a failing condition, so the condition always gets one more look
            // before the timeout fails.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Keeps what reaches an OnLocResultReceivedListener. */
    static final class Results implements LocClient.OnLocResultReceivedListener {
        /**
         * Copy-on-write lists, because the test thread reads while callbacks add entries.
         */
        final List<Map<String, String>> fixes = new CopyOnWriteArrayList<>();
        final List<String> failures = new CopyOnWriteArrayList<>();

        @Override
        public void onSuccess(int type, Map<String, String> result) {
            // Copied so later changes to the SDK's map do not alter a fix already kept.
            fixes.add(new java.util.HashMap<>(result));
        }

        @Override
        public void onFailed(String code, String message) {
            failures.add(code);
        }

        Map<String, String> last() {
            // Throws IndexOutOfBoundsException when empty; callers first wait for at least one
            // fix.
            return fixes.get(fixes.size() - 1);
        }
    }
}
