/*
 * Immutable holder for the maximum and average round trip times over one-minute and five-minute
 * windows, in milliseconds, built through the static factories.
 */
package org.galdevo.dr2;

public class DRRoundTripTimeStats {

    private final long oneMinuteMaxMillis;
    private final long oneMinuteAvgMillis;

    private final long fiveMinuteAvgMillis;
    private final long fiveMinuteMaxMillis;

    /**
     * Takes the one-minute pair before the five-minute pair, each as max then average. create
     * forwards its arguments in the same order.
     */
    DRRoundTripTimeStats(long oneMinuteMax, long oneMinuteAvg, long fiveMinuteMax, long fiveMinuteAvg) {
        this.oneMinuteMaxMillis = oneMinuteMax;
        this.oneMinuteAvgMillis = oneMinuteAvg;
        this.fiveMinuteMaxMillis = fiveMinuteMax;
        this.fiveMinuteAvgMillis = fiveMinuteAvg;
    }

    public long getOneMinuteMaxMillis() {
        return oneMinuteMaxMillis;
    }

    public long getOneMinuteAvgMillis() {
        return oneMinuteAvgMillis;
    }

    public long getFiveMinuteMaxMillis() {
        return fiveMinuteMaxMillis;
    }

    public long getFiveMinuteAvgMillis() {
        return fiveMinuteAvgMillis;
    }

    public static DRRoundTripTimeStats create(long oneMinuteMaxMillis, long oneMinuteAvgMillis,
            long fiveMinuteMaxMillis, long fiveMinuteAvgMillis) {
        return new DRRoundTripTimeStats(oneMinuteMaxMillis, oneMinuteAvgMillis, fiveMinuteMaxMillis,fiveMinuteAvgMillis);
    }

    /**
     * All four values are zero, which are the same values a tracker reports for windows with no
     * records.
     */
    public static DRRoundTripTimeStats createEmpty() {
        return new DRRoundTripTimeStats(0, 0, 0, 0);
    }
}
