/* Stands in for the server core: the planner statistics collector (which plan cache answered). */
package org.galdevo;

import org.galdevo.metrics.v1.api.VoltMetric;

public class PlannerStatsCollector {
    public enum CacheUse {
        HIT1(VoltMetric.PLANNER_CACHE1_HITS),
        HIT2(VoltMetric.PLANNER_CACHE2_HITS),
        MISS(VoltMetric.PLANNER_CACHE_MISSES),
        FAIL(VoltMetric.PLANNER_FAILURES);

        private final VoltMetric m_metric;

        CacheUse(VoltMetric metric) {
            m_metric = metric;
        }

        public VoltMetric getVoltMetric() {
            return m_metric;
        }
    }
}
