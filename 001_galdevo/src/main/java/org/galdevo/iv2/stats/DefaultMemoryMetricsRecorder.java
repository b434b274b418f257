/*
 * Records one site's memory statistics through an observer under a single tag set holding the site
 * id. setObserver builds that tag set, so it must run before recordMemoryStats. The four memory
 * sizes arrive in kilobytes and are converted to bytes; counts and pool figures pass through
 * unchanged.
 */
package org.galdevo.iv2.stats;

import org.galdevo.SiteId;
import org.galdevo.metrics.v1.api.Observer;
import org.galdevo.metrics.v1.api.Tags;
import org.galdevo.metrics.v1.api.VoltMetric;
import org.galdevo.metrics.v1.api.VoltTag;

public class DefaultMemoryMetricsRecorder implements MemoryMetricsRecorder {
    public static final int BYTES_IN_KILOBYTE = 1024;
    private final SiteId siteId;
    private Observer observer;
    private Tags tags;

    public DefaultMemoryMetricsRecorder(SiteId siteId) {
        this.siteId = siteId;
    }

    @Override
    public void setObserver(Observer observer) {
        this.observer = observer;
        // Tags are created once here and reused for every later recording.
        tags = observer.tags().with(VoltTag.SITE_ID, siteId.intValue()).create();
    }

    @Override
    public void recordMemoryStats(long tupleCount, long tupleDataMem, long tupleAllocatedMem, long indexMem,
            long stringMem, long threadLocalPoolAllocations, long undoPoolSize, long undoPoolAllocatedMemory) {
        // Kilobytes to bytes, e.g. 5 becomes 5120; the parameters are reassigned, so callers'
        // values are untouched.
        tupleDataMem *= BYTES_IN_KILOBYTE;
        tupleAllocatedMem *= BYTES_IN_KILOBYTE;
        indexMem *= BYTES_IN_KILOBYTE;
        stringMem *= BYTES_IN_KILOBYTE;

        observer.record(VoltMetric.MEMORY_TUPLEDATA, tupleDataMem, tags);
        observer.record(VoltMetric.MEMORY_TUPLEALLOCATED, tupleAllocatedMem, tags);
        observer.record(VoltMetric.MEMORY_INDEXMEMORY, indexMem, tags);
        observer.record(VoltMetric.MEMORY_STRINGMEMORY, stringMem, tags);
        observer.record(VoltMetric.MEMORY_TUPLECOUNT, tupleCount, tags);
        observer.record(VoltMetric.MEMORY_POOLEDMEMORY, threadLocalPoolAllocations, tags);
        observer.record(VoltMetric.MEMORY_UNDO_POOL_SIZE, undoPoolSize, tags);
    }
}
