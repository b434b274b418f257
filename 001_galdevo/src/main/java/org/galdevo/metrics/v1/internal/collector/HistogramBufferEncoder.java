/*
 * Writes histogram snapshots into buffer space obtained from a MetricProducer. The space reserved
 * is the number of metric and tag pairs times a fixed record size. Inside the producer's callback,
 * each histogram is prepared for reading and written as ids, count, sum, buckets, min and max, and
 * then reset. Encoding therefore changes the histograms it reports. The field order is the one
 * HistogramBufferDecoder reads.
 */
package org.galdevo.metrics.v1.internal.collector;

import java.util.Map;

import org.galdevo.metrics.v1.api.VoltMetric;
import org.galdevo.metrics.v1.collector.MetricProducer;
import org.galdevo.metrics.v1.internal.Histogram;
import org.galdevo.metrics.v1.internal.TagId;
import org.galdevo.metrics.v1.internal.buffer.BufferWriter;
import org.galdevo.metrics.v1.internal.buffer.DataBuffer;

public class HistogramBufferEncoder<T extends Histogram> {

    private final MetricProducer collector;
    private final BufferWriter writer = new BufferWriter();

    public HistogramBufferEncoder(MetricProducer collector) {
        this.collector = collector;
    }

    void encodeCurrentSnapshot(Map<VoltMetric, Map<TagId, T>> histograms) {
        int tagCount = 0;
        for (Map<TagId, T> tags : histograms.values()) {
            tagCount += tags.size();
        }
        // 28 bytes covers the int metric ordinal, the long tag id, the long count and the long
        // sum; BUCKETS_SIZE covers the rest of each record.
        final int histogramPayloadSize = tagCount * (28 + MetricProducer.HistogramEncoder.BUCKETS_SIZE);
        if (histogramPayloadSize > 0) {
            collector.offerHistogram(histogramPayloadSize, (input, start, length) -> encodeAll(histograms, input, start, length));
        }
    }

    private void encodeAll(Map<VoltMetric, Map<TagId, T>> histograms, DataBuffer buffer, int start, int length) {
        this.writer.wrap(buffer, start, length);
        for (Map.Entry<VoltMetric, Map<TagId, T>> metricEntry : histograms.entrySet()) {
            VoltMetric metricId = metricEntry.getKey();
            Map<TagId, T> tags = metricEntry.getValue();
            for (Map.Entry<TagId, T> tagEntry : tags.entrySet()) {
                TagId tagId = tagEntry.getKey();
                T histogram = tagEntry.getValue();
                // Called before any value is read, so count, sum, buckets, min and max come from
                // the same prepared state.
                histogram.prepareForRead();
                this.writer.putInt(metricId.ordinal());
                this.writer.putLong(tagId.getId());

                this.writer.putLong(histogram.getSamplesCount());
                this.writer.putLong(histogram.getSum());

                // Buckets are written in the order iterateOverBuckets yields them, which the
                // decoder takes as 10 µs through 1 s and then inf.
                histogram.iterateOverBuckets(this.writer::putLong);

                this.writer.putLong(histogram.getMin());
                this.writer.putLong(histogram.getMax());

                // The reset happens only after the record is fully written.
                histogram.reset();
            }
        }
    }
}
