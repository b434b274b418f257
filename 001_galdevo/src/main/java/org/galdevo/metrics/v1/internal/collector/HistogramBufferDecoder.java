/*
 * Decodes histogram messages, identified by 2. Each record starts with an int metric ordinal and a
 * long tag id. Sixteen longs follow: the sample count, the sum, twelve cumulative bucket counts
 * labelled by upper bounds from 10 µs to 1 s plus an infinite bucket, and then min and max. The
 * record is passed whole to a HistogramHandler. The read order must mirror
 * HistogramBufferEncoder.encodeAll exactly, because the records carry no field markers.
 */
package org.galdevo.metrics.v1.internal.collector;

import org.galdevo.metrics.v1.internal.buffer.BufferReader;

public class HistogramBufferDecoder {

    boolean accepts(int msgIdentifier) {
        return 2 == msgIdentifier;
    }

    public void decode(BufferReader reader, HistogramHandler handler) {
        while (reader.hasMore()) {
            int metricId = reader.readInt();
            long tagId = reader.readLong();

            long totalCount = reader.readLong();
            long sum = reader.readLong();
            long le10mcs = reader.readLong();
            long le100mcs = reader.readLong();
            long le500mcs = reader.readLong();
            long le1ms = reader.readLong();
            long le5ms = reader.readLong();
            long le10ms = reader.readLong();
            long le50ms = reader.readLong();
            long le100ms = reader.readLong();
            long le200ms = reader.readLong();
            long le500ms = reader.readLong();
            long le1s = reader.readLong();
            long inf = reader.readLong();
            long min = reader.readLong();
            long max = reader.readLong();
            // The value read as inf is delivered in the handler's gt1s parameter.
            handler.handle(
                metricId, tagId,
                totalCount,
                sum,
                le10mcs, le100mcs, le500mcs,
                le1ms, le5ms, le10ms, le50ms, le100ms, le200ms, le500ms,
                le1s, inf, min, max);
        }
    }

    @FunctionalInterface
    public interface HistogramHandler {
        /**
         * Bucket parameters arrive in the same ascending order as they are read from the buffer.
         */
        void handle(int metricOrdinal, long externalTagId,
            long totalCount,
            long sum,
            long le10mcs, long le100mcs, long le500mcs,
            long le1ms, long le5ms, long le10ms, long le50ms, long le100ms, long le200ms, long le500ms,
            long le1s,
            long gt1s, long min, long max);
    }
}
