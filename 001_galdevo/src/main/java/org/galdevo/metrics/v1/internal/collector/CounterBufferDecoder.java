/*
 * Decodes counter messages, identified by 1. Each one is a run of 20-byte records (int metric
 * ordinal, long tag id, long value), and every record is handed to a CounterHandler.
 */
package org.galdevo.metrics.v1.internal.collector;

import org.galdevo.metrics.v1.internal.buffer.BufferReader;

public class CounterBufferDecoder {

    boolean accepts(int msgIdentifier) {
        return 1 == msgIdentifier;
    }

    public void decode(BufferReader reader, CounterHandler handler) {
        // Reads records until the reader is exhausted; the field order must match
        // CounterBufferEncoder.encodeCounter.
        while (reader.hasMore()) {
            int metricId = reader.readInt();
            long tagId = reader.readLong();
            long counter = reader.readLong();
            handler.handle(metricId, tagId, counter);
        }
    }

    @FunctionalInterface
    public interface CounterHandler {
        void handle(int metricOrdinal, long externalTagId, long value);
    }
}
