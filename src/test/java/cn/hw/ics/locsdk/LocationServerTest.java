package cn.hw.ics.locsdk;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import stubs.LocStubServer;

import static cn.hw.ics.locsdk.StandInFlow.APP_KEY;
import static cn.hw.ics.locsdk.StandInFlow.APP_SECRET;
import static cn.hw.ics.locsdk.StandInFlow.idleUntil;
import static cn.hw.ics.locsdk.StandInFlow.scan;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/** Job 1: LocationServer gives the app positions from its scans, through the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LocationServerTest {

    @Test
    public void startLocGivesPositionsFromScansThenStopsAndIsDestroyed() throws Exception {
        // Must come before getInstance: it clears the static singleton, so an instance tied to an
        // earlier test's Application is not handed back.
        Application app = StandInFlow.app();
        LocStubServer stub = StandInFlow.startStandIn();
        try {
            StandInFlow.Results results = new StandInFlow.Results();
            LocationServer server = LocationServer.getInstance(app, APP_KEY, APP_SECRET, results);
            // two floor-1 access points of the radio map, (100,100) and (500,100), heard alike
            scan(app, "02:00:00:00:01:01", -60, "02:00:00:00:01:02", -60);
            server.startLoc();
            assertTrue(server.isRuning());
            assertFalse(server.getVersion().isEmpty());

            idleUntil("a position", 8000, () -> !results.fixes.isEmpty());
            Map<String, String> fix = results.last();
            // Equal levels from (100,100) and (500,100) put the fix at the midpoint, (100+500)/2 =
            // 300.
            assertEquals(300, Double.parseDouble(fix.get("x")), 1e-6);
            assertEquals(100, Double.parseDouble(fix.get("y")), 1e-6);
            assertEquals("1", fix.get("floor"));
            assertEquals("B01", fix.get("building_id"));
            assertEquals("S01", fix.get("serverid"));
            // Expected longitude is 116.3970 + 300 × 0.000000586 = 116.3971758, and latitude below
            // is 39.9080 − 100 × 0.000000449 = 39.9079551, both within 1e-9.
            assertEquals(116.3970 + 300 * 0.000000586, Double.parseDouble(fix.get("longitude")), 1e-9);
            assertEquals(39.9080 - 100 * 0.000000449, Double.parseDouble(fix.get("latitude")), 1e-9);
            assertEquals("server", fix.get("idtype"));
            assertTrue(results.failures.isEmpty());

            // without a server id the last scan is sent again at the next tick, with an empty one
            int sent = stub.getRequests().size();
            server.clearServerId();
            idleUntil("a request after clearServerId", 8000, () -> stub.getRequests().size() > sent);
            // The request at index sent is the first one after clearServerId, so its routeinfo is
            // the one that must carry the empty server id.
            JSONObject route = new JSONObject(stub.getRequests().get(sent).body).getJSONObject("routeinfo");
            assertEquals("", route.getString("serverid"));
            // the last server location goes back with the request
            JSONObject pre = new JSONObject(stub.getRequests().get(sent).locInfo).getJSONObject("preresult");
            assertEquals(300, pre.getDouble("x"), 1e-6);
            assertEquals(1, pre.getInt("z"));

            server.stopLoc();
            assertFalse(server.isRuning());
            int afterStop = stub.getRequests().size();
            server.clearServerId();
            // A wall-clock wait lets any background timer fire; the request count must still equal
            // the count taken at stopLoc.
            Thread.sleep(2500);
            StandInFlow.idle();
            assertEquals(afterStop, stub.getRequests().size());

            server.destory();
            // A different object here shows that destory dropped the singleton; the second
            // instance is destroyed too so it does not outlive the test.
            LocationServer again = LocationServer.getInstance(app, APP_KEY, APP_SECRET, results);
            assertNotSame(server, again);
            again.destory();
        } finally {
            stub.stop();
        }
    }
}
