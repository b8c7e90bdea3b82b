/*
 * Checks OfflinePdrLocClient's step-based points between server fixes, and which failures it
 * passes to the app while PDR is on. The first test walks the server fixes toward a new spot, then
 * plays steps from Pedestrian and checks each step's point against the last fix and the direction
 * the fixes moved. The second test counts SENDCOUNT messages from AppMsgHandlerLoc to know a
 * request went out. With that count it shows a server error reaching the app, a connection failure
 * withheld while PDR is on, and the same failure delivered once PDR is off.
 */
package cn.hw.ics.locsdk;

import android.app.Application;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.LocStubServer;

import static cn.hw.ics.locsdk.LocClientsTest.awaitSent;
import static cn.hw.ics.locsdk.LocClientsTest.x;
import static cn.hw.ics.locsdk.LocClientsTest.y;
import static cn.hw.ics.locsdk.StandInFlow.APP_KEY;
import static cn.hw.ics.locsdk.StandInFlow.APP_SECRET;
import static cn.hw.ics.locsdk.StandInFlow.idleUntil;
import static cn.hw.ics.locsdk.StandInFlow.scan;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Job 8: OfflinePdrLocClient fills in a point per step between server fixes. */
@RunWith(RobolectricTestRunner.class)
public class OfflinePdrLocClientTest {

    @Test
    public void eachStepAfterAFixGivesAPointOneStepFurtherTheWayTheFixesWentUpToTenSteps() throws Exception {
        Application app = StandInFlow.app();
        LocStubServer stub = StandInFlow.startStandIn();
        try {
            // Built before the client so its sensors are registered when the SDK looks them up;
            // false means accelerometer only.
            Pedestrian walker = new Pedestrian(app, false);
            StandInFlow.Results results = new StandInFlow.Results();
            // (500,400) alone
            scan(app, "02:00:00:00:01:04", -50);
            OfflinePdrLocClient client = new OfflinePdrLocClient(app, APP_KEY, APP_SECRET);
            // 20 px per metre, so a 0.65 m step is 13 px; along (-400,-300)/500 = (-0.8,-0.6) that
            // is (-10.4, -7.8).
            client.setScale(20f);
            client.setOnLocResultReceivedListener(results);
            client.start();
            idleUntil("a fix", 8000, () -> !results.fixes.isEmpty());

            // the server moves the phone 193 px toward (100,100); the fixes get there in four
            // smoothed steps, all going (-400,-300)/500
            int sent = stub.getRequests().size();
            scan(app, "02:00:00:00:01:04", -60, "02:00:00:00:01:01", -64);
            awaitSent(stub, sent, "020000000101");
            scan(app, "02:00:00:00:01:04", -61, "02:00:00:00:01:01", -65);
            idleUntil("a smoothed fix", 6000, () -> results.fixes.size() > 1);
            // Three more half-second idles let the remaining smoothed fixes land: one first fix
            // plus four smoothed steps gives 5.
            for (int i = 0; i < 3; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            }
            assertEquals(5, results.fixes.size());
            Map<String, String> last = results.last();

            // PDR points start a second after the last fix (the client's timer); each step is
            // 0.65 m at 20 px/m = 13 px the same way, (-10.4, -7.8); ten at most
            Thread.sleep(1100);
            // Twelve steps but PDR stops at ten, so the count is 5 + 10 = 15.
            walker.steps(12);
            assertEquals(15, results.fixes.size());
            for (int k = 1; k <= 10; k++) {
                // Indexes 0 to 4 are the server fixes, so the k-th PDR point sits at 4 + k.
                Map<String, String> p = results.fixes.get(4 + k);
                assertEquals(x(last) - 10.4 * k, x(p), 1e-6);
                assertEquals(y(last) - 7.8 * k, y(p), 1e-6);
                assertEquals(last.get("floor"), p.get("floor"));
            }
            client.stop();
        } finally {
            stub.stop();
        }
    }

    @Test
    public void whilePdrIsOnConnectionFailuresAreKeptFromTheAppButServerErrorsAreNot() throws Exception {
        Application app = StandInFlow.app();
        LocStubServer stub = StandInFlow.startStandIn();
        final AtomicInteger sends = new AtomicInteger();
        // Each SENDCOUNT message is taken as one request sent, the only signal when no server is
        // there to count requests.
        AppMsgHandlerLoc.AppMsgListener sendCount = new AppMsgHandlerLoc.AppMsgListener() {
            @Override
            public void OnReceivedMsg(Message msg) {
                if (msg.what == AppMsgHandlerLoc.SENDCOUNT) {
                    sends.incrementAndGet();
                }
            }
        };
        AppMsgHandlerLoc.registerAppMsgListener(sendCount);
        try {
            StandInFlow.Results results = new StandInFlow.Results();
            scan(app, "02:00:00:00:01:01", -50);
            OfflinePdrLocClient client = new OfflinePdrLocClient(app, APP_KEY, APP_SECRET);
            client.setOnLocResultReceivedListener(results);
            // signed with another secret, the server answers 0xFFFF0001
            LocHttpClient.setAppSecret("another-secret");
            client.start();
            idleUntil("the server's error", 6000, () -> results.failures.contains("0xFFFF0001"));

            // no server: the next request fails to connect, and the app is not told
            stub.stop();
            int before = sends.get();
            idleUntil("a request to no server", 6000, () -> sends.get() > before);
            // The extra wait and idle give a failure callback time to reach the main looper before
            // its absence is asserted.
            Thread.sleep(500);
            StandInFlow.idle();
            assertFalse(results.failures.contains("0xFFFF0000"));
            // with PDR off it is
            client.setPdrEnabled(false);
            idleUntil("a connection failure", 6000, () -> results.failures.contains("0xFFFF0000"));
            client.stop();
        } finally {
            // The registry is static, so the listener is removed even on failure to keep it from
            // counting in later tests.
            AppMsgHandlerLoc.unregisterAppMsgListener(sendCount);
            stub.stop();
        }
    }
}
