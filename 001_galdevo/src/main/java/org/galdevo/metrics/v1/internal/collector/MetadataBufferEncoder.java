/*
 * Writes one metadata record per call into space obtained from a MetricProducer. The record holds
 * the metric ordinal and tag id, then a count, then up to 12 tag and value pairs. The size is
 * computed first, with each value counted as at most 256 characters. The values are then truncated
 * to the same limit when written, so the record stays within the reserved length.
 */
package org.galdevo.metrics.v1.internal.collector;

import java.util.Map;

import org.galdevo.metrics.v1.api.Tags;
import org.galdevo.metrics.v1.api.VoltMetric;
import org.galdevo.metrics.v1.api.VoltTag;
import org.galdevo.metrics.v1.collector.MetricProducer;
import org.galdevo.metrics.v1.internal.TagId;
import org.galdevo.metrics.v1.internal.buffer.BufferWriter;

class MetadataBufferEncoder {

    private final BufferWriter writer = new BufferWriter();
    private final MetricProducer collector;

    MetadataBufferEncoder(MetricProducer collector) {
        this.collector = collector;
    }

    // Metric Identifier | Tags external Identifier |   Count   | [Name | Value]
    // int -> 4 bytes          long -> 8 bytes        int -> 4  | [2 x int + value of at most 256] * Count
    @SafeVarargs
    public final void encodeMetricMetadata(VoltMetric metric, Tags tags, Map.Entry<VoltTag, String>... metadata) {
        // Caps the number of pairs so that a record's size stays bounded.
        if (metadata.length > 12) {
            throw new IllegalArgumentException("Upper limit for metadata is 12 pairs; If you need "
                                               + "more just adjust the limit, but this will have impact on memory used by "
                                               + "the metric system!");
        }
        // Example: two pairs with values of 5 and 300 characters reserve 16 + (8 + 5) + (8 + 256)
        // = 293 bytes.
        int payloadSize = 16;
        for (Map.Entry<VoltTag, String> meta : metadata) {
            payloadSize += Integer.BYTES;
            payloadSize += Integer.BYTES;
            payloadSize += Math.min(meta.getValue().length(), 256);
        }
        // Nothing is written until the producer invokes the callback with the reserved region.
        this.collector.offerMetadata(payloadSize, (buffer, start, length) -> {
            this.writer.wrap(buffer, start, length);
            writeMetricAndTagId(metric, tags);
            writeMetadata(metadata);
        });
    }

    private void writeMetadata(Map.Entry<VoltTag, String>[] metadata) {
        this.writer.putInt(metadata.length);
        for (Map.Entry<VoltTag, String> meta : metadata) {
            writeMetadataEntry(meta);
        }
    }

    private void writeMetricAndTagId(VoltMetric metric, Tags tags) {
        TagId tagId = tags.getId();
        this.writer.putInt(metric.ordinal()).putLong(tagId.getId());
    }

    private void writeMetadataEntry(Map.Entry<VoltTag, String> meta) {
        String value = meta.getValue();
        // Truncation to 256 characters matches the Math.min used when sizing the payload.
        if (value.length() > 256) {
            value = value.substring(0, 256);
        }
        this.writer.putInt(meta.getKey().ordinal())
                   .putStringAscii(value);
    }

}
