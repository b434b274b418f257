/*
 * Holds the result of one collection: a creation timestamp, a host id and name, collections of
 * counter, histogram and metadata descriptors, and five buffer statistics. Every field is final
 * and set only by the constructor. The getters return the stored values, and the collections come
 * back as the same references the constructor received, with no copy made. A single shared empty
 * instance, with the uninitialized host values, empty lists and all numbers zero, stands in when
 * no real snapshot exists.
 */
package org.galdevo.metrics.v1.collector;

import java.util.Collection;
import java.util.Collections;

import org.galdevo.metrics.v1.internal.CounterDescriptor;
import org.galdevo.metrics.v1.internal.HistogramDescriptor;
import org.galdevo.metrics.v1.internal.MetadataDescriptor;

public class MetricSnapshot {

    /**
     * Sentinel host id carried by the empty snapshot.
     */
    public static final String UNINITIALIZED_HOST_ID = "-1";

    /**
     * Host name carried by the empty snapshot.
     */
    public static final String UNINITIALIZED_HOST_NAME = "";

    /**
     * Built once, so empty() returns the same object on every call. Its lists come from
     * Collections.emptyList and reject modification.
     */
    private static final MetricSnapshot empty = new MetricSnapshot(
            0L,
            UNINITIALIZED_HOST_ID,
            UNINITIALIZED_HOST_NAME,
            Collections.emptyList(),
            Collections.emptyList(),
            Collections.emptyList(),
            0L,
            0L,
            0L,
            0L,
            0L);

    private final String hostId;
    private final String hostName;
    private final long creationTimestamp;
    private final Collection<CounterDescriptor> counterDescriptorSnapshot;
    private final Collection<HistogramDescriptor> histogramDescriptorSnapshot;
    private final Collection<MetadataDescriptor> metadataDescriptorSnapshot;
    /**
     * Buffer statistics copied in at construction. This class does not compute or check them.
     */
    private final long bufferOverflowCount;
    private final long bufferErrorCount;
    private final long bufferRequirement;
    private final long bufferSize;
    private final long bufferCapacity;

    public static MetricSnapshot empty() {
        return empty;
    }

    /**
     * The eleven arguments run in this order: timestamp, host id, host name, the three descriptor
     * collections, then overflow count, error count, requirement, size and capacity. The five
     * trailing longs have the same type, so swapping two of them still compiles and silently
     * mislabels the values.
     */
    public MetricSnapshot(long creationTimestamp,
                          String hostId,
                          String hostName,
                          Collection<CounterDescriptor> counterDescriptorSnapshot,
                          Collection<HistogramDescriptor> histogramDescriptorSnapshot,
                          Collection<MetadataDescriptor> metadataDescriptorSnapshot,
                          long bufferOverflowCount,
                          long bufferErrorCount,
                          long bufferRequirement,
                          long bufferSize,
                          long bufferCapacity) {
        this.creationTimestamp = creationTimestamp;
        this.hostId = hostId;
        this.hostName = hostName;
        this.counterDescriptorSnapshot = counterDescriptorSnapshot;
        this.histogramDescriptorSnapshot = histogramDescriptorSnapshot;
        this.metadataDescriptorSnapshot = metadataDescriptorSnapshot;
        this.bufferOverflowCount = bufferOverflowCount;
        this.bufferErrorCount = bufferErrorCount;
        this.bufferRequirement = bufferRequirement;
        this.bufferSize = bufferSize;
        this.bufferCapacity = bufferCapacity;
    }

    public long getCreationTimestamp() {
        return creationTimestamp;
    }

    public String getHostId() {
        return hostId;
    }

    public String getHostName() {
        return hostName;
    }

    /**
     * Returns the counter descriptors under a shorter name than the field.
     */
    public Collection<CounterDescriptor> getCounterSnapshot() {
        return counterDescriptorSnapshot;
    }

    public Collection<HistogramDescriptor> getHistogramSnapshot() {
        return histogramDescriptorSnapshot;
    }

    public Collection<MetadataDescriptor> getMetadataDescriptorSnapshot() {
        return metadataDescriptorSnapshot;
    }

    public long getBufferOverflowCount() {
        return bufferOverflowCount;
    }

    public long getBufferErrorCount() {
        return bufferErrorCount;
    }

    public long getBufferRequirement() {
        return bufferRequirement;
    }

    public long getBufferSize() {
        return bufferSize;
    }

    public long getBufferCapacity() {
        return bufferCapacity;
    }

}
