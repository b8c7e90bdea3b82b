package cn.hw.ics.locsdk.sensor.provider;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FloorsModeDetectionTest {

    private final List<String> results = new CopyOnWriteArrayList<>();

    /** The provider keeps the first Context it gets; each test has a new Application. */
    @Before
    public void forgetProvider() {
        ReflectionHelpers.setStaticField(FloorsRecognitionProvider.class, "transProvider", null);
    }

    @Test
    public void flatWalkGivesFlatAndStairWalkGivesFloorChange() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        FloorWalker walker = new FloorWalker(app);

        FloorsModeDetection detection = new FloorsModeDetection(app);
        assertTrue(detection.init());
        detection.addListener(new FloorsRecognitionResultListener() {
            @Override
            public void onResultUpdated(String status) {
            }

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

    private String walk(FloorsModeDetection detection, FloorWalker walker, double stepHz, double bounce,
                        double forward, double sway, double hPaPerSecond) throws InterruptedException {
        results.clear();
        assertTrue(detection.start("平地"));
        walker.walk(stepHz, bounce, forward, sway, hPaPerSecond, () -> !results.isEmpty());
        detection.stop();
        return results.isEmpty() ? null : results.get(0);
    }
}
