/*
 * Turns a stream of raw temperature readings into a reported temperature that ramps smoothly
 * through a timed warm-up instead of showing the slow physical rise. processTemperature must be
 * called once per sample, in time order, because it keeps the previous reading, sample time and
 * output between calls, and every ramp interpolates from that previous output.
 * calculateTemperature then takes the larger of that output and the TemperatureFilter average,
 * once the filter reports stable, and passes the result to the low-temperature alarm check, which
 * runs only during warm-up. The remaining members store per-device names and timer and task
 * handles for the owner, and stopTimers releases those handles.
 */
package com.brirotro.vdireaderimpl;

import com.brirotro.vdireader.VDICommonBleListener;
import com.brirotro.vdireader.VDIType;
import com.brirotro.vdiutility.viLog;

import java.util.Timer;
import java.util.TimerTask;

class TemperatureEstimator {

    /**
     * Tuning values in °C and in seconds of warm-up time; they are static and not final, so a
     * change made at runtime affects every instance at once.
     */
    public static float BASE_TEMPERATURE = 36.3f;
    public static float DROP_THRESHOLD = 0.5f;
    public static float TEMPERATURE_OFFSET = 0.5f;
    public static float MIN_VALID_TEMPERATURE = 30.0f;
    public static float TARGET_TEMPERATURE = 36.0f;
    /**
     * Phase boundaries in seconds since warmupStartTime: ramp to TARGET_TEMPERATURE until 420 s,
     * ramp to stableTemperature until 480 s, converge until 780 s, track from 780 s to 2400 s,
     * then extrapolate for EXTRAPOLATION_DURATION more seconds.
     */
    public static int WARMUP_PHASE1_END = 420;
    public static int WARMUP_PHASE2_END = 480;
    public static int STABLE_START_TIME = 780;
    public static int STABLE_END_TIME = 2400;
    /**
     * Length of both the ramp after a late dip and the ramp after a completed hold;
     * STABLE_CHECK_INTERVAL is how long a reading must stay flat before the hold counts as
     * complete.
     */
    public static int RECOVERY_DURATION = 180;
    public static int EXTRAPOLATION_DURATION = 600;
    public static int STABLE_CHECK_INTERVAL = 180;

