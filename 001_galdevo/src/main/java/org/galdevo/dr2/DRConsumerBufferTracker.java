package org.galdevo.dr2;

/**
 * Counts the bytes of a producer partition's buffers the consumer holds: queued for applying, and
 * applied but not yet released to the producer's credit.
 */
public interface DRConsumerBufferTracker {
    void incrementBytesQueued(long size);

    /** @return the bytes still queued */
    long decrementBytesQueued(long size);

    void incrementPendingRelease(long size);
}
