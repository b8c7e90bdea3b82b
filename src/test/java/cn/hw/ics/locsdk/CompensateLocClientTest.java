/*
 * Checks CompensateLocClient's step compensation under Robolectric against the stub server. After
 * a first position, steps are taken and the server is made to move the phone. The
 * PointChangeCallback's before and after points show how far the position was pushed along the
 * walk. The test also checks that compensating steps are spent once, so the following position
 * passes unchanged.
 */
package cn.hw.ics.locsdk;

import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.LocStubServer;

import static cn.hw.ics.locsdk.LocClientsTest.awaitSent;
import static cn.hw.ics.locsdk.LocClientsTest.x;
import static cn.hw.ics.locsdk.LocClientsTest.y;
import static cn.hw.ics.locsdk.StandInFlow.APP_KEY;
import static cn.hw.ics.locsdk.StandInFlow.APP_SECRET;
import static cn.hw.ics.locsdk.StandInFlow.idleUntil;
import static cn.hw.ics.locsdk.StandInFlow.scan;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 7: CompensateLocClient moves a fix by the steps taken since the last one. */
@RunWith(RobolectricTestRunner.class)
public class CompensateLocClientTest {

    @Test
    public void aFixIsMovedAlongTheWalkingDirectionByAtMostTwoStepsTakenSinceTheLast() throws Exception {
        Application app = StandInFlow.app();
        LocStubServer stub = StandInFlow.startStandIn();
        try {
            Pedestrian walker = new Pedestrian(app, false);
            StandInFlow.Results results = new StandInFlow.Results();
            final List<double[]> points = new CopyOnWriteArrayList<>();
            // (500,400) alone
            scan(app, "02:00:00:00:01:04", -50);
            CompensateLocClient client = new CompensateLocClient(app, APP_KEY, APP_SECRET);
            client.setCompensateEnabled(true);
            // At 20 pixels per metre, the step length becomes pixels in the worked numbers below.
            client.setMapScale(20);
            client.setOnLocResultReceivedListener(results);
            client.setPointCallback(new CompensateLocClient.PointChangeCallback() {
                @Override
                public void OnReceivePoint(double x, double y, double x1, double y1) {
                    points.add(new double[]{x, y, x1, y1});
                }
            });
            client.start();
            idleUntil("a fix", 8000, () -> !results.fixes.isEmpty());
            StandInFlow.idle();
            assertEquals(500, x(results.last()), 1e-9);

            // three steps, then the server moves the phone toward (100,100): 4 dB weaker there
            // puts it 193 px away, which the client reaches in smoothed fixes of 48 px (2.4 m)
            walker.steps(3);
            // Requests already sent are skipped, so awaitSent only sees the one carrying the new
            // access point.
            int sent = stub.getRequests().size();
            scan(app, "02:00:00:00:01:04", -60, "02:00:00:00:01:01", -64);
            // The second scan is made only after that request went out, so the server receives
            // them in order.
            awaitSent(stub, sent, "020000000101");
            scan(app, "02:00:00:00:01:04", -61, "02:00:00:00:01:01", -65);
            idleUntil("a smoothed fix", 6000, () -> results.fixes.size() > 1);
            // Half a second more lets the next smoothed position arrive, so points gains an entry
            // at index 2.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

            // the walk went (-400,-300)/500 per unit; two steps (the cap) of 0.65 m at 20 px/m
            // are 26 px that way: (-20.8, -15.6)
            double[] first = points.get(1);
            // Index 0 is the first position. Worked: 2 × 0.65 m × 20 px/m is 26 px, and 26 × -0.8
            // = -20.8 and 26 × -0.6 = -15.6.
            assertEquals(-20.8, first[2] - first[0], 1e-6);
            assertEquals(-15.6, first[3] - first[1], 1e-6);
            // The result listener receives the moved point, not the raw one.
            assertEquals(first[2], x(results.fixes.get(1)), 1e-6);
            assertEquals(first[3], y(results.fixes.get(1)), 1e-6);
            // those steps are used up: the next fix is handed on as it came
            double[] second = points.get(2);
            assertEquals(second[0], second[2], 1e-9);
            assertEquals(second[1], second[3], 1e-9);
            client.stop();
        } finally {
            stub.stop();
        }
    }
}