    // member variables
    private String deviceName;
    private String newName = "";
    private String deviceId;
    private Timer primaryTimer;
    private TimerTask primaryTask;
    private Timer secondaryTimer;
    private TimerTask secondaryTask;
    /**
     * Time of the previous sample in ms; the ramps divide the time since this sample by the time
     * left to a phase end, so it must use the same clock as sampleTimeMillis.
     */
    private long lastSampleTime = 0;
    /**
     * Used before the tracking phase, and after a hold that ended within 9 minutes of warm-up
     * start; the later phases add TEMPERATURE_OFFSET instead.
     */
    private float sensorOffset = 0.28f;  // Calibration offset for temperature sensor
    /**
     * Output of the previous call, which is where every ramp starts, so the reported value moves
     * without jumps; it starts at the 30 °C validity floor.
     */
    private float previousTarget = 30.0f;
    private boolean warmingUp = false;  // Flag to indicate if device is in warm-up phase
    /**
     * Mean of the raw readings taken 235–310 s into warm-up; it selects the correction that is
     * added to each fit value.
     */
    private float windowAverage = 0;
    private int sampleCount = 0;
    private float sampleSum = 0;
    /**
     * Running mean of the final-temperature estimates from the exponential model, taken 420–540 s
     * into warm-up.
     */
    private float fitMean = 0;
    private int fitCount = 0;
    private float fitSum = 0;
    /**
     * Level that the later ramps converge toward; it is recomputed on every warm-up sample.
     */
    private float stableTemperature = 0;
    /**
     * Holds the lowest offset-corrected reading seen so far; 0 means it is not set yet.
     */
    private float initialTemperature = 0;  // Initial temperature when warming up begins
    /**
     * Set by a drop of at least DROP_THRESHOLD and cleared by any rise; while it is set, the raw
     * reading is reported.
     */
    private boolean dipDetected = false;
    /**
     * Hold state: a hold starts when two readings are exactly equal and completes after
     * STABLE_CHECK_INTERVAL seconds inside a ±0.1 °C band.
     */
    private long holdStartTime = 0;
    private float holdTemperature = 0;
    private float lastTemperature;
    private boolean holding = false;
    private boolean holdComplete = false;
    /**
     * Marks a dip that happened in the tracking phase; the next tracking sample consumes it and
     * restarts the recovery ramp.
     */
    private boolean lateDip = false;
    private long abnormalStartTime;
    /**
     * Start of the current recovery ramp in ms; it is raised to warmupStartTime + 780 s, so a
     * larger value means a late dip moved it.
     */
    private long stableTimestamp = 0;
    private long holdEndTime = 0;
    private long warmupStartTime;
    private boolean initialized = false;
    /**
     * Number of consecutive rising readings; four of them start a warm-up when the device was
     * already warm.
     */
    private int risingCount = 0;
    private boolean stableTargetSet = false;
    private float predictedTemperature;
    private boolean enabled = false;
    private boolean active = false;
    private VDIType.VDI_TEMPERATURE_STATUS temperatureStatus;
    private int counter = 0;
    private float pendingOffset = 0;
    private boolean abnormalLatched = false;
    private VDIType.ABNORMAL_TEMPERATURE_STATUS abnormalStatus = VDIType.ABNORMAL_TEMPERATURE_STATUS.STATUS_NORMAL;
    private boolean abnormalAlarm = false;
    /**
     * Created when a warm-up starts and set to null on reset; isPredictorReady and
     * predictTemperature check for null first.
     */
    private TemperatureFilter predictor;

    public TemperatureEstimator(String deviceName, String id, long lastSampleTime) {
        // constructor
        this.deviceName = deviceName;
        this.deviceId = id;
        this.lastSampleTime = lastSampleTime;

    }
    /**
     * Sets abnormalStatus to one of two low bands and raises abnormalAlarm once the value has
     * stayed in the same band long enough. Time is measured with the wall clock, not with sample
     * times.
     */
    private void updateAbnormalStatus(float t) {
        // Update abnormal status if warming-up
        if(warmingUp) {
            // Check for temperature below 90°F (32.22°C) for 5 minutes
            if (t < 32.2) {
                if (abnormalStatus == VDIType.ABNORMAL_TEMPERATURE_STATUS.ABNORMAL_LOW_TEMPERATURE_UNDER_90F_FIVE_MINUTES) {
                    long lowTempDuration = System.currentTimeMillis() - abnormalStartTime;
                    // Integer seconds: 299,999 ms in the band gives 299, so no alarm; 300,000 ms
                    // gives 300 and the alarm is set.
                    if (abnormalStatus == VDIType.ABNORMAL_TEMPERATURE_STATUS.ABNORMAL_LOW_TEMPERATURE_UNDER_90F_FIVE_MINUTES && (lowTempDuration / 1000) >= 300) {
                        abnormalAlarm = true;
                    }
                } else {
                    // Entering the band, or coming back to it from the other band, restarts the
                    // clock and clears any alarm.
                    abnormalStatus = VDIType.ABNORMAL_TEMPERATURE_STATUS.ABNORMAL_LOW_TEMPERATURE_UNDER_90F_FIVE_MINUTES;
                    abnormalStartTime = System.currentTimeMillis();
                    abnormalAlarm = false;
                }
            }
            // Check for temperature below 94°F (34.44°C) for 30 minutes
            else if (t < 34.5 && t >= 32.2) {
                if (abnormalStatus == VDIType.ABNORMAL_TEMPERATURE_STATUS.ABNORMAL_LOW_TEMPERATURE_UNDER_94F_THIRTY_MINUTES) {
                    long lowTempDuration = System.currentTimeMillis() - abnormalStartTime;
                    if (abnormalStatus == VDIType.ABNORMAL_TEMPERATURE_STATUS.ABNORMAL_LOW_TEMPERATURE_UNDER_94F_THIRTY_MINUTES && (lowTempDuration / 1000) >= 1800) {
                        abnormalAlarm = true;
                    }
                } else {
                    abnormalStatus = VDIType.ABNORMAL_TEMPERATURE_STATUS.ABNORMAL_LOW_TEMPERATURE_UNDER_94F_THIRTY_MINUTES;
                    abnormalStartTime = System.currentTimeMillis();
                    abnormalAlarm = false;
                }
            }
            else {
                // Any value of 34.5 or more clears both band and alarm, so leaving a band for even
                // one sample resets its clock.
                abnormalStatus = VDIType.ABNORMAL_TEMPERATURE_STATUS.STATUS_NORMAL;
                abnormalAlarm = false;
            }

        }
        else {
            abnormalStatus = VDIType.ABNORMAL_TEMPERATURE_STATUS.STATUS_NORMAL;
            abnormalAlarm = false;
        }

        viLog.d("Test temperature abnormal", "The state value " + abnormalAlarm);
    }
    /**
     * True only when a hold ended after the warm-up start and no more than 540,000 ms (9 min)
     * later; with holdEndTime at 0 the difference is zero or negative, so the result is false.
     */
    private boolean isWithinMeasurementWindow() {
        return  ((holdEndTime - warmupStartTime) > 0 && (holdEndTime - warmupStartTime) <= 9 * 60 * 1000);
    }
    /**
     * Cancels and drops both timers and both tasks; the null checks make a second call do nothing.
     */
    public void stopTimers() {
        if (primaryTimer != null) {
            primaryTimer.cancel();
            primaryTimer.purge();
            primaryTimer = null;
        }
        if (primaryTask != null) {
            primaryTask.cancel();
            primaryTask = null;
        }

        if (secondaryTimer != null) {
            secondaryTimer.cancel();
            secondaryTimer.purge();
            secondaryTimer = null;
        }

        if (secondaryTask != null) {
            secondaryTask.cancel();
            secondaryTask = null;
        }
    }


