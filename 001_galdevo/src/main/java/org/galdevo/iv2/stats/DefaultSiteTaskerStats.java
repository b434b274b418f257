/*
 * Fans each site tasker event out to two sinks: a tracker registered with the stats agent and a
 * metrics recorder fed through an observer. createAndRegister registers the starvation tracker and
 * two stats sources obtained from the queue depth tracker under the site id, then wraps the
 * trackers and recorders in one object. Each event method updates the tracker first and the
 * recorder second.
 */
package org.galdevo.iv2.stats;

import org.galdevo.SiteId;
import org.galdevo.StatsAgent;
import org.galdevo.StatsSelector;
import org.galdevo.metrics.recorder.StarvationMetricsRecorder;
import org.galdevo.metrics.recorder.TaskQueueMetricsRecorder;
import org.galdevo.metrics.v1.api.Observer;

public class DefaultSiteTaskerStats implements SiteTaskerStats {

    private final StarvationTracker starvationTracker;
    private final StarvationMetricsRecorder starvationMetricsRecorder;
    private final QueueDepthTracker queueDepthTracker;
    private final TaskQueueMetricsRecorder queueMetricsCollector;

    /**
     * Package-private; callers outside the package get instances through createAndRegister, which
     * also performs the agent registration.
     */
    DefaultSiteTaskerStats(StarvationTracker starvationTracker,
            StarvationMetricsRecorder starvationMetricsRecorder, QueueDepthTracker queueDepthTracker,
            TaskQueueMetricsRecorder queueMetricsCollector) {
        this.starvationTracker = starvationTracker;
        this.starvationMetricsRecorder = starvationMetricsRecorder;
        this.queueDepthTracker = queueDepthTracker;
        this.queueMetricsCollector = queueMetricsCollector;
    }

    @Override
    public void beginStarvation() {
        starvationTracker.beginStarvation();
        starvationMetricsRecorder.beginStarvation();
    }

    @Override
    public void endStarvation() {
        starvationTracker.endStarvation();
        starvationMetricsRecorder.endStarvation();
    }

    @Override
    public void offerUpdate(int priority) {
        queueDepthTracker.offerUpdate(priority);
        queueMetricsCollector.offerUpdate(priority);
    }

    @Override
    public void pollUpdate(long queueOfferTime, final int priority) {
        // The poll instant is taken once and passed to the recorder alongside the offer time,
        // letting it measure the queue wait; the tracker receives only the offer time.
        long currentTime = System.nanoTime();
        queueDepthTracker.pollUpdate(queueOfferTime, priority);
        queueMetricsCollector.pollUpdate(currentTime, queueOfferTime, priority);
    }

    @Override
    public void setObserver(Observer preconfiguredSiteObserver) {
        // The same site observer feeds both recorders; the trackers need no observer.
        starvationMetricsRecorder.setObserver(preconfiguredSiteObserver);
        queueMetricsCollector.setPollObserver(preconfiguredSiteObserver);
    }

    public static SiteTaskerStats createAndRegister(StarvationTracker starvationTracker,
            QueueDepthTracker queueDepthTracker, StarvationMetricsRecorder starvationMetricsRecorder,
            TaskQueueMetricsRecorder queueMetricsCollector, StatsAgent agent, SiteId siteId) {
        agent.registerStatsSource(StatsSelector.STARVATION, siteId, starvationTracker);
        // Two distinct sources come from one tracker: overall queue statistics and per-priority
        // statistics.
        agent.registerStatsSource(StatsSelector.QUEUE, siteId, queueDepthTracker.newQueueStats());
        agent.registerStatsSource(StatsSelector.QUEUEPRIORITY, siteId, queueDepthTracker.newQueuePriorityStats());
        return new DefaultSiteTaskerStats(starvationTracker, starvationMetricsRecorder,
                queueDepthTracker, queueMetricsCollector);
    }
}
