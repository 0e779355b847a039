/*
 * Checks TemperatureEstimator's predicted temperature and status through warm-up, the stable phase
 * and resets, and its low-temperature alarms. Each sample moves Robolectric's clock to the given
 * second and passes that second in milliseconds, so the estimator's sample times and the alarm
 * timing agree. State carries from one sample to the next, so each test's order of samples is part
 * of what it checks; a new estimator is built when a test needs a fresh start.
 */
package com.brirotro.vdireaderimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brirotro.vdireader.VDIType.ABNORMAL_TEMPERATURE_STATUS;
import com.brirotro.vdireader.VDIType.VDI_TEMPERATURE_STATUS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/** Sample times are the estimator's own; the low-temperature alarms follow Robolectric's clock. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.brirotro.vdireaderimpl")
public class TemperatureEstimatorTest {
    final RecordingListener listener = new RecordingListener();
    TemperatureEstimator estimator = new TemperatureEstimator("", "C05/00000123", 0);
    /**
     * The last second given to sample; the clock is advanced by the difference, so seconds are
     * counted from the start of the test.
     */
    long now = 0;

    private void sample(float temperature, long second, float predicted, VDI_TEMPERATURE_STATUS status) {
        sample(temperature, second);
        assertEquals(predicted, estimator.getPredictedTemperature(), 0.0001);
        assertEquals(status, estimator.getTemperatureStatus());
    }

    private void sample(float temperature, long second) {
        // The clock moves before the reading is processed, so anything the estimator schedules is
        // measured from the sample's own time.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(second - now));
        now = second;
        estimator.processTemperature(temperature, second * 1000, listener);
    }

    /**
     * Feeds the reading, evaluates it with calculateTemperature and answers the alarm status, or
     * null while no alarm is raised.
     */
    private ABNORMAL_TEMPERATURE_STATUS alarmAfter(float temperature, long second) {
        sample(temperature, second);
        estimator.calculateTemperature(temperature);
        return estimator.isAbnormalAlarm() ? estimator.getAbnormalStatus() : null;
    }

    @Test
    public void coldStartRampsToTheFittedTargetAndNotifiesStableOnce() {
        // A normal reading is predicted 0.28 above itself: 25 gives 25.28, as 35 gives 35.28 and
        // 20 gives 20.28 below.
        sample(25f, 0, 25.28f, VDI_TEMPERATURE_STATUS.TASTATUS_NORMAL);
        sample(31f, 100, 31.28f, VDI_TEMPERATURE_STATUS.TASTATUS_WARMUP);
        // halfway to 420 s, halfway from 31.28 to 36
        sample(32f, 310, 33.64f, VDI_TEMPERATURE_STATUS.TASTATUS_WARMUP);
        // the fit at 450 s gives 35.197; from 36 the second ramp covers 240 of its 270 s
        sample(34f, 550, 35.2862f, VDI_TEMPERATURE_STATUS.TASTATUS_WARMUP);
        // Nothing is notified while the warm-up lasts.
        assertTrue(listener.events.isEmpty());
        // At 600 s the status returns to normal and the prediction holds at 35.1899; at 700 s it
        // stays there although the reading rose to 34.5.
        sample(34.2f, 600, 35.1899f, VDI_TEMPERATURE_STATUS.TASTATUS_NORMAL);
        sample(34.5f, 700, 35.1899f, VDI_TEMPERATURE_STATUS.TASTATUS_NORMAL);
        // stable phase: within 0.3 of the reading plus 0.5 snaps to it
        sample(35f, 900, 35.5f, VDI_TEMPERATURE_STATUS.TASTATUS_NORMAL);
        // One event has arrived since 550 s, so the stable notification is sent once for this
        // warm-up.
        assertEquals(1, listener.events.size());

        // under 30 resets, and the next warm-up notifies again
        sample(20f, 1000, 20.28f, VDI_TEMPERATURE_STATUS.TASTATUS_NORMAL);
        sample(31f, 1100, 31.28f, VDI_TEMPERATURE_STATUS.TASTATUS_WARMUP);
        // Only the notification count is checked here, not the prediction.
        sample(34f, 1600);
        assertEquals(2, listener.events.size());
    }

    @Test
    public void warmUpStartsAfterFourRisingSamples() {
        // 35.1 at 40 s equals the one before it, so rises come at 60, 80, 100 and 120 s; with
        // three rises at 100 s the status is still normal, and the fourth at 120 s starts warm-up.
        sample(35f, 0, 35.28f, VDI_TEMPERATURE_STATUS.TASTATUS_NORMAL);
        sample(35.1f, 20);
        sample(35.1f, 40);
        sample(35.2f, 60);
        sample(35.3f, 80);
        sample(35.4f, 100, 35.68f, VDI_TEMPERATURE_STATUS.TASTATUS_NORMAL);
        sample(35.5f, 120, 35.78f, VDI_TEMPERATURE_STATUS.TASTATUS_WARMUP);
    }

    @Test
    public void dipFollowsTheReadingAndAHoldRampsBackToIt() {
        sample(25f, 0);
        sample(31f, 100);
        // A warm-up reading predicted at 32.4038; the dip to 31.4 drops back to normal and follows
        // the reading as 31.68.
        sample(32f, 200, 32.4038f, VDI_TEMPERATURE_STATUS.TASTATUS_WARMUP);
        sample(31.4f, 250, 31.68f, VDI_TEMPERATURE_STATUS.TASTATUS_NORMAL);

        // the same reading for more than 180 s: from 33.5276 to 31.28 over 180 s
        estimator = new TemperatureEstimator("", "C05/00000123", 0);
        sample(25f, 1000);
        sample(31f, 1100);
        for (long second = 1150; second <= 1300; second += 50) {
            sample(31f, second);
        }
        // 33.5276 at 1331 s falls to 32.4038 at 1421 s, the midpoint of 33.5276 and 31.28 after
        // half of 180 s, and reaches 31.28 at 1520 s once the 180 s have passed.
        sample(31f, 1331, 33.5276f, VDI_TEMPERATURE_STATUS.TASTATUS_NORMAL);
        sample(31f, 1421, 32.4038f, VDI_TEMPERATURE_STATUS.TASTATUS_NORMAL);
        sample(31f, 1520, 31.28f, VDI_TEMPERATURE_STATUS.TASTATUS_NORMAL);
    }

    @Test
    public void lowTemperatureAlarmsDuringWarmUp() {
        sample(25f, 0);
        // All three readings are below 32.2 °C (90 °F); the alarm appears only at 400 s, 300 s
        // after the first of them.
        assertNull(alarmAfter(31.5f, 100));
        assertNull(alarmAfter(31f, 250));
        assertEquals(ABNORMAL_TEMPERATURE_STATUS.ABNORMAL_LOW_TEMPERATURE_UNDER_90F_FIVE_MINUTES, alarmAfter(30.5f, 400));

        estimator = new TemperatureEstimator("", "C05/00000123", 0);
        sample(25f, 10000);
        // All readings are below 34.4 °C (94 °F); the thirty-minute alarm appears at 11900 s, 1800
        // s after the first.
        assertNull(alarmAfter(34f, 10100));
        assertNull(alarmAfter(33.5f, 10550));
        assertNull(alarmAfter(33f, 11000));
        assertNull(alarmAfter(32.5f, 11450));
        assertEquals(ABNORMAL_TEMPERATURE_STATUS.ABNORMAL_LOW_TEMPERATURE_UNDER_94F_THIRTY_MINUTES, alarmAfter(32f, 11900));
        // resetAbnormal clears the raised alarm.
        estimator.resetAbnormal();
        assertFalse(estimator.isAbnormalAlarm());
    }
}
