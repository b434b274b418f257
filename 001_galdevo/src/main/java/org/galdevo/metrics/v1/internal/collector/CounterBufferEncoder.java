/*
 * Writes counter records into buffer space obtained from a MetricProducer. encodeCurrentSnapshot
 * reserves 20 bytes per metric and tag pair for a whole snapshot, and encode reserves 20 bytes for
 * a single value. In both, the producer's callback wraps the one shared writer around the offered
 * region before writing, so records land only inside the region that was granted.
 */
package org.galdevo.metrics.v1.internal.collector;

import java.util.Map;

import org.galdevo.metrics.v1.api.VoltMetric;
import org.galdevo.metrics.v1.collector.MetricProducer;
import org.galdevo.metrics.v1.internal.Counter;
import org.galdevo.metrics.v1.internal.TagId;
import org.galdevo.metrics.v1.internal.buffer.BufferWriter;
import org.galdevo.metrics.v1.internal.buffer.DataBuffer;

public class CounterBufferEncoder <T extends Counter> {

    private final MetricProducer producer;
    private final BufferWriter writer = new BufferWriter();

    public CounterBufferEncoder(MetricProducer producer) {
        this.producer = producer;
    }

    void encodeCurrentSnapshot(Map<VoltMetric, Map<TagId, T>> currentCounters) {
        int tagCount = 0;
        for (Map<TagId, T> tags : currentCounters.values()) {
            tagCount += tags.size();
        }
        // Example: three metrics with 2, 1 and 4 tags give 7 × 20 = 140 bytes.
        final int counterPayloadSize = tagCount * 20;
        // An empty snapshot offers nothing to the producer.
        if (counterPayloadSize > 0) {
            producer.offerCounter(counterPayloadSize, (input, start, length) -> encodeAll(currentCounters, input, start, length));
        }
    }

    private void encodeAll(Map<VoltMetric, Map<TagId, T>> currentCounters, DataBuffer buffer, int start, int length) {
        this.writer.wrap(buffer, start, length);
        // Counter values are read inside the callback, at write time, not when the size was
        // computed.
        currentCounters.forEach((metricId, counters) -> counters.forEach((tagEntry, t) -> {
            long counterValue = t.get();
            encodeCounter(metricId, tagEntry, counterValue);
        }));
    }

    public void encode(VoltMetric metric, TagId tagId, long value) {
        final int counterPayloadSize = 20;
        this.producer.offerCounter(counterPayloadSize, (buffer, start, length) -> {
            this.writer.wrap(buffer, start, length);
            encodeCounter(metric, tagId, value);
        });
    }

    /**
     * Writes 4 + 8 + 8 = 20 bytes, the record width used in the size calculations above and the
     * order read by CounterBufferDecoder.
     */
    private void encodeCounter(VoltMetric metricId, TagId tagId, long counter) {
        this.writer.putInt(metricId.ordinal());
        this.writer.putLong(tagId.getId());
        this.writer.putLong(counter);
    }
}
