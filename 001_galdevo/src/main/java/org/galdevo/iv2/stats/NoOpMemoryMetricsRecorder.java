/*
 * Memory recorder that discards every call, including setObserver, so recordMemoryStats needs no
 * observer to have been set.
 */
package org.galdevo.iv2.stats;

import org.galdevo.metrics.v1.api.Observer;

public class NoOpMemoryMetricsRecorder implements MemoryMetricsRecorder {
    @Override
    public void setObserver(Observer observer) {}

    @Override
    public void recordMemoryStats(long tupleCount, long tupleDataMem, long tupleAllocatedMem, long indexMem,
            long stringMem, long threadLocalPoolAllocations, long undoPoolSize, long undoPoolAllocatedMemory) {
    }
}
