/*
 * Averages temperature samples over a sliding window of one-second buckets and flags when raw
 * readings have dropped. addSample adds to bucket 0 when the second matches the current one,
 * shifts all buckets right by the gap when a later second arrives, and ignores earlier seconds.
 * averageForTemperature picks the window length from the given temperature and averages that many
 * newest buckets. isStable combines the flag that addSample sets with drop checks over the
 * three-second history.
 */
package com.brirotro.vdireaderimpl;

/**
 * Per-second buckets of temperature samples, index 0 newest, plus a three-second history of raw
 * readings used to detect a drop.
 */
class TemperatureFilter {
    private float[] sampleSums;
    private int [] sampleCounts;
    /**
     * Second number that bucket 0 currently holds; it starts at 15, so samples for any earlier
     * second are ignored.
     */
    private int slot;
    /**
     * Index of the oldest bucket that may hold data; shifts grow it by the gap, up to 59.
     */
    private int offset;
    private float [] recentValues;
    private float [] recentMaxima;
    /**
     * Once true it stays true, since nothing in this class sets it back to false.
     */
    boolean stable;

    public TemperatureFilter() {
        sampleSums = new float[60];
        sampleCounts = new int[60];
        slot = 15;
        offset = 0;
        recentValues = new float[3];
        recentMaxima = new float[3];
        stable = false;
    }

    /**
     * Weighted mean of the newest count buckets, total sum over total sample count. For example,
     * sums {72.6, 36.5} with counts {2, 1} give 109.1 / 3 = 36.37. It returns 0 for a count
     * outside 1..60 or when those buckets are empty.
     */
    private float averageSamples(int count) {
        if (count <= 0 || count > 60) return 0f;

        float sum = 0f;
        int samples = 0;
        for (int index=0; index<count; index++) {
            sum += sampleSums[index];
            samples += sampleCounts[index];
        }

        if (samples == 0) return 0f;

        return sum / samples;
    }

    /**
     * Warmer readings use a shorter window: 37.2 averages 30 buckets, 36.5 averages 40, and 35.9
     * averages 60.
     */
    public float averageForTemperature(float temperature) {
        final int Window_30 = 30;
        final int Window_40 = 40;
        final int Window_60 = 60;


        int seconds;
        if (temperature >= 37.0f) {
            seconds = Window_30;
        }
        else if (temperature >= 36.0f) {
            seconds = Window_40;
        }
        else {
            seconds = Window_60;
        }

        return averageSamples(seconds);
    }

