/*
 * Checks TemperatureFilter's windowed averages and its stable latch. addSample takes a reading,
 * the second it belongs to and a third value that only the stable tests vary; the latch is judged
 * on that third value. Each test builds up one filter, so a result depends on every sample added
 * before it.
 */
package com.brirotro.vdireaderimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TemperatureFilterTest {
    final TemperatureFilter filter = new TemperatureFilter();

    @Test
    public void higherReadingsAverageFewerOfTheNewestSeconds() {
        filter.addSample(50f, 14, 36f);
        filter.addSample(34f, 15, 36f);
        filter.addSample(36f, 25, 36f);
        filter.addSample(38f, 60, 36f);
        filter.addSample(40f, 60, 36f);
        filter.addSample(50f, 59, 36f);
        // 39 is the mean of the two readings at 60 s; 38 adds the reading at 25 s and 37 adds the
        // one at 15 s, so a lower argument widens the average.
        assertEquals(39f, filter.averageForTemperature(37f), 0.0001);
        assertEquals(38f, filter.averageForTemperature(36f), 0.0001);
        assertEquals(37f, filter.averageForTemperature(35f), 0.0001);
    }

    @Test
    public void secondsOlderThanAMinuteAreDropped() {
        filter.addSample(30f, 15, 36f);
        filter.addSample(36f, 50, 36f);
        filter.addSample(38f, 80, 36f);
        // By 80 s the reading at 15 s is 65 s old and is left out: the mean of 36 and 38 is 37; at
        // 200 s only the 40 is left.
        assertEquals(37f, filter.averageForTemperature(35f), 0.0001);
        filter.addSample(40f, 200, 36f);
        assertEquals(40f, filter.averageForTemperature(35f), 0.0001);
    }

    @Test
    public void oneDropOfAnEighthDegreeLatchesStable() {
        filter.addSample(36f, 15, 36.0f);
        filter.addSample(36f, 16, 36.2f);
        filter.addSample(36f, 16, 36.1f);
        // From the 36.2 peak, 36.1 is a 0.1 drop and does not count; 36.05 is 0.15 below and
        // latches, and the later rise to 36.5 does not undo it.
        assertFalse(filter.isStable());
        filter.addSample(36f, 16, 36.05f);
        filter.addSample(36f, 17, 36.5f);
        assertTrue(filter.isStable());
    }

    @Test
    public void aPartialRecoveryKeepsThePeakTheDropIsMeasuredFrom() {
        filter.addSample(36f, 15, 36.0f);
        filter.addSample(36f, 16, 36.2f);
        filter.addSample(36f, 16, 36.15f);
        filter.addSample(36f, 16, 36.18f);
        filter.addSample(36f, 16, 36.06f);
        // 36.15 and 36.18 stay below 36.2, so the peak is kept and 36.06, 0.14 below it, latches
        // stable.
        assertTrue(filter.isStable());
    }

    @Test
    public void twoSmallDropsInARowMakeItStable() {
        filter.addSample(36f, 15, 36.2f);
        filter.addSample(36f, 16, 36.1f);
        assertFalse(filter.isStable());
        filter.addSample(36f, 17, 36.0f);
        // Two drops of 0.1 in a row, neither an eighth of a degree alone, are enough together.
        assertTrue(filter.isStable());
    }
}
