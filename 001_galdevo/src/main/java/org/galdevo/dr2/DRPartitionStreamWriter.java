package org.galdevo.dr2;

import java.io.IOException;

import org.galdevo.utils.BinaryDeque;

import com.google_voltpatches.common.util.concurrent.FutureCallback;

/**
 * Writes a partition's replication buffers to where its readers take them from.
 */
public interface DRPartitionStreamWriter {

    int getPartitionId();

    boolean isEmpty() throws IOException;

    void sync(boolean nofsync, FutureCallback<Void> syncCallback) throws IOException;

    void setLastQueuedTxn(long drId, long spUniqueId, long mpUniqueId);

    /** @return false if the buffer was not taken (the caller then cancels it) */
    boolean add(InvocationBuffer.InvocationBufferSerializer ds);

    void scanPersistentLogWith(BinaryDeque.BinaryDequeTruncator ibCollector) throws IOException;

    long getLastQueuedDRId();

    long getTimestampFromLastQueuedUniqueId();
}
