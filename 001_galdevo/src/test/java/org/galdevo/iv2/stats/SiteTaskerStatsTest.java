package org.galdevo.iv2.stats;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.LinkedBlockingQueue;

import org.galdevo.SiteId;
import org.galdevo.StatsAgent;
import org.galdevo.StatsSelector;
import org.galdevo.VoltTable;
import org.galdevo.metrics.recorder.StarvationMetricsRecorder;
import org.galdevo.metrics.recorder.TaskQueueMetricsRecorder;
import org.junit.jupiter.api.Test;

/**
 * A site's starvation and queue events reach the STARVATION, QUEUE and QUEUEPRIORITY statistics
 * through the sources registered with the statistics agent.
 */
class SiteTaskerStatsTest {

    @Test
    void siteEventsShowInStatistics() {
        long[] nanos = {1_000L};
        SiteId site = new SiteId(2);
        StatsAgent agent = new StatsAgent();
        SiteTaskerStats stats = DefaultSiteTaskerStats.createAndRegister(
                new StarvationTracker(site, () -> nanos[0]), new QueueDepthTracker(site, () -> nanos[0]),
                StarvationMetricsRecorder.forSite(site),
                TaskQueueMetricsRecorder.forSite(site, true, new LinkedBlockingQueue<>()), agent, site);

        stats.beginStarvation();
        nanos[0] += 3_000;
        stats.endStarvation();
        long offered = nanos[0];
        stats.offerUpdate(1);
        stats.offerUpdate(1);
        nanos[0] += 500;
        stats.pollUpdate(offered, 1);

        VoltTable starvation = agent.getStatsAggregate(StatsSelector.STARVATION, false, System.currentTimeMillis());
        starvation.advanceRow();
        assertEquals(2, starvation.getLong("SITE_ID"));
        assertEquals(1, starvation.getLong("COUNT"));
        assertEquals(3_000, starvation.getLong("MAX"));

        VoltTable queue = agent.getStatsAggregate(StatsSelector.QUEUE, false, System.currentTimeMillis());
        queue.advanceRow();
        assertEquals(1, queue.getLong("CURRENT_DEPTH"));
        assertEquals(1, queue.getLong("POLL_COUNT"));
        assertEquals(500, queue.getLong("MAX_WAIT"));

        VoltTable priorities = agent.getStatsAggregate(StatsSelector.QUEUEPRIORITY, false, System.currentTimeMillis());
        long depthOfPriority1 = -1;
        while (priorities.advanceRow()) {
            if (priorities.getLong("PRIORITY") == 1) {
                depthOfPriority1 = priorities.getLong("CURRENT_DEPTH");
            }
        }
        assertEquals(1, depthOfPriority1);
    }
}
