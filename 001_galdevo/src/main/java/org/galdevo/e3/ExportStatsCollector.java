/*
 * Accumulates acknowledgement latencies in two stages: onAckReceived adds to counters for the
 * current interval. An interval summary reports that interval's average and maximum, folds them
 * into overall totals and clears them. A non-interval summary reports figures across both stages
 * without clearing anything.
 */
package org.galdevo.e3;

public class ExportStatsCollector {
    private long blocksSentSinceClear;
    private long totalLatencySinceClearMilliseconds;
    private long maxLatencySinceClear;

    private long overallBlocksSent;
    private long overallLatencyMilliseconds;
    private long overallMaxLatency;

    public ExportStatsSummary aggregateStatsAndReturnSummary(boolean interval) {

        long avgLatency = 0;
        long maxLatency = 0;

        // The overall maximum is refreshed on every call, so it stays current even when no
        // interval summary has been taken.
        overallMaxLatency = Math.max(overallMaxLatency, maxLatencySinceClear);

        if (interval) {
            if (blocksSentSinceClear > 0) {
                // Integer division truncates: 3 acks totaling 10 ms report an average of 3.
                avgLatency = totalLatencySinceClearMilliseconds / blocksSentSinceClear;
            }
            maxLatency = maxLatencySinceClear;

            overallBlocksSent += blocksSentSinceClear;
            overallLatencyMilliseconds += totalLatencySinceClearMilliseconds;

            blocksSentSinceClear = 0;
            totalLatencySinceClearMilliseconds = 0;
            maxLatencySinceClear = 0;
        } else {
            if ((blocksSentSinceClear + overallBlocksSent) > 0) {
                // Adds in the not yet folded interval counts, so acks since the last interval
                // summary are included without being double counted.
                avgLatency = (totalLatencySinceClearMilliseconds + overallLatencyMilliseconds) / (blocksSentSinceClear + overallBlocksSent);
            }
            maxLatency = overallMaxLatency;
        }

        return new ExportStatsSummary(avgLatency, maxLatency);
    }

    public void onAckReceived(long elapsedMilliseconds) {
        blocksSentSinceClear += 1;
        totalLatencySinceClearMilliseconds += elapsedMilliseconds;
        maxLatencySinceClear = Math.max(maxLatencySinceClear, elapsedMilliseconds);
    }

    public static class ExportStatsSummary {

        private final long averageLatency;
        private final long maxLatency;

        public ExportStatsSummary(long averageLatency, long maxLatency) {
            this.averageLatency = averageLatency;
            this.maxLatency = maxLatency;
        }

        public long getAverageLatency() {
            return averageLatency;
        }

        public long getMaxLatency() {
            return maxLatency;
        }

    }

}
