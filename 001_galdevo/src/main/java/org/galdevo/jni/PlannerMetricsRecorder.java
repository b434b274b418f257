package org.galdevo.jni;

import org.galdevo.MetricsConfiguration;
import org.galdevo.NoopPlannerMetricsRecorder;
import org.galdevo.PlannerStatsCollector;
import org.galdevo.SiteId;
import org.galdevo.metrics.v1.api.Observer;

/**
 * {@link PlannerMetricsRecorder} provides an interface for collecting metrics for the Planner functionality.
 */
public interface PlannerMetricsRecorder {

    /**
     * Returns the shared NOOP recorder when metrics are disabled, so callers can record without
     * checking the configuration themselves.
     */
    static PlannerMetricsRecorder create(final Observer observer, final SiteId siteId, final int partitionId) {
        if (MetricsConfiguration.areMetricsEnabled()) {
            return new DefaultPlannerMetricsRecorder(observer, siteId, partitionId);
        }
        return NOOP;
    }

    /**
     * This single shared instance is what create returns whenever metrics are disabled.
     */
    PlannerMetricsRecorder NOOP = new NoopPlannerMetricsRecorder();

    /**
     * Collect Planner stats.
     *
     * @param maybeDelta time to plan the statement, may be null
     * @param cache1Size number of entries in cache 1
     * @param cache2Size number of entries in cache 2
     * @param cacheUse determines which cache processed the request
     */
    void collectStats(
            Long maybeDelta,
            long cache1Size,
            long cache2Size,
            PlannerStatsCollector.CacheUse cacheUse);

    /**
     * Collect Cache1 statistics from the Execution Engine.
     *
     * @param eeCacheSize cache1 size as reported by the engine
     * @param hits number of cache1 hits
     * @param misses number of cache misses
     */
    void updateEECacheStats(long eeCacheSize, long hits, long misses);
}
