/*
 * Drives DefaultLocClient, GpsFusionLocClient, LocClientReceiveImp and MySensorsManager under
 * Robolectric. The stub server answers scans, and a Pedestrian produces steps and headings.
 * Assertions read positions from StandInFlow.Results through x and y, which the other client tests
 * import. The tests trace several behaviours: how a server position is mapped and moved by steps,
 * and how steps lengthen or shorten when the server places the phone ahead or behind. They also
 * cover how far positions are reached in smoothed quarters and replaced at once on another floor,
 * and how sampling bundles compass readings and stops.
 */
package cn.hw.ics.locsdk;

import android.app.Application;
import android.content.Context;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.hw.ics.locsdk.beans.SamplesBean;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.LocStubServer;

import static cn.hw.ics.locsdk.StandInFlow.APP_KEY;
import static cn.hw.ics.locsdk.StandInFlow.APP_SECRET;
import static cn.hw.ics.locsdk.StandInFlow.idleUntil;
import static cn.hw.ics.locsdk.StandInFlow.scan;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 5 and 6: DefaultLocClient and GpsFusionLocClient called directly, and the step (PDR) and
 * smoothing updates between server fixes, through the stand-in server (radio map: 20 px a metre).
 */
@RunWith(RobolectricTestRunner.class)
public class LocClientsTest {

    /**
     * Positions carry coordinates as strings, and a missing key makes parseDouble throw.
     */
    static double x(Map<String, String> fix) {
        return Double.parseDouble(fix.get("x"));
    }

    static double y(Map<String, String> fix) {
        return Double.parseDouble(fix.get("y"));
    }

