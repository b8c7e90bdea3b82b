/*
 * Checks the heading provider against a simulated walking phone. While the provider is started,
 * each step hands a four-value heading array to the callback, and stop ends that.
 * getOrientationMidRes returns a pair for the samples since its previous call: index 1 is the
 * integrated turn and index 0 is the motion axis. Because each call starts a new window, the tests
 * call it once to discard older samples before the motion they measure.
 */
package cn.hw.ics.locsdk.sensor.provider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

@RunWith(RobolectricTestRunner.class)
public class HeadingProviderTest {

    @Test
    public void eachStepGivesAHeadingUntilStopped() {
        WalkingPhone phone = new WalkingPhone();
        List<double[]> headings = new ArrayList<>();
        HeadingProvider provider = new HeadingProvider(phone.context, headings::add);
        provider.start();
        phone.walk(8);
        // Eight steps walked while started give exactly eight callbacks, one per step.
        assertEquals(8, headings.size());
        double[] last = headings.get(7);
        assertEquals(4, last.length);
        assertNotEquals(0, provider.getCurrentHeading(), 1e-9);
        // The fourth value of the last array equals what getCurrentHeading reports, and the check
        // above makes sure it is not zero.
        assertEquals(last[3], provider.getCurrentHeading(), 1e-9);

        provider.stop();
        phone.walk(3);
        // After stop, the three extra steps add nothing.
        assertEquals(8, headings.size());
    }

    @Test
    public void aTurnIsIntegratedHalfAndHalfOverEveryIntervalOfTheWindow() {
        WalkingPhone phone = new WalkingPhone();
        HeadingProvider provider = new HeadingProvider(phone.context, h -> { });
        provider.start();
        phone.stand(1);
        // the next window starts from the last still sample
        provider.getOrientationMidRes();
        // 1.5 rad/s for 1 s, which the provider counts clockwise
        phone.turn();
        // 1.5 rad is 85.94 degrees, negated because the turn counts clockwise.
        assertEquals(-Math.toDegrees(1.5), provider.getOrientationMidRes()[1], 0.01);
        provider.stop();
    }

    @Test
    public void noHeadingBeforeReadingsAndTheMotionAxisComesFromTheLastSteps() {
        WalkingPhone phone = new WalkingPhone();
        HeadingProvider provider = new HeadingProvider(phone.context, h -> { });
        provider.start();
        assertArrayEquals(new double[]{0, 0}, provider.getOrientationMidRes(), 0);
        // walking along the phone's y axis, then standing still: the walk still sets the axis,
        // 38.66 degrees left of the horizontal field (20, 25)
        phone.walk(2);
        provider.getOrientationMidRes();
        phone.stand(1);
        // atan2(20, 25) gives 38.66 degrees, so the axis set by the two steps outlasts the still
        // second.
        assertEquals(-Math.toDegrees(Math.atan2(20, 25)), provider.getOrientationMidRes()[0], 0.01);
        provider.stop();
    }
}
