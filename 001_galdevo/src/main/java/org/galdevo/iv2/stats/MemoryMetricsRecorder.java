/*
 * Contract for per-site memory metrics, with a factory that picks the recording implementation
 * when metrics are enabled.
 */
package org.galdevo.iv2.stats;

import org.galdevo.MetricsConfiguration;
import org.galdevo.SiteId;
import org.galdevo.metrics.v1.api.Observer;

public interface MemoryMetricsRecorder {
    void setObserver(Observer observer);

    void recordMemoryStats(long tupleCount, long tupleDataMem, long tupleAllocatedMem,
            long indexMem, long stringMem, long threadLocalPoolAllocations,
            long undoPoolSize, long undoPoolAllocatedMemory);

    /**
     * The enabled check happens once at creation; toggling the setting later does not swap an
     * existing recorder.
     */
    static MemoryMetricsRecorder create(SiteId siteId) {
        if (MetricsConfiguration.areMetricsEnabled()) {
            return new DefaultMemoryMetricsRecorder(siteId);
        } else {
            return noOp();
        }
    }

    static MemoryMetricsRecorder noOp() {
        return new NoOpMemoryMetricsRecorder();
    }
}
