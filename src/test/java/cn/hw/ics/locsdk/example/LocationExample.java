package cn.hw.ics.locsdk.example;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;

import cn.hw.ics.locsdk.GpsFusionLocClient;
import cn.hw.ics.locsdk.LocClient;
import cn.hw.ics.locsdk.LocHttpClient;
import cn.hw.ics.locsdk.LocationServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubs.LocStubServer;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The README example: an app's use of LocationServer, played under Robolectric against the
 * stand-in location server (stubs/LocStubServer.java) and its radio map (stubs/radiomap.txt).
 * Run it with: mvn -B test -Dtest=LocationExample
 */
@RunWith(RobolectricTestRunner.class)
public class LocationExample {

    /**
     * Holds each distinct position text; a repeat of the one before is not added.
     */
    private final List<String> positions = new ArrayList<>();

    @Test
    public void locateFromTwoScans() throws Exception {
        // The stand-in location server, on a free loopback port, and the SDK pointed at it.
        LocStubServer standIn = new LocStubServer(0, "example-secret", Paths.get("stubs", "radiomap.txt"));
        standIn.start();
        LocHttpClient.getInstance("example-key", "example-secret")
                .configIvas(standIn.getBaseUrl(), "/loc/locate");
        LocHttpClient.setAppKey("example-key");
        LocHttpClient.setAppSecret("example-secret");

        // The app: the permissions its user grants, and the SDK's entry point.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        // Must come before getInstance, or an instance tied to an earlier test's Application could
        // be returned.
        forgetClientOfAnEarlierTest();
        LocationServer server = LocationServer.getInstance(app, "example-key", "example-secret",
                new LocClient.OnLocResultReceivedListener() {
                    @Override
                    public void onSuccess(int type, Map<String, String> r) {
                        String p = "floor " + r.get("floor") + " of " + r.get("building_id")
                                + ": x " + r.get("x") + ", y " + r.get("y")
                                + " (lon " + r.get("longitude") + ", lat " + r.get("latitude") + ")";
                        // Keeps only a position that differs from the previous one, so
                        // runMainThreadUntil counts distinct positions, not repeated callbacks.
                        if (positions.isEmpty() || !positions.get(positions.size() - 1).equals(p)) {
                            positions.add(p);
                            System.out.println("position: " + p + " [" + r.get("idtype") + "]");
                        }
                    }

                    @Override
                    public void onFailed(String code, String message) {
                        System.out.println("failed: " + code + " " + message);
                    }
                });

        // First scan: two access points of floor 1, the nearer one louder.
        scan(app, "02:00:00:00:01:01", -55, "02:00:00:00:01:02", -70, "02:00:00:00:01:03", -75);
        server.startLoc();
        // The scan broadcast is delivered only when the main looper runs, which happens inside
        // this loop.
        runMainThreadUntil(1);

        // Second scan: upstairs, the two access points of floor 2.
        scan(app, "02:00:00:00:02:01", -65, "02:00:00:00:02:02", -60);
        // Waits for a second, different position; the same floor-1 fix again would not count.
        runMainThreadUntil(2);

        // The 500 ms that follow let refresh's callbacks run before the shutdown.
        server.refresh();
        runMainThreadFor(500);
        server.stopLoc();
        server.destory();
        standIn.stop();

        assertTrue(positions.size() >= 2);
        // The last position must differ from the first, so the floor-2 scan moved the result.
        assertNotEquals(positions.get(0), positions.get(positions.size() - 1));
    }

    /** Wi-Fi scan results as the system hands them to an app, with its broadcast. */
    private static void scan(Application app, Object... bssidAndLevel) {
        List<ScanResult> results = new ArrayList<>();
        for (int i = 0; i < bssidAndLevel.length; i += 2) {
            ScanResult r = new ScanResult();
            r.BSSID = (String) bssidAndLevel[i];
            r.level = (Integer) bssidAndLevel[i + 1];
            results.add(r);
        }
        shadowOf((WifiManager) app.getSystemService(Application.WIFI_SERVICE)).setScanResults(results);
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
                .putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true));
    }

    /** Runs the main thread's messages, as an app's main thread would, until n positions came. */
    private void runMainThreadUntil(int n) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // Ends quietly after 10 s; a missing position then fails at the assertions at the end of
        // the example.
        while (positions.size() < n && System.currentTimeMillis() < end) {
            runMainThreadFor(50);
        }
    }

    private static void runMainThreadFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // do-while runs at least one idle even when millis is 0.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    /**
     * Robolectric runs every test class in one process, each test with a new Application; an app
     * process starts without the SDK's singletons, so any an earlier test made are forgotten.
     */
    private static void forgetClientOfAnEarlierTest() throws Exception {
        // Nulls the two static singleton fields that getInstance would otherwise reuse across
        // tests.
        for (Field f : new Field[]{LocationServer.class.getDeclaredField("locationServer"),
                GpsFusionLocClient.class.getDeclaredField("gpsFusionLocClient")}) {
            f.setAccessible(true);
            f.set(null, null);
        }
    }
}
