package org.galdevo.metrics.v1.collector;

import org.galdevo.metrics.v1.internal.Histogram;
import org.galdevo.metrics.v1.internal.buffer.DataExtractor;

/**
 * Offer the specified type metric to data processing thread. When the processing thread is not consuming
 * data in time because it's busy with aggregating data, the metric thread will drop the metric. {@code size}
 * is to indicate the metric thread how much space the metric needs to be stored in the buffer.
 */
public interface MetricProducer {

    // used to constrain the metric ID from all three types of metric
    int METRIC_ID_SIZE = 4;

    // used to describe the tag Set ID
    int TAGS_ID_SIZE = 8;

    /**
     * @return current collection epoch timestamp
     */
    long getCurrentCollectionEpoch();

    /**
     * Offer the counter metric to the collector.
     */
    void offerCounter(int size, DataExtractor encoder);

    /**
     * Offer the metadata metric to the collector.
     */
    void offerMetadata(int size, DataExtractor encoder);

    /**
     * Offer the histogram metric to the collector.
     */
    void offerHistogram(int size, DataExtractor encoder);

    /**
     * Metadata record. The header is an 8-byte long, a 4-byte metric ID and a 4-byte pair count,
     * making 16 bytes. Each tag pair takes 4 + 4 + up to 256 value bytes, which is 264. With at
     * most ten pairs, MAX_SIZE = 16 + 2640 = 2656.
     */
    interface MetricsMetadataEncoder {
        // identifier for the message, first byte
        int MSG_IDENTIFIER = 3;

        // size of the pairCount
        int META_PAIR_COUNT_SIZE = 4;

        // size of the encoded bytes for the metadata header
        int HEADER_SIZE = Long.BYTES + METRIC_ID_SIZE + META_PAIR_COUNT_SIZE;

        // size of the encoded bytes for the tag ordinal
        int TAG_ORDINAL_SIZE = Integer.BYTES;

        // size of the length for the Tag value
        int STRING_HEADER_SIZE = Integer.BYTES;

        // maximum size for the tag value
        int MAX_VALUE_SIZE = 256;

        // maximum size for the encoded bytes for a metadata (count is limited to 10)
        int MAX_SIZE = HEADER_SIZE +
                ((TAG_ORDINAL_SIZE + STRING_HEADER_SIZE + MAX_VALUE_SIZE) * 10);
    }

    /**
     * Histogram record. The header is 8 + 4 = 12 bytes. The buckets take BUCKET_COUNT * 8 bytes,
     * plus 8 for the total count and 8 for the sum. That gives TOTAL_SIZE = 28 + BUCKET_COUNT * 8
     * + 16, so changing Histogram.BUCKET_COUNT changes the record size.
     */
    interface HistogramEncoder {
        // identifier for the histogram message, first byte
        int MSG_IDENTIFIER = 2;

        // size of the encoded bytes for the histogram header
        int HEADER_SIZE = Long.BYTES + METRIC_ID_SIZE;

        // size of the encoded bytes for the histogram total count
        int TOTAL_COUNT_SIZE = Long.BYTES;

        // size of the encoded bytes for the histogram sum
        int SUM_SIZE = Long.BYTES;

        // size of the encoded bytes for all the histogram buckets
        int BUCKETS_SIZE = Histogram.BUCKET_COUNT * Long.BYTES + TOTAL_COUNT_SIZE + SUM_SIZE;

        // maximum size for the encoded bytes for a histogram
        int TOTAL_SIZE = 28 + BUCKETS_SIZE;
    }

    /**
     * Counter record. The header is 8 + 4 = 12 bytes and the value adds 8, so TOTAL_SIZE = 20.
     * MSG_IDENTIFIER 1, 2 and 3 occupy the same first byte across the three encoders and must stay
     * distinct.
     */
    interface CounterEncoder {
        // identifier for the counter message, first byte
        int MSG_IDENTIFIER = 1;

        // size of the encoded bytes for the counter header
        int HEADER_SIZE = Long.BYTES + METRIC_ID_SIZE;

        // size of the encoded bytes for the counter value
        int VALUE_SIZE = Long.BYTES;

        // maximum size for the encoded bytes for a counter
        int TOTAL_SIZE = HEADER_SIZE + VALUE_SIZE;
    }
}
