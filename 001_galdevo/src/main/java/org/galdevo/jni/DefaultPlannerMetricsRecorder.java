/*
 * Sends planner timing and cache metrics to a site-local observer, tagging every reading with the
 * site and partition ids that the constructor builds once. PlannerMetricsRecorder.create chooses
 * this class only when metrics are enabled. collectStats records the plan time only when a delta
 * is given, records both cache levels and increments the counter selected by cacheUse.
 * updateEECacheStats writes the engine-reported cache-1 size and adds the hit and miss counts.
 */
package org.galdevo.jni;

import org.galdevo.PlannerStatsCollector;
import org.galdevo.SiteId;
import org.galdevo.metrics.v1.api.Observer;
import org.galdevo.metrics.v1.api.Tags;
import org.galdevo.metrics.v1.api.VoltMetric;
import org.galdevo.metrics.v1.api.VoltTag;

public class DefaultPlannerMetricsRecorder implements PlannerMetricsRecorder {

    private final Observer observer;
    private final Tags tags;

    DefaultPlannerMetricsRecorder(final Observer siteLocalObserver, final SiteId siteId, final int partitionId) {
        observer = siteLocalObserver;
        // The tag set is built once here and reused for every reading, so the site and partition
        // cannot change for the life of the recorder.
        tags = siteLocalObserver.tags().with(VoltTag.SITE_ID, siteId.intValue()).with(VoltTag.PARTITION_ID, partitionId).create();
    }

    @Override
    public void collectStats(final Long maybeDelta, final long cache1Size, final long cache2Size, PlannerStatsCollector.CacheUse cacheUse) {
        if (maybeDelta != null) {
            observer.recordTime(VoltMetric.PLANNER_PLAN_TIME, maybeDelta.longValue(), tags);
        }
        observer.record(VoltMetric.PLANNER_CACHE1_LEVEL, cache1Size, tags);
        observer.record(VoltMetric.PLANNER_CACHE2_LEVEL, cache2Size, tags);
        observer.increment(cacheUse.getVoltMetric(), tags);
    }

    @Override
    public void updateEECacheStats(long eeCacheSize, long hits, long misses) {
        // This is the same cache-1 level metric, with the same tags, that collectStats also
        // writes.
        observer.record(VoltMetric.PLANNER_CACHE1_LEVEL, eeCacheSize, tags);
        observer.increment(VoltMetric.PLANNER_CACHE1_HITS, hits, tags);
        observer.increment(VoltMetric.PLANNER_CACHE_MISSES, misses, tags);
    }
}
