/* Stands in for the server core: the planner recorder used when metrics are off. */
package org.galdevo;

import org.galdevo.jni.PlannerMetricsRecorder;

public class NoopPlannerMetricsRecorder implements PlannerMetricsRecorder {

    @Override
    public void collectStats(Long maybeDelta, long cache1Size, long cache2Size,
            PlannerStatsCollector.CacheUse cacheUse) {
    }

    @Override
    public void updateEECacheStats(long eeCacheSize, long hits, long misses) {
    }
}
