/*
 * Serves a partition of a sync snapshot to consumer clusters, keeping at most one reader per
 * consumer cluster id in a concurrent map. The first addDRStreamReader for a cluster creates a
 * SyncSnapshotStreamReader that gets the partition, the consumer creation id, the state machine,
 * the tables and the shared dontWant flag. Writing is refused: add returns false, and the writer
 * is a DummyDRStreamWriter whose sync completes at once. The truncation, restore and durability
 * hooks do nothing. Lifecycle calls go to every registered reader: remove discards one reader,
 * clear clears each one in place, and delete deletes each one and then empties the map.
 */
package org.galdevo.dr2;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.galdevo.DRLogSegmentId;
import org.galdevo.catalog.CatalogMap;
import org.galdevo.catalog.Table;
import org.galdevo.dr2.snapshot.StreamingDRPartitionStreamReader;
import org.galdevo.dr2.snapshot.SyncSnapshotStreamReader;

import com.google_voltpatches.common.util.concurrent.FutureCallback;

/**
 * A partition's stream of a sync snapshot: each consumer cluster that subscribes gets a reader
 * that turns the snapshot's table files into buffers. Nothing is written to it.
 */
public class StreamingDRPartitionStream implements DRPartitionStream {
    private final int m_partitionId;
    private final ProducerDRState m_stateMachine;
    private final CatalogMap<Table> m_tables;
    /**
     * Passed unchanged to every reader this stream creates; this class itself never reads or sets
     * it.
     */
    private final AtomicBoolean m_dontWant;
    /**
     * Keyed by consumer cluster id. Being concurrent, it lets lookups and removals run alongside
     * the iteration in clear and delete.
     */
    private final Map<Byte, DRPartitionStreamReader> m_readers = new ConcurrentHashMap<>();
    private final DummyDRStreamWriter m_writer;
    /**
     * Starts at DRProducerProtocol.PROTOCOL_VERSION; setProtocolVersion overrides it, but nothing
     * in this class reads it except getProtocolVersion.
     */
    private int m_protocolVersion = DRProducerProtocol.PROTOCOL_VERSION;

    public StreamingDRPartitionStream(int partitionId, ProducerDRState stateMachine, CatalogMap<Table> tables,
            AtomicBoolean dontWant) {
        m_partitionId = partitionId;
        m_stateMachine = stateMachine;
        m_tables = tables;
        m_dontWant = dontWant;
        m_writer = new DummyDRStreamWriter(partitionId);
    }

    /**
     * A reader that stands for a partition not streamed yet: it sends nothing and never ends, until
     * the partition's real reader replaces it.
     */
    public static StreamingDRPartitionStreamReader createDummyStreamingPartitionStreamReader(byte consumerClusterId,
            long consumerCreationId, int partitionId) {
        // Because shouldTerminate and doneStreaming both return false, the reader never finishes.
        // It reports null snapshot info and an empty trackers array.
        return new StreamingDRPartitionStreamReader(consumerClusterId, consumerCreationId, partitionId) {
            @Override
            protected boolean shouldTerminate() {
                return false;
            }

            @Override
            protected boolean doneStreaming() {
                return false;
            }

            @Override
            protected DRLogSegmentId getProducerSnapshotInfo() {
                return null;
            }

            @Override
            protected byte[] getSnapshotTrackers() {
                return new byte[0];
            }
        };
    }

    @Override
    public int getPartitionId() {
        return m_partitionId;
    }

    @Override
    public DRPartitionStreamReader getDRStreamReader(byte consumerClusterId) {
        return m_readers.get(consumerClusterId);
    }

    @Override
    public DRPartitionStreamReader addDRStreamReader(byte consumerClusterId, long consumerCreationId) {
        // Uses computeIfAbsent, so a second subscribe from the same cluster returns the existing
        // reader and its consumerCreationId is ignored.
        return m_readers.computeIfAbsent(consumerClusterId, id -> new SyncSnapshotStreamReader(consumerClusterId,
                m_partitionId, consumerCreationId, m_stateMachine, m_tables, m_dontWant));
    }

    @Override
    public boolean removeDRStreamReader(byte consumerClusterId) {
        DRPartitionStreamReader reader = m_readers.remove(consumerClusterId);
        if (reader != null) {
            // A removed reader is discarded here, so the caller must not use it afterwards.
            reader.discard();
        }
        // Returns true when no reader remains, including when the id had no reader and the map was
        // already empty.
        return m_readers.isEmpty();
    }

    @Override
    public boolean hasNoDRStreamReader() {
        return m_readers.isEmpty();
    }

    @Override
    public DRPartitionStreamWriter getDRStreamWriter() {
        return m_writer;
    }

    @Override
    public boolean add(InvocationBuffer.InvocationBufferSerializer serializer) {
        // Refuses every serializer, just as the writer does, so the caller keeps ownership of it.
        return false;
    }

    @Override
    public void setRecoveredDurableUniqueId() {
    }

    @Override
    public void updateLastCommandLoggedUniqueIds(long spUniqueId, long mpUniqueId) {
    }

    @Override
    public void advanceTruncationHandle(long uniqueId) {
    }

    @Override
    public long getLastDurableSpUniqueId() {
        // No log backs this stream, so both durable unique ids are reported as Long.MAX_VALUE
        // rather than tracked.
        return Long.MAX_VALUE;
    }

    @Override
    public long getLastDurableMpUniqueId() {
        return Long.MAX_VALUE;
    }

    @Override
    public void sync(boolean force, FutureCallback<Void> callback) {
        // Delegates to the dummy writer, so a non-null callback succeeds before this returns.
        m_writer.sync(force, callback);
    }

    @Override
    public void truncateLogForRestore(Long truncationHandle) {
    }

    @Override
    public void close() {
    }

    @Override
    public void clear() {
        for (DRPartitionStreamReader reader : m_readers.values()) {
            reader.clear();
        }
    }

    @Override
    public void delete() {
        for (DRPartitionStreamReader reader : m_readers.values()) {
            reader.delete();
        }
        // Emptying the map makes hasNoDRStreamReader true. By contrast, clear leaves its readers
        // registered.
        m_readers.clear();
    }

    @Override
    public DRPartitionStream setProtocolVersion(int protocolVersion) {
        m_protocolVersion = protocolVersion;
        // Returns this so the call can be chained.
        return this;
    }

    @Override
    public int getProtocolVersion() {
        return m_protocolVersion;
    }
}
