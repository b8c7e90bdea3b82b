/*
 * Checks the two long-trace providers on a simulated walking phone. LongTraceMatchProvider hands
 * on one AtomaticLine for each stretch of at least nine steps that a turn ends.
 * LongTraceSampleProvider hands on, at each step, the SpectrumBeanWq samples its timers took since
 * the previous step. The samplers tick on real timers, so the tests sleep between motions to let
 * samples build up.
 */
package cn.hw.ics.locsdk.sensor.provider;

import cn.hw.ics.locsdk.beans.AtomaticLine;
import cn.hw.ics.locsdk.beans.SpectrumBeanWq;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LongTraceProvidersTest {

    /** The samplers tick on real-time timers (100 ms and 80 ms); this lets a few ticks pass. */
    private static void letTimersTick() throws InterruptedException {
        // 300 ms covers three ticks of the 100 ms timer and three of the 80 ms one (3.75
        // intervals).
        Thread.sleep(300);
    }

    @Test
    public void aStretchOfTwelveStepsBetweenTurnsGivesOneLine() throws Exception {
        WalkingPhone phone = new WalkingPhone();
        List<AtomaticLine> lines = new ArrayList<>();
        LongTraceMatchProvider provider = new LongTraceMatchProvider(phone.context, lines::add);
        provider.start();
        phone.walk(12);
        letTimersTick();
        phone.turn();
        assertEquals(1, lines.size());
        // A line's length is its step count times 0.65, so twelve steps give 7.8.
        assertEquals(12 * 0.65, lines.get(0).getLineLength(), 1e-9);
        assertEquals(12, lines.get(0).getStepCnt());
        assertFalse(lines.get(0).getMagList().isEmpty());
        provider.stop();
    }

    @Test
    public void stretchesUnderNineStepsGiveNoLineAndAStopStartResumes() throws Exception {
        WalkingPhone phone = new WalkingPhone();
        List<AtomaticLine> lines = new ArrayList<>();
        LongTraceMatchProvider provider = new LongTraceMatchProvider(phone.context, lines::add);
        provider.start();
        provider.stop();
        // A stop followed directly by start must leave the provider working, as the later line
        // proves.
        provider.start();
        phone.walk(8);
        letTimersTick();
        phone.turn();
        // Eight steps are one short of the nine a line needs.
        assertTrue(lines.isEmpty());
        // The short stretch still ends at its turn, so the next line counts only its own steps.
        phone.walk(9);
        letTimersTick();
        phone.turn();
        assertEquals(1, lines.size());
        // The expected length is 5.85, not 17 * 0.65, because the eight-step stretch was closed at
        // its turn.
        assertEquals(9 * 0.65, lines.get(0).getLineLength(), 1e-9);
        provider.stop();
    }

    @Test
    public void eachStepHandsOnTheSamplesTakenSinceTheLastOne() throws Exception {
        WalkingPhone phone = new WalkingPhone();
        List<List<SpectrumBeanWq>> steps = new ArrayList<>();
        LongTraceSampleProvider provider = new LongTraceSampleProvider(phone.context, null, steps::add);
        provider.startSample();
        phone.stand(3);
        letTimersTick();
        phone.walk(6);
        assertEquals(6, steps.size());
        assertFalse(steps.get(0).isEmpty());
        for (SpectrumBeanWq sample : steps.get(0)) {
            // Samples taken while standing, before the first step, carry a step count of zero.
            assertEquals(0, sample.getStepCount());
        }
        letTimersTick();
        phone.turn();
        letTimersTick();
        phone.walk(1);
        provider.stopSample();
        assertEquals(7, steps.size());
        boolean turned = false;
        for (SpectrumBeanWq sample : steps.get(6)) {
            // The seventh step's samples were taken after six steps, and at least one of them
            // records the turn made before that step.
            assertEquals(6, sample.getStepCount());
            turned |= sample.isTurnedFlag();
        }
        assertTrue(turned);
        assertFalse(steps.get(0).isEmpty());
    }
}
