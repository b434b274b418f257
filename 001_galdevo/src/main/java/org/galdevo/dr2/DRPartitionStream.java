package org.galdevo.dr2;

import com.google_voltpatches.common.util.concurrent.FutureCallback;

import java.io.IOException;

/**
 * Represents the DR stream associated with a single partition.
 *
 */
public interface DRPartitionStream {

    /**
     * Get the partition ID
     * @return the partition ID
     */
    int getPartitionId();

    /**
     * Get the DR stream reader associated with a datasource.
     *
     * @param dataSourceId
     * @return DR stream reader or null if none exists with {@code dataSourceId}
     */
    DRPartitionStreamReader getDRStreamReader(byte dataSourceId);

    /**
     * Adds the consumer ID and starting unique ID to a new or existing consumer.
     *
     * @param dataSourceId
     * @param startUniqueId of the {@code dataSourceId}
     * @return a new or existing {@code dataSourceId} reader
     * @throws IOException if an IO errors
     */
    DRPartitionStreamReader addDRStreamReader(byte dataSourceId, long startUniqueId) throws IOException;

    /**
     * Remove a consumer.
     * @param dataSourceId
     * @return {@code true} if this DR stream has no consumers
     */
    boolean removeDRStreamReader(byte dataSourceId);

    /**
     * Did the stream have no consumers
     * @return {@code true} if the DR stream has no consumers
     */
    boolean hasNoDRStreamReader();

    /**
     * Get the writer for this DR stream.
     * @return a DR stream writer
     */
    DRPartitionStreamWriter getDRStreamWriter();

    boolean add(InvocationBuffer.InvocationBufferSerializer serializer);

    void setRecoveredDurableUniqueId();

    void updateLastCommandLoggedUniqueIds(long spUniqueId, long mpUniqueId);

    void advanceTruncationHandle(long uniqueId);

    long getLastDurableSpUniqueId();

    long getLastDurableMpUniqueId();

    void sync(boolean force, FutureCallback<Void> callback) throws IOException;

    void truncateLogForRestore(Long truncationHandle) throws Exception;

    void close() throws IOException;

    void clear() throws IOException;

    void delete() throws IOException;

    /**
     * By default no integrity check is done, which matches isAwaitingIntegrityCheck returning
     * false.
     */
    default void performIntegrityCheck() throws IOException{
    }

    default boolean isAwaitingIntegrityCheck() {
        return false;
    }

    DRPartitionStream setProtocolVersion(int protocolVersion);

    int getProtocolVersion();

}
