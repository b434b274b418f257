/*
 * Tracks the maximum and average round trip time over fixed one-minute and five-minute windows.
 * recordTime and getStats first roll forward any expired window, which discards everything that
 * window held. recordTime then adds the sample to both windows, and getStats reads both into a
 * DRRoundTripTimeStats. Both windows start at the clock's construction time and stay aligned to
 * it.
 */
package org.galdevo.dr2;

import java.time.Clock;
import java.util.concurrent.TimeUnit;

public class DRRoundTripTimeTracker {
    private final long MILLISECONDS_IN_MINUTE = TimeUnit.MINUTES.toMillis(1);
    private final long MILLISECONDS_IN_FIVE_MINUTES = TimeUnit.MINUTES.toMillis(5);

    private long oneMinuteWindowStart;
    private long fiveMinuteWindowStart;

    private final Clock clock;
    private final AvgAndMaxTracker oneMinuteTracker = new AvgAndMaxTracker();
    private final AvgAndMaxTracker fiveMinuteTracker = new AvgAndMaxTracker();

    public DRRoundTripTimeTracker(Clock clock) {
        this.clock = clock;
        long currentTime = clock.millis();
        oneMinuteWindowStart = currentTime;
        fiveMinuteWindowStart = currentTime;
    }

    /**
     * currentTime comes from the caller rather than the clock, so it must be in the same
     * milliseconds that clock.millis() returns.
     */
    public void recordTime(long time, long currentTime) {
        advanceWindowsIfNeeded(currentTime);
        oneMinuteTracker.track(time);
        fiveMinuteTracker.track(time);
    }

    public DRRoundTripTimeStats getStats() {
        advanceWindowsIfNeeded(clock.millis());
        return DRRoundTripTimeStats.create(
                oneMinuteTracker.getMax(),
                oneMinuteTracker.getAvg(),
                fiveMinuteTracker.getMax(),
                fiveMinuteTracker.getAvg());
    }

    /**
     * Moves each expired window start forward by whole windows and clears its tracker. Example:
     * start 0 and current time 150000 ms give 2 one-minute windows, so the start becomes 120000
     * and earlier samples are dropped.
     */
    private void advanceWindowsIfNeeded(long currentTime) {
        if (oneMinuteWindowStart + MILLISECONDS_IN_MINUTE <= currentTime) {
            long howManyWindowsPassed = (currentTime - oneMinuteWindowStart) / MILLISECONDS_IN_MINUTE;
            oneMinuteWindowStart += (howManyWindowsPassed * MILLISECONDS_IN_MINUTE);
            oneMinuteTracker.reset();
        }
        if (fiveMinuteWindowStart + MILLISECONDS_IN_FIVE_MINUTES <= currentTime) {
            long howManyWindowsPassed = (currentTime - fiveMinuteWindowStart) / MILLISECONDS_IN_FIVE_MINUTES;
            fiveMinuteWindowStart += (howManyWindowsPassed * MILLISECONDS_IN_FIVE_MINUTES);
            fiveMinuteTracker.reset();
        }
    }

    /**
     * Running max, sum and count. The max starts at 0, so it reports 0 when empty or when every
     * sample is negative.
     */
    private static class AvgAndMaxTracker {
        private long maxValue = 0;
        private long totalValue = 0;
        private long numberOfRecords = 0;

        public void track(long value) {
            totalValue += value;
            numberOfRecords += 1;
            maxValue = Math.max(value, maxValue);
        }

        public void reset() {
            maxValue = 0;
            totalValue = 0;
            numberOfRecords = 0;
        }

        public long getMax() {
            return maxValue;
        }

        public long getAvg() {
            if (numberOfRecords == 0) {
                return 0;
            }
            // Integer division truncates, so samples 10, 10 and 11 average to 10.
            return totalValue / numberOfRecords;
        }
    }

}