    public void addSample(float temp, int seconds, float rawTemperature) {
        final float maxVariance = 0.125f;
        if (seconds == this.slot) { // collecting more data for the current bucket...
            sampleSums[0] += temp;
            sampleCounts[0]++;
            // A zero entry means no value yet, so the first reading seeds both the current value
            // and the maximum.
            if (recentValues[0] == 0f) {
                recentValues[0] = rawTemperature;
                recentMaxima[0] = rawTemperature;
            }
            // Drop within the current second: a maximum of 36.9 and a raw reading of 36.75 differ
            // by 0.15, which is at least 0.125.
            if ((recentMaxima[0] - rawTemperature) >= maxVariance) { // decreasing...
                stable = true;
            }
            // recentValues[0] ends up as the lowest raw reading of the current second, and
            // recentMaxima[0] as the highest.
            if (rawTemperature < recentValues[0]) { // more decreasing...
                recentValues[0] = rawTemperature;
            }
            else if (rawTemperature > recentMaxima[0]) { // a new maximum...
                recentMaxima[0] = rawTemperature;
            }
        }
        else if (seconds > this.slot) { // it belongs in a new bucket later...
            int difference = seconds - this.slot;
            if (recentValues[0] == 0f) {
                recentValues[0] = rawTemperature;
                recentMaxima[0] = rawTemperature;
            }
            if ((recentMaxima[0] - rawTemperature) >= maxVariance) { // decreasing...
                stable = true;
            }
            // One second later, the history moves one place. A gap of two leaves entry 1 zero for
            // the skipped second, and larger gaps clear the older entries, because zero means no
            // value.
            if (difference == 1) {
                recentValues[2] = recentValues[1];
                recentValues[1] = recentValues[0];
                recentValues[0] = rawTemperature;
                recentMaxima[2] = recentMaxima[1];
                recentMaxima[1] = recentMaxima[0];
                recentMaxima[0] = rawTemperature;
            }
            else if (difference == 2) {
                recentValues[2] = recentValues[0];
                recentValues[1] = 0f;
                recentValues[0] = rawTemperature;
                recentMaxima[2] = recentMaxima[0];
                recentMaxima[1] = 0f;
                recentMaxima[0] = rawTemperature;
            }
            else {
                recentValues[2] = 0f;
                recentValues[1] = 0f;
                recentValues[0] = rawTemperature;
                recentMaxima[2] = 0f;
                recentMaxima[1] = 0f;
                recentMaxima[0] = rawTemperature;
            }
            // Shifting would run past index 59. With offset 58 and difference 3, start is 56:
            // buckets 56..0 move to 59..3, old buckets 57 and 58 are dropped, and 0..2 are
            // cleared. A difference of 60 or more makes start negative, so every bucket is
            // cleared.
            if ((offset + difference) > 59) {
                int start = 59 - difference;
                if (start >= 0) {
                    // Copying from the highest index down keeps overlapping moves from overwriting
                    // buckets not yet copied.
                    for (int i = start; i > -1; i--) {
                        sampleSums[i + difference] = sampleSums[i];
                        sampleCounts[i + difference] = sampleCounts[i];
                    }
                    for (int i = 0; i < difference; i++) {
                        sampleSums[i] = 0;
                        sampleCounts[i] = 0;
                    }
                }
                else {
                    for (int i = 0; i < 60; i++) {
                        sampleSums[i] = 0;
                        sampleCounts[i] = 0;
                    }
                }
                sampleSums[0] += temp;
                sampleCounts[0]++;
                offset = 59;
                this.slot = seconds;
            }
            else {
                // With offset 10 and difference 2, buckets 10..0 move to 12..2, buckets 0 and 1
                // are cleared, and offset becomes 12.
                for (int i = offset; i > -1; i--) {
                    sampleSums[i + difference] = sampleSums[i];
                    sampleCounts[i + difference] = sampleCounts[i];
                }
                for (int i = 0; i < difference; i++) {
                    sampleSums[i] = 0;
                    sampleCounts[i] = 0;
                }
                sampleSums[0] += temp;
                sampleCounts[0]++;
                offset += difference;
                this.slot = seconds;
            }
        }
        // else ignore it...
    }

    /**
     * Reports true once any drop has been seen. Otherwise it checks for one drop of more than
     * 0.125 from the previous second's maximum to the current lowest reading. Failing that, it
     * needs two consecutive drops of more than 0.0625. For example, maxima[2] 36.8 to values[1]
     * 36.7, then maxima[1] 36.75 to values[0] 36.66, passes the second check. Zero entries count
     * as missing and make a check fail.
     */
    public boolean isStable() {
        final float maxVariance = 0.0625f;
        if (stable) { // a drop was already seen...
            return true;
        }
        if ((recentValues[0] != 0f) && (recentMaxima[1] != 0f) && ((recentMaxima[1] - recentValues[0]) > 0.125f)) { // there is a drop...
            stable = true;
        }
        else if ((recentValues[0] != 0f) && (recentValues[1] != 0f) && (recentValues[2] != 0f) && ((recentMaxima[1] - recentValues[0]) > maxVariance) && ((recentMaxima[2] - recentValues[1]) > maxVariance)) { // there are 2 drops...
            stable = true;
        }
        return stable;
    }
}
