/*
 * Management operations for triggering ticks, epoch finalization and clearing metrics.
 */
package org.galdevo.metrics.v1.collector;

public interface MetricCollectorAdminMBean {
    void requestTick();

    void tryFinalizeEpochWithSnapshot();

    void clearCollectedMetrics();
}