    /** Waits until a request after the first `from` carries the access point (mac without colons). */
    static void awaitSent(LocStubServer stub, int from, String mac) throws InterruptedException {
        // Only requests from index from onward are searched, and a request without locInfo is
        // skipped.
        idleUntil("a request with " + mac, 6000, () -> {
            List<LocStubServer.Request> requests = stub.getRequests();
            for (int i = from; i < requests.size(); i++) {
                if (requests.get(i).locInfo != null && requests.get(i).locInfo.contains(mac)) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void defaultAndGpsFusionClientsHandOnMappedFixesAndStepsAndWifiDensity() throws Exception {
        Application app = StandInFlow.app();
        LocStubServer stub = StandInFlow.startStandIn();
        try {
            final List<Integer> wifiDensity = new CopyOnWriteArrayList<>();
            OnMacDensityChangedListener density = new OnMacDensityChangedListener() {
                @Override
                public void OnWifiDensityChanged(int d) {
                    wifiDensity.add(d);
                }

                @Override
                public void OnBLEDensityChanged(int d) {
                }
            };
            // the app's map is in metres, the server's in pixels at 20 a metre
            CoordinateAdapter toMetres = new CoordinateAdapter() {
                @Override
                public void mapPoint(double[] src, double[] tar) {
                    // Example: the server's (300,100) px becomes (15,5) m, as asserted below.
                    tar[0] = src[0] / 20;
                    tar[1] = src[1] / 20;
                }
            };
            // floor 1 (100,100) and (500,100) heard alike; an unknown access point below -80 dBm
            scan(app, "02:00:00:00:01:01", -60, "02:00:00:00:01:02", -60, "0a:00:00:00:00:99", -85);
            // Heading 90 sends steps east, which is the positive x direction in these assertions.
            Pedestrian walker = new Pedestrian(app, true).heading(90);
            StandInFlow.Results results = new StandInFlow.Results();
            DefaultLocClient client = new DefaultLocClient(app, APP_KEY, APP_SECRET, 1, LocClient.TYPE_FLOOR);
            client.setOnLocResultReceivedListener(results);
            client.setOnMacDensityChangedListener(density);
            client.setCoordinateAdapter(toMetres);
            client.start();
            idleUntil("a fix", 8000, () -> !results.fixes.isEmpty());
            assertEquals(15, x(results.last()), 1e-9);
            assertEquals(5, y(results.last()), 1e-9);
            assertEquals("1", results.last().get("floor"));
            // only the two access points at -80 dBm or stronger count
            assertEquals(2, (int) wifiDensity.get(0));
            // a step east (12 px) moves the app's point 0.6 m
            walker.steps(1);
            StandInFlow.idle();
            // The step makes a pdr position 0.6 m from (15,5), which is 12 px divided by 20.
            assertEquals("pdr", results.last().get("idtype"));
            assertEquals(0.6, Math.hypot(x(results.last()) - 15, y(results.last()) - 5), 1e-6);
            // More than half of the 0.6 m falls on x, so the step went mostly east, along heading
            // 90.
            assertTrue(x(results.last()) - 15 > 0.3);
            client.stop();
            assertFalse(client.isRunning());

            // the same flow through GpsFusionLocClient: floor 2, (100,250) and (500,250)
            scan(app, "02:00:00:00:02:01", -60, "02:00:00:00:02:02", -60);
            StandInFlow.Results fusionResults = new StandInFlow.Results();
            // The fusion client takes the same arguments as the default one. Floor 2's equally
            // heard pair puts the position midway at (300,250) px, which is (15,12.5) m.
            GpsFusionLocClient fusion = GpsFusionLocClient.getInstance(app, APP_KEY, APP_SECRET, 1, LocClient.TYPE_FLOOR);
            fusion.setOnLocResultReceivedListener(fusionResults);
            fusion.setCoordinateAdapter(toMetres);
            fusion.start();
            // isRunning turns true on start, before any position arrives.
            assertTrue(fusion.isRunning());
            idleUntil("a fix", 8000, () -> !fusionResults.fixes.isEmpty());
            assertEquals(15, x(fusionResults.last()), 1e-9);
            assertEquals(12.5, y(fusionResults.last()), 1e-9);
            assertEquals("2", fusionResults.last().get("floor"));
            fusion.stop();
            assertFalse(fusion.isRunning());
            assertTrue(results.failures.isEmpty() && fusionResults.failures.isEmpty());
        } finally {
            stub.stop();
        }
    }

    @Test
    public void stepsMoveTheFixAlongTheHeadingAndFarFixesAreReachedInFourSmoothedSteps() throws Exception {
        Application app = StandInFlow.app();
        LocStubServer stub = StandInFlow.startStandIn();
        try {
            Pedestrian walker = new Pedestrian(app, true).heading(90);
            StandInFlow.Results results = new StandInFlow.Results();
            // (100,100) alone
            scan(app, "02:00:00:00:01:01", -50);
            DefaultLocClient client = new DefaultLocClient(app, APP_KEY, APP_SECRET, 1, LocClient.TYPE_FLOOR);
            client.setOnLocResultReceivedListener(results);
            client.start();
            idleUntil("a fix", 8000, () -> !results.fixes.isEmpty());
            // Exactly one position exists before any step; it is the start the steps are measured
            // from.
            assertEquals(1, results.fixes.size());

            // two steps east: each moves the fix one 0.6 m step (12 px), eastward, and its
            // longitude and latitude by the server's degrees per pixel
            walker.steps(2);
            // Idling dispatches the step positions before they are counted.
            StandInFlow.idle();
            // The first position plus one pdr position per step.
            assertEquals(3, results.fixes.size());
            for (int i = 1; i <= 2; i++) {
                Map<String, String> before = results.fixes.get(i - 1);
                Map<String, String> step = results.fixes.get(i);
                assertEquals("pdr", step.get("idtype"));
                assertEquals(12, Math.hypot(x(step) - x(before), y(step) - y(before)), 1e-6);
                // An east component over 6 of the 12 px means the step heads mostly east.
                assertTrue(x(step) - x(before) > 6);
                // The degree changes must equal the pixel changes times the fixed per-pixel
                // factors, within 1e-12. The negative latitude factor means latitude falls as y
                // grows.
                assertEquals((x(step) - x(before)) * 0.000000586, Double.parseDouble(step.get("longitude"))
                        - Double.parseDouble(before.get("longitude")), 1e-12);
                assertEquals((y(step) - y(before)) * -0.000000449, Double.parseDouble(step.get("latitude"))
                        - Double.parseDouble(before.get("latitude")), 1e-12);
            }
            // The last pdr position, from which the smoothing gaps are measured.
            Map<String, String> walked = results.last();

            // the server now places the phone 500 px away, (500,400), twice: no jump, but four
            // smoothed fixes 500 ms apart, the last on the server's point; steps meanwhile wait
            int sent = stub.getRequests().size();
            scan(app, "02:00:00:00:01:04", -50);
            // sent counts the earlier requests, so only a request made after it can match.
            awaitSent(stub, sent, "020000000104");
            scan(app, "02:00:00:00:01:04", -51);
            // The first smoothed position arrives without any wait; the other three come on 500 ms
            // ticks.
            idleUntil("the first smoothed fix", 6000, () -> "smooth".equals(results.last().get("idtype")));
            int first = results.fixes.size() - 1;
            // A step taken during smoothing adds no position, as the count below shows.
            walker.steps(1);
            StandInFlow.idle();
            assertEquals(first + 1, results.fixes.size());
            // Three 500 ms ticks of the main looper deliver the remaining three smoothed
            // positions.
            for (int i = 0; i < 3; i++) {
                shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            }
            assertEquals(first + 4, results.fixes.size());
            // Each smoothed position covers a quarter of the gap. With the walked point near
            // (124,100), that is about (94,75) each time, and the fourth lands on (500,400).
            double gapX = 500 - x(walked);
            double gapY = 400 - y(walked);
            for (int i = 0; i < 4; i++) {
                Map<String, String> s = results.fixes.get(first + i);
                assertEquals("smooth", s.get("idtype"));
                assertEquals(x(walked) + gapX * (i + 1) / 4, x(s), 1e-6);
                assertEquals(y(walked) + gapY * (i + 1) / 4, y(s), 1e-6);
            }
            client.stop();
        } finally {
            stub.stop();
        }
    }

    @Test
    public void aFixAheadLengthensStepsOneBehindShortensThemAndANewFloorIsTakenAtOnce() throws Exception {
        Application app = StandInFlow.app();
        LocStubServer stub = StandInFlow.startStandIn();
        try {
            Pedestrian walker = new Pedestrian(app, true).heading(90);
            StandInFlow.Results results = new StandInFlow.Results();
            // (100,100) alone
            scan(app, "02:00:00:00:01:01", -50);
            DefaultLocClient client = new DefaultLocClient(app, APP_KEY, APP_SECRET, 1, LocClient.TYPE_FLOOR);
            client.setOnLocResultReceivedListener(results);
            client.start();
            idleUntil("a fix", 8000, () -> !results.fixes.isEmpty());

            // the server places the phone 96 px (4.8 m) east, straight ahead: not handed on, but
            // the next step east is 1.4 times 0.6 m, 16.8 px
            // each server fix read is told to the app as 10014 (x/y), even one not handed on
            final List<Double> serverX = new CopyOnWriteArrayList<>();
            AppMsgHandlerLoc.AppMsgListener fixRead = new AppMsgHandlerLoc.AppMsgListener() {
                @Override
                public void OnReceivedMsg(android.os.Message msg) {
                    if (msg.what == AppMsgHandlerLoc.PRESSURE) {
                        serverX.add(msg.getData().getDouble("x"));
                    }
                }
            };
            AppMsgHandlerLoc.registerAppMsgListener(fixRead);
            scan(app, "02:00:00:00:01:01", -50, "02:00:00:00:01:02", -60);
            // A server x over 150 identifies the new position ahead (100 + 96 = 196) rather than
            // the first one at 100.
            idleUntil("the fix ahead read", 6000, () -> !serverX.isEmpty() && serverX.get(serverX.size() - 1) > 150);
            AppMsgHandlerLoc.unregisterAppMsgListener(fixRead);
            // There is still only the starting position, because the one ahead was not handed on.
            assertEquals(1, results.fixes.size());
            walker.steps(1);
            // This is the first step after the position ahead was read, so it is the lengthened
            // one.
            StandInFlow.idle();
            Map<String, String> start = results.fixes.get(0);
            Map<String, String> ahead = results.fixes.get(1);
            assertEquals(16.8, Math.hypot(x(ahead) - x(start), y(ahead) - y(start)), 1e-6);
            // More than 16 of the 16.8 px fall on x, so the step went east.
            assertTrue(x(ahead) - x(start) > 16);

            // turned round, the fix is 79 px (4.0 m) behind: the step west is 0.8 times 0.6 m
            walker.heading(270).steps(1);
            StandInFlow.idle();
            Map<String, String> back = results.last();
            // After heading(270), the step goes west: 0.8 × 0.6 m = 0.48 m, which is 9.6 px at 20
            // px a metre.
            assertEquals(9.6, Math.hypot(x(back) - x(ahead), y(back) - y(ahead)), 1e-6);
            // A change below -9 on x confirms the step went west.
            assertTrue(x(back) - x(ahead) < -9);

            // a fix on another floor replaces the tracked position at once
            int before = results.fixes.size();
            scan(app, "02:00:00:00:02:01", -50, "02:00:00:00:02:02", -50);
            // Waits for the first position that arrives after the floor change.
            idleUntil("the floor 2 fix", 6000, () -> results.fixes.size() > before);
            assertEquals("2", results.last().get("floor"));
            // idtype "server" marks a position handed on exactly as the server gave it, with no
            // smoothing.
            assertEquals("server", results.last().get("idtype"));
            // The two floor-2 access points heard alike put the position midway at (300,250).
            assertEquals(300, x(results.last()), 1e-9);
            assertEquals(250, y(results.last()), 1e-9);
            client.stop();
        } finally {
            stub.stop();
        }
    }

    /**
     * Builds the map handed to the receiver as a server position: x and y, plus fixed floor,
     * building, type, coordinates and a scale of 20. All values are strings.
     */
    private static Map<String, String> serverFix(double x, double y) {
        Map<String, String> fix = new HashMap<>();
        fix.put("x", String.valueOf(x));
        fix.put("y", String.valueOf(y));
        fix.put("floor", "1");
        fix.put("building_id", "B01");
        fix.put("loctype", "1");
        fix.put("longitude", "116.397");
        fix.put("latitude", "39.908");
        fix.put("scale", "20");
        return fix;
    }

    @Test
    public void stepsMoveTheFixAgainAfterAClearThatCutSmoothingShort() {
        // LocClientReceiveImp is driven directly, without server or sensors. updateLocFromPdr
        // hands its position on at once, as the count check shows.
        LocClientReceiveImp receiver = new LocClientReceiveImp();
        StandInFlow.Results results = new StandInFlow.Results();
        receiver.setOnLocResultReceivedListener(results);
        receiver.updateLocFromServer(1, serverFix(100, 100));
        // two fixes 25 m away start the smoothing ticks; the first runs, then the client stops
        receiver.updateLocFromServer(1, serverFix(600, 100));
        // 500 px is 25 m at 20 px a metre. With two positions that far away, the receiver smooths
        // instead of jumping, as in the earlier test.
        receiver.updateLocFromServer(1, serverFix(600, 100));
        StandInFlow.idle();
        assertEquals("smooth", results.last().get("idtype"));
        receiver.clear();
        StandInFlow.idle();

        // A fresh position back at (100,100) gives the receiver a position again after the clear.
        receiver.updateLocFromServer(1, serverFix(100, 100));
        int before = results.fixes.size();
        // The step must produce one pdr position straight away, showing the cut-off smoothing left
        // nothing that holds steps back.
        receiver.updateLocFromPdr(90);
        assertEquals(before + 1, results.fixes.size());
        assertEquals("pdr", results.last().get("idtype"));
    }

    @Test
    public void eachStepCarriesItsCompassReadingsAndDestroyStopsTheSensorsStillSampling() throws Exception {
        Application app = StandInFlow.app();
        Pedestrian walker = new Pedestrian(app, true);
        // Sampling is observed through the step sample listener, where each SamplesBean reports
        // the magnetic readings bundled with its step.
        MySensorsManager manager = new MySensorsManager(app);
        final List<Integer> readingsPerStep = new CopyOnWriteArrayList<>();
        manager.setStepSampleListener(new MySensorsManager.OnSampleResultListener() {
            @Override
            public void OnReceiveResult(int type, SamplesBean result) {
                readingsPerStep.add(result.magneticData.size());
            }
        });
        // Sampling starts before the steps so the Pedestrian's sensor events are recorded.
        manager.startSampling();
        walker.steps(4);
        StandInFlow.idle();
        // a step every 25 samples, each with a fresh compass reading
        assertEquals(25, (int) readingsPerStep.get(readingsPerStep.size() - 1));

        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Sampling registers a location listener, which must exist before destroy.
        assertFalse(shadowOf(location).getLocationUpdateListeners().isEmpty());
        manager.destroySensorsManager();
        // destroySensorsManager removes that location listener along with stopping sampling.
        assertTrue(shadowOf(location).getLocationUpdateListeners().isEmpty());
    }
}