    public void setSensorOffset(float sensorOffset) {
        this.sensorOffset = sensorOffset;
    }

    /**
     * Per-sample state machine; the result is read through getPredictedTemperature. It relies on
     * previousTarget, lastTemperature and lastSampleTime, which it updates at the end, so samples
     * must arrive in order.
     */
    public void processTemperature(float temperature, long sampleTimeMillis, VDICommonBleListener listener) {
        // Warm-up is the default status; the branches below switch it to normal.
        temperatureStatus = VDIType.VDI_TEMPERATURE_STATUS.TASTATUS_WARMUP;

        float offset = 0f;

        // This offset is used only by the hold ramp at the end of this method.
        if(isWithinMeasurementWindow()){
            offset = sensorOffset;
        }
        else {
            offset = TEMPERATURE_OFFSET;
        }


        // Initialize initial temperature on first processing
        if (initialTemperature == 0) {
            // On the first call, the 0 sentinel is replaced by the first corrected reading.
            initialTemperature = temperature + sensorOffset;
        }

        // Update initial temperature if lower temperature reading occurs
        if (temperature + sensorOffset < initialTemperature) {
            initialTemperature = temperature + sensorOffset;
        }

        // Check if measurement is done, e.g. very low temperature means device is not being worn
        if (temperature < MIN_VALID_TEMPERATURE) {
            // A reading below 30 ends the measurement and clears all warm-up, dip, hold and fit
            // state. It usually also pulls initialTemperature under 30, so the next valid reading
            // starts a cold warm-up.
            warmingUp = false;
            predictedTemperature = temperature + sensorOffset;
            temperatureStatus = VDIType.VDI_TEMPERATURE_STATUS.TASTATUS_NORMAL;
            dipDetected = false;
            holding = false;
            holdComplete = false;
            holdEndTime = 0;
            lateDip = false;
            stableTimestamp = 0;
            fitMean = 0;
            fitCount = 0;
            fitSum = 0;
            windowAverage = 0;
            sampleCount = 0;
            sampleSum = 0;
            stableTemperature = 0;
            stableNotified = false;
            stableTargetSet = false;

            // Dropping the filter makes calculateTemperature fall back to predictedTemperature
            // alone.
            predictor = null;
        } else {
            // Start measurement when initial temperature is low enough, e.g. below 30.0 and warming is not active
            if (!warmingUp) {
                if (initialTemperature < 30.0) {
                    // Cold start: the warm-up clock begins at this sample.
                    initialized = false;
                    warmingUp = true;

                    predictor = new TemperatureFilter();
                    warmupStartTime = sampleTimeMillis;
                    predictedTemperature = temperature + sensorOffset;
                    temperatureStatus = VDIType.VDI_TEMPERATURE_STATUS.TASTATUS_WARMUP;
                }
                else {
                    // Warm start: warm-up begins after four rises in a row, timed from the first
                    // rise. Example: 34.0, 34.1, 34.2, 34.3, 34.4 gives counts 1 to 4, with
                    // warmupStartTime at the 34.1 sample. Any reading that does not rise resets
                    // the count to 0.
                    initialized = true;
                    if(temperature > lastTemperature)
                        risingCount++;
                    else
                        risingCount = 0;

                    if(risingCount == 1) {
                        warmupStartTime = sampleTimeMillis;
                    }
                    if(risingCount == 4) {
                        predictor = new TemperatureFilter();

                        warmingUp = true;
                    }

                    if(warmingUp)
                        temperatureStatus = VDIType.VDI_TEMPERATURE_STATUS.TASTATUS_WARMUP;
                    else
                        temperatureStatus = VDIType.VDI_TEMPERATURE_STATUS.TASTATUS_NORMAL;

                    // Until warm-up starts, the corrected raw reading is reported.
                    predictedTemperature = temperature + sensorOffset;
                }

            } else {

                // Whole seconds since warm-up start; every phase test below uses it.
                long warmupDuration = (sampleTimeMillis - warmupStartTime) / 1000;
                // Warm-up and stabilization
                if (warmupDuration >= 235 && warmupDuration <= 310) {
                    // Running mean of raw readings (no offset) over this window only; it keeps its
                    // value after 310 s.
                    sampleCount++;
                    sampleSum += temperature;
                    windowAverage = sampleSum / sampleCount;
                }
                if (warmupDuration >= WARMUP_PHASE1_END && warmupDuration <= 540) {
                    fitCount++;

                    // Inverts T(t) = Tf − (Tf − T0)·e^(−t/189) to get Tf. Example: at t = 420 s,
                    // e^(−2.22) ≈ 0.108; with T0 = 25 and a corrected reading of 34.5, Tf = (34.5
                    // − 2.71) / 0.892 ≈ 35.65.
                    double warmupFactor = Math.exp(-warmupDuration / 189.0);
                    float fitValue = (temperature + sensorOffset - initialTemperature * (float)warmupFactor) / (1.0f - (float)warmupFactor);

                    // Adds a fixed correction chosen by the start temperature band and
                    // windowAverage; combinations outside these bands add nothing.
                    if(initialTemperature >= 10 && initialTemperature < 20) {
                        if( windowAverage <= 32.5 && windowAverage > 32) {
                            fitValue = (float) (fitValue + 0.4);
                        }
                        else if( windowAverage <= 32 && windowAverage >= 31) {
                            fitValue = (float) (fitValue + 0.7);
                        }
                    }
                    else if(initialTemperature >= 20 && initialTemperature <= 30.0) {
                        if( windowAverage <= 34 && windowAverage > 33.5 ) {
                            fitValue = (float) (fitValue + 0.7);
                        }
                        else if( windowAverage <= 33.5 && windowAverage > 33) {
                            fitValue = (float) (fitValue + 1.2);
                        }
                        else if( windowAverage <= 33 && windowAverage >= 31) {
                            fitValue = (float) (fitValue + 1.7);
                        }
                        else if( windowAverage <= 34.5 && windowAverage > 34) {
                            fitValue = (float) (fitValue + 0.4);
                        }
                    }
                    fitSum += fitValue;
                    fitMean = fitSum / fitCount;

                }
                // A fit below 35 is replaced by the reading plus 1.25 while the fit window is
                // open, and in any case by at least 35.5; otherwise the fit mean is used.
                if (fitMean < 35.0) {
                    if (warmupDuration >= WARMUP_PHASE1_END && warmupDuration <= 540){
                        stableTemperature = 1.25f + temperature;
                    }

                    if(stableTemperature < 35.5) {
                        stableTemperature = 35.5f;
                    }
                } else {
                    stableTemperature = fitMean;
                }
                // Dip and delay scenario
                if (temperature <= lastTemperature - DROP_THRESHOLD) {
                    // A drop of at least 0.5 °C against the previous reading starts a dip; between
                    // 780 s and 2400 s it also marks a late dip for the tracking phase.
                    dipDetected = true;
                    if (warmupDuration > STABLE_START_TIME && warmupDuration <= STABLE_END_TIME) {
                        lateDip = true;
                    }
                } else if (temperature > lastTemperature) {
                    dipDetected = false;
                }

                // During a dip, ramping stops and the corrected raw reading is reported as normal.
                if (dipDetected) {
                    if (temperature <= lastTemperature) {
                        temperatureStatus = VDIType.VDI_TEMPERATURE_STATUS.TASTATUS_NORMAL;
                        predictedTemperature = temperature + sensorOffset;
                    }
                } else {
                    // Check time intervals to calculate and predict temperatures
                    if (warmupDuration < WARMUP_PHASE1_END) {
                        temperatureStatus = VDIType.VDI_TEMPERATURE_STATUS.TASTATUS_WARMUP;
                        // Linear ramp from the previous output to 36 at the 420 s mark; each
                        // sample covers its share of the remaining gap. Example: previous output
                        // 30, last sample at 100 s, this one at 110 s gives 30 + 6·10/320 ≈ 30.19.
                        // A higher reading overrides the ramp.
                        predictedTemperature = previousTarget + (TARGET_TEMPERATURE - previousTarget) * (sampleTimeMillis - lastSampleTime) / (warmupStartTime+ WARMUP_PHASE1_END * 1000 - lastSampleTime);
                        if (temperature + sensorOffset >= predictedTemperature) {
                            predictedTemperature = temperature + sensorOffset;
                        }
                    } else if (warmupDuration >= WARMUP_PHASE1_END && warmupDuration < WARMUP_PHASE2_END) {

                        // Keeps the second ramp from starting below 36.
                        if(previousTarget < TARGET_TEMPERATURE){
                            previousTarget = TARGET_TEMPERATURE;
                        }
                        temperatureStatus = VDIType.VDI_TEMPERATURE_STATUS.TASTATUS_WARMUP;
                        // Same kind of ramp, now toward stableTemperature, ending at the 480 s
                        // mark.
                        predictedTemperature = previousTarget + (stableTemperature - previousTarget) * (sampleTimeMillis - lastSampleTime) / (warmupStartTime + WARMUP_PHASE2_END * 1000 - lastSampleTime);
                        if (temperature + sensorOffset >= predictedTemperature) {
                            predictedTemperature = temperature + sensorOffset;
                        }
                    } else if (warmupDuration > STABLE_START_TIME && warmupDuration <= STABLE_END_TIME) {

                        // The listener is called only once per measurement; stableNotified is
                        // cleared only by the reset below 30.
                        if(!stableNotified) {
                            stableNotified = true;
                            listener.onTemperatureStatusStable();
                        }
                        temperatureStatus = VDIType.VDI_TEMPERATURE_STATUS.TASTATUS_NORMAL;

                        // Raises the recovery start to at least the 780 s mark, so without a late
                        // dip it equals that mark.
                        if (stableTimestamp < warmupStartTime + STABLE_START_TIME * 1000) {
                            stableTimestamp = warmupStartTime + STABLE_START_TIME * 1000;
                        }

                        if (lateDip) {
                            lateDip = false;
                            // A late dip restarts recovery from this sample.
                            stableTimestamp = sampleTimeMillis;
                        }

                        if (stableTimestamp > warmupStartTime + STABLE_START_TIME * 1000) {
                            // The window subtracts RECOVERY_DURATION in milliseconds, so a late dip
                            // leaves room for a full recovery ramp before the 2400 s end.
                            if (stableTimestamp < warmupStartTime + STABLE_END_TIME * 1000 - RECOVERY_DURATION * 1000L) {

                                // After the 180 s recovery ramp, the output moves by the gap
                                // between reading + 0.5 and stableTemperature, scaled by the
                                // elapsed time over the time left after recovery, and snaps to
                                // reading + 0.5 within ±0.3.
                                if (sampleTimeMillis - stableTimestamp > RECOVERY_DURATION * 1000L) {
                                    predictedTemperature = previousTarget + (temperature + TEMPERATURE_OFFSET - stableTemperature) * (sampleTimeMillis - lastSampleTime) / (warmupStartTime+ STABLE_END_TIME * 1000 - stableTimestamp - RECOVERY_DURATION * 1000);
                                    if (temperature + TEMPERATURE_OFFSET + 0.3 >= predictedTemperature && predictedTemperature >= temperature + TEMPERATURE_OFFSET - 0.3) {
                                        predictedTemperature = temperature + TEMPERATURE_OFFSET;
                                    }
                                } else {
                                    // Inside the recovery window: linear ramp toward
                                    // stableTemperature across 180 s from the dip, never below
                                    // reading + 0.5.
                                    predictedTemperature = previousTarget + (stableTemperature - previousTarget) * (sampleTimeMillis - stableTimestamp) / (RECOVERY_DURATION * 1000);
                                    if (temperature + TEMPERATURE_OFFSET >= predictedTemperature) {
                                        predictedTemperature = temperature + TEMPERATURE_OFFSET;
                                    }
                                }

                            } else {
                                // A dip after 2220 s leaves no room for a full recovery, so the
                                // ramp toward stableTemperature is stretched to end at the 2400 s
                                // mark.
                                predictedTemperature = previousTarget + (stableTemperature - previousTarget) * (sampleTimeMillis - stableTimestamp) / (warmupStartTime + STABLE_END_TIME * 1000 - stableTimestamp);
                                if (temperature + TEMPERATURE_OFFSET >= predictedTemperature) {
                                    predictedTemperature = temperature + TEMPERATURE_OFFSET;
                                }
                            }
                        } else {
                            // No late dip: incremental step toward reading + 0.5, snapped to it
                            // within ±0.3.
                            predictedTemperature = previousTarget + (temperature + TEMPERATURE_OFFSET - stableTemperature) * (sampleTimeMillis - lastSampleTime) / (warmupStartTime + STABLE_END_TIME * 1000 - stableTimestamp);
                            if (temperature + TEMPERATURE_OFFSET + 0.3 >= predictedTemperature && predictedTemperature >= temperature + TEMPERATURE_OFFSET - 0.3) {
                                predictedTemperature = temperature + TEMPERATURE_OFFSET;
                            }
                        }
                    } else if (warmupDuration > STABLE_START_TIME || warmupDuration < WARMUP_PHASE2_END) {
                        if(!stableNotified) {
                            stableNotified = true;
                            listener.onTemperatureStatusStable();
                        }
                        temperatureStatus = VDIType.VDI_TEMPERATURE_STATUS.TASTATUS_NORMAL;
                        if (temperature + TEMPERATURE_OFFSET + 0.3 >= predictedTemperature && predictedTemperature >= temperature + TEMPERATURE_OFFSET - 0.3) {
                            predictedTemperature = temperature + TEMPERATURE_OFFSET;
                        } else if (warmupDuration <= STABLE_END_TIME + EXTRAPOLATION_DURATION) {
                            // Up to 600 s after the 2400 s mark, the output ramps from the
                            // previous output toward reading + 0.5; after that the reading plus
                            // offset is reported directly.
                            predictedTemperature = previousTarget + (temperature + TEMPERATURE_OFFSET - previousTarget) * (sampleTimeMillis - (warmupStartTime + STABLE_END_TIME * 1000)) / (EXTRAPOLATION_DURATION * 1000);
                            if (temperature + TEMPERATURE_OFFSET + 0.3 >= predictedTemperature && predictedTemperature >= temperature + TEMPERATURE_OFFSET - 0.3) {
                                predictedTemperature = temperature + TEMPERATURE_OFFSET;
                            }
                        } else {
                            predictedTemperature = temperature + TEMPERATURE_OFFSET;
                        }
                    } else {
                        // Between the end of warm-up and the start of the stable phase: approach the stable target
                        if(!stableNotified) {
                            stableNotified = true;
                            listener.onTemperatureStatusStable();
                        }
                        temperatureStatus = VDIType.VDI_TEMPERATURE_STATUS.TASTATUS_NORMAL;
                        // On the first sample of this 480–780 s window, the target is raised to
                        // the corrected reading if the reading is higher.
                        if (!stableTargetSet) {
                            stableTargetSet = true;
                            if (temperature + sensorOffset >= stableTemperature) {
                                stableTemperature = sensorOffset + temperature;
                            }
                        }
                        // Converges on the target: within 0.3 it snaps, and if the output is more
                        // than 0.3 below it, half the gap is closed. Example: 35.0 toward 36.0
                        // gives 35.5, then 35.75, which snaps to 36.0.
                        if (predictedTemperature - 0.3 <= stableTemperature && stableTemperature <= predictedTemperature + 0.3) {
                            predictedTemperature = stableTemperature;
                        } else if (predictedTemperature + 0.3 < stableTemperature) {
                            predictedTemperature = predictedTemperature + (stableTemperature - predictedTemperature) * 0.5f;
                        } else if (stableTemperature >= temperature + sensorOffset) {
                            predictedTemperature = stableTemperature;
                        } else {
                            predictedTemperature = sensorOffset + temperature;
                        }
                    }
                }

                // Whole minutes, so feeding starts at 900 s; 899 s gives 14.
                int currentDuration = (int)(warmupDuration / 60);
                // Add samples to the predictor after 15 minutes of measurement has started
                if( currentDuration >= 15) {
                    predictor.addSample(predictedTemperature, currentDuration, temperature);
                }
            }

            // Hold for stable condition
            if (lastTemperature - 0.1 <= temperature && temperature <= lastTemperature + 0.1) {
                if (!holding) {
                    // A hold begins only on an exact repeat of the previous reading, not merely a
                    // small change.
                    if (temperature == lastTemperature) {
                        holding = true;
                        holdStartTime = sampleTimeMillis;
                        holdTemperature = temperature;
                    }
                } else if (temperature > holdTemperature + 0.1 || temperature < holdTemperature - 0.1) {
                    // Leaving ±0.1 °C of the held value ends the hold, even if each step stays
                    // within 0.1.
                    holding = false;
                }
            } else {
                holding = false;
            }

            // Completes once per measurement; holdEndTime then also decides which offset is used
            // at the top of the method.
            if (holding && (sampleTimeMillis - holdStartTime) / 1000 > STABLE_CHECK_INTERVAL && !holdComplete) {
                holdComplete = true;
                holdEndTime = sampleTimeMillis;
            }

            if (holdComplete) {
                temperatureStatus = VDIType.VDI_TEMPERATURE_STATUS.TASTATUS_NORMAL;
                // After a hold, this overrides every phase above: ramp from the previous output to
                // reading + offset over 180 s, then report reading + offset.
                if (sampleTimeMillis <= holdEndTime + RECOVERY_DURATION * 1000) {
                    predictedTemperature = previousTarget + (temperature + offset - previousTarget) * (sampleTimeMillis - holdEndTime) / (RECOVERY_DURATION * 1000);
                } else {
                    predictedTemperature =  temperature + offset;
                }
            }
        }

        // These saved values are the starting points for the next call's ramps and comparisons.
        previousTarget = predictedTemperature;
        lastTemperature = temperature;
        lastSampleTime = sampleTimeMillis;
    }
    // Method to set last sample time
    public void setLastSampleTime(long sampleTime) {
        this.lastSampleTime = sampleTime;
    }
    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }
    public void setPrimaryTimer(Timer timer) {
        this.primaryTimer = timer;
    }

    public void setPrimaryTask(TimerTask task) {
        this.primaryTask = task;
    }
    public void setActive(boolean active) {
        this.active = active;
    }
    public void setNewName(String newName) {
        this.newName = newName;
    }
    public void setSecondaryTimer(Timer timer) {
        this.secondaryTimer = timer;
    }
    public void setSecondaryTask (TimerTask task) {
        this.secondaryTask = task;
    }
    public boolean isActive() {
        return active;
    }

    /**
     * Call after processTemperature for the same sample. The filter average counts only when the
     * filter is stable and larger; otherwise it stays 0. Either way, the result drives the alarm
     * check.
     */
    public float calculateTemperature(float temperatureSample) {
        float predictedTemperature = getPredictedTemperature();
        float predictorTemperatureAverage = 0;
        float temperature = predictedTemperature;

        if(isPredictorReady()){
            predictorTemperatureAverage = predictTemperature(temperatureSample);
        }

        if(predictorTemperatureAverage > predictedTemperature){
            temperature = predictorTemperatureAverage;
        }

        updateAbnormalStatus(temperature);
        return temperature;
    }

    /**
     * Returns 0 when no warm-up filter exists, which calculateTemperature treats as no estimate.
     */
    public float predictTemperature(float sampleTemperature) {

        if(predictor == null){
            return 0;
        }

        return predictor.averageForTemperature(sampleTemperature);
    }


    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getNewName() {
        return newName;
    }

    /**
     * True only when both names are non-empty and differ ignoring case.
     */
    public boolean isNameChanged() {
        if(deviceName.length() > 0 && newName.length() > 0) {
            if(!deviceName.equalsIgnoreCase(newName)) {
                return true;
            }
        }
        return false;
    }

    public Timer getPrimaryTimer() {
        return primaryTimer;
    }

    public TimerTask getPrimaryTask() {
        return primaryTask;
    }

    public Timer getSecondaryTimer() {
        return secondaryTimer;
    }

    public TimerTask getSecondaryTask() {
        return secondaryTask;
    }

    public long getLastSampleTime() {
        return lastSampleTime;
    }

    public float getPredictedTemperature() {
        return predictedTemperature;
    }

    public VDIType.VDI_TEMPERATURE_STATUS getTemperatureStatus() {
        return temperatureStatus;
    }
    /**
     * False before warm-up starts and after a reset below 30.
     */
    public boolean isPredictorReady() {
        if(predictor == null){
            return false;
        }

        return predictor.isStable();
    }

    public boolean isAbnormalAlarm() {
        return abnormalAlarm;
    }

    public VDIType.ABNORMAL_TEMPERATURE_STATUS getAbnormalStatus() {
        return abnormalStatus;
    }

    /**
     * Clears the alarm; the next update in a low band restarts its clock.
     */
    public void resetAbnormal() {
        abnormalAlarm =false;
        abnormalStatus =  VDIType.ABNORMAL_TEMPERATURE_STATUS.STATUS_NORMAL;
    }

    /**
     * Makes onTemperatureStatusStable fire once per measurement; it is cleared by the reset below
     * 30.
     */
    private boolean stableNotified = false;

}
