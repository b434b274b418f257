/*
 * Registers process-wide memory gauges on a thread-safe observer with empty tags: resident set
 * size, physical RAM, JVM used memory and maximum heap. Each gauge is a method reference that the
 * observer can call to read the current value, so init only needs to run once per recorder.
 */
package org.galdevo.iv2.stats;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;

import org.galdevo.metrics.v1.api.Observer;
import org.galdevo.metrics.v1.api.ObserverCreator;
import org.galdevo.metrics.v1.api.Tags;
import org.galdevo.metrics.v1.api.VoltMetric;
import org.galdevo.utils.PlatformProperties;
import org.galdevo.utils.SystemStatsCollector;

public class ProcessMemoryRecorder {
    private static final long BYTES_IN_MEGABYTE = 1024 * 1024;
    private final MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();

    public void init() {
        // A thread-safe observer is used because the registered suppliers are not tied to one site
        // thread.
        Observer observer = ObserverCreator.get().threadSafe();

        Tags emptyTags = observer.tags().emptyTag();
        observer.register(VoltMetric.MEMORY_RSS, ProcessMemoryRecorder::getRss, emptyTags);
        observer.register(VoltMetric.MEMORY_PHYSICALMEMORY, ProcessMemoryRecorder::getRamInMegabytes, emptyTags);
        observer.register(VoltMetric.MEMORY_JAVAUSED, this::getHeapMemoryUsed, emptyTags);
        // Maximum heap is read straight from the runtime rather than through the memory bean.
        observer.register(VoltMetric.MEMORY_JAVAMAXHEAP, Runtime.getRuntime()::maxMemory, emptyTags);
    }

    private long getHeapMemoryUsed() {
        MemoryUsage heapMemoryUsage = memoryBean.getHeapMemoryUsage();
        MemoryUsage nonHeapMemoryUsage = memoryBean.getNonHeapMemoryUsage();
        // Heap plus non-heap usage, e.g. 200 MB heap and 50 MB non-heap report 250 MB.
        return heapMemoryUsage.getUsed() + nonHeapMemoryUsage.getUsed();
    }

    private static long getRamInMegabytes() {
        // Megabytes to bytes: 16 becomes 16 × 1048576 = 16777216.
        return PlatformProperties.getPlatformProperties().ramInMegabytes * BYTES_IN_MEGABYTE;
    }

    private static long getRss() {
        SystemStatsCollector.Datum recentSample = SystemStatsCollector.getRecentSample();
        // Before the collector has produced a sample, RSS reports 0.
        if (recentSample != null) {
            return recentSample.rss;
        } else {
            return 0L;
        }
    }
}
