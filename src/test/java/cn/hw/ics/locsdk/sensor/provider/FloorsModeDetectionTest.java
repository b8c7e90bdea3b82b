/*
 * Checks floor recognition at two levels. First, end to end: a FloorWalker plays a level walk and
 * then a stair walk into FloorsModeDetection, and each walk ends at the first onResultUpdatedX
 * result. Second, unit by unit: peak-rate and turn-count features are fed hand-made frames. The
 * provider singleton is cleared before each test so it binds to that test's Application. The
 * helper clears the results, starts detection, walks until a result arrives and stops detection,
 * so one detection object serves both walks in turn.
 */
package cn.hw.ics.locsdk.sensor.provider;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import cn.hw.ics.locsdk.feature.AccelerateEliminatedGravity.InitData;
import cn.hw.ics.locsdk.feature.AccelerateEliminatedGravity.PeakAndSegmentFeature;
import cn.hw.ics.locsdk.feature.Gyroscope.TurnDetection;
import cn.hw.ics.locsdk.feature.Utility.SensorDataNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FloorsModeDetectionTest {

    /**
     * Written by the detection's callback on the SDK's thread and read by the walker's done check
     * on the test thread, hence a concurrent list.
     */
    private final List<String> results = new CopyOnWriteArrayList<>();

    /** The provider keeps the first Context it gets; each test has a new Application. */
    @Before
    public void forgetProvider() {
        ReflectionHelpers.setStaticField(FloorsRecognitionProvider.class, "instance", null);
    }

    @Test
    public void flatWalkGivesFlatAndStairWalkGivesFloorChange() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The walker adds its four sensors before the detection is built and initialised.
        FloorWalker walker = new FloorWalker(app);

        FloorsModeDetection detection = new FloorsModeDetection(app);
        assertTrue(detection.init());
        detection.addListener(new FloorsRecognitionResultListener() {
            @Override
            public void onResultUpdated(String status) {
            }

            // Only onResultUpdatedX is recorded, and its first result ends a walk.
            @Override
            public void onResultUpdatedX(String status) {
                results.add(status);
            }
        });

        // level walk: 2 steps a second, light bounce, steady pressure
        assertEquals("平地", walk(detection, walker, 2.0, 1.8, 1.2, 0.4, 0));
        // up the stairs: slower, heavier steps, pressure falling as the floors go by
        assertEquals("楼层", walk(detection, walker, 1.4, 3.6, 0.5, 0.8, -0.04));
    }

    @Test
    public void peaksAreCountedAtTheirRateAndTwoSmallTurnsCountOnce() {
        // a 6-sample peak every 20 samples, 60 of them: a rate of 0.05, past the 30 peaks kept
        PeakAndSegmentFeature peaks = new PeakAndSegmentFeature();
        ArrayList<Double> period = new ArrayList<>(Arrays.asList(0.3, 0.5, 0.7, 0.7, 0.5, 0.3));
        period.addAll(Collections.nCopies(14, 0.0));
        for (int i = 0; i < 60; i++) {
            // 60 periods of 20 samples: 1200 samples holding 60 peaks, and 60 / 1200 = 0.05.
            peaks.receiveData(period);
        }
        // Index 10 of the feature list holds the peak rate.
        assertEquals(0.05, peaks.getPeakAndSegmentFeature().get(10), 1e-12);

        // upright phone; frames of 10 gyroscope samples, 0.01 s apart
        InitData.reInit();
        for (int i = 0; i < 6; i++) {
            // Gravity lies on z only, so the phone is upright.
            InitData.process(new ArrayList<>(Collections.nCopies(10, new SensorDataNode(0, 0, 9.8f))));
        }
        ArrayList<SensorDataNode> still = new ArrayList<>(Collections.nCopies(10, new SensorDataNode(0, 0, 0)));
        // 9 rad/s on z for 10 samples 0.01 s apart turns 0.9 rad per frame.
        ArrayList<SensorDataNode> turn = new ArrayList<>(Collections.nCopies(10, new SensorDataNode(0, 0, 9)));
        TurnDetection turns = new TurnDetection();
        // 20 still frames first fill the window with no turns.
        for (int i = 0; i < 20; i++) {
            turns.getFeature(still);
        }
        // two sharp turns of 0.9 rad, 9 frames apart: a turn, and one more for the pair, however
        // long the pair stays in the 20-frame window
        turns.getFeature(turn);
        for (int i = 0; i < 9; i++) {
            turns.getFeature(still);
        }
        // The second turn, nine still frames after the first, already gives a count of 2.
        assertEquals(2.0, turns.getFeature(turn).get(0), 0);
        for (int i = 0; i < 9; i++) {
            turns.getFeature(still);
        }
        // Ten frames later the count is still 2.
        assertEquals(2.0, turns.getFeature(still).get(0), 0);
    }

    private String walk(FloorsModeDetection detection, FloorWalker walker, double stepHz, double bounce,
                        double forward, double sway, double hPaPerSecond) throws InterruptedException {
        // Cleared before each start, so the second walk cannot return the first walk's result.
        results.clear();
        // Each walk starts from the same label the level walk is expected to return.
        assertTrue(detection.start("平地"));
        walker.walk(stepHz, bounce, forward, sway, hPaPerSecond, () -> !results.isEmpty());
        detection.stop();
        // null when no result came within the walker's 40 s, which fails the caller's
        // assertEquals.
        return results.isEmpty() ? null : results.get(0);
    }
}
