/*
 * A DR partition stream that holds no data. Every consumer gets the same empty reader, adds and
 * syncs go to a dummy writer, and lifecycle and truncation calls do nothing. Its only state is the
 * last durable sp and mp unique ids, which start at the given non-negative values and only grow.
 */
package org.galdevo.dr2;

import com.google_voltpatches.common.util.concurrent.FutureCallback;

import java.io.IOException;

class EmptyDRPartitionStream implements DRPartitionStream {

    private final int m_partitionId;
    private long m_lastDurableSpUniqueId;
    private long m_lastDurableMpUniqueId;
    private final EmptyDRPartitionStreamReader m_emptyReader;
    private final DummyDRStreamWriter m_dummyWriter;

    /**
     * Both starting unique ids must be non-negative, which is checked only when assertions are
     * enabled.
     */
    EmptyDRPartitionStream(int partitionId, long lastDurableSpUniqueId, long lastDurableMpUniqueId) {
        m_partitionId = partitionId;
        assert(lastDurableSpUniqueId >= 0);
        assert(lastDurableMpUniqueId >= 0);
        m_lastDurableSpUniqueId = lastDurableSpUniqueId;
        m_lastDurableMpUniqueId = lastDurableMpUniqueId;
        m_emptyReader = new EmptyDRPartitionStreamReader(partitionId);
        m_dummyWriter = new DummyDRStreamWriter(partitionId);
    }

    @Override
    public int getPartitionId() {
        return m_partitionId;
    }

    @Override
    public DRPartitionStreamReader getDRStreamReader(byte consumerClusterId) {
        // Return an always empty reader
        return m_emptyReader;
    }

    @Override
    public DRPartitionStreamReader addDRStreamReader(byte consumerClusterId, long consumerCreationId) {
        return null;
    }

    @Override
    public boolean removeDRStreamReader(byte badConnectionId) {
        return false;
    }

    @Override
    public boolean hasNoDRStreamReader() {
        return false;
    }

    @Override
    public void setRecoveredDurableUniqueId() {
        // No-op
    }

    @Override
    public void updateLastCommandLoggedUniqueIds(long spUniqueId, long mpUniqueId) {
        // Only ever moves the last-durable sp and mp unique ids forward.
        if (spUniqueId > m_lastDurableSpUniqueId) {
            m_lastDurableSpUniqueId = spUniqueId;
        }
        if (mpUniqueId > m_lastDurableMpUniqueId) {
            m_lastDurableMpUniqueId = mpUniqueId;
        }
    }

    @Override
    public void advanceTruncationHandle(long productionPointUniqueId) {
        // No-op
    }

    @Override
    public long getLastDurableSpUniqueId() {
        return m_lastDurableSpUniqueId;
    }

    @Override
    public long getLastDurableMpUniqueId() {
        return m_lastDurableMpUniqueId;
    }

    @Override
    public DRPartitionStreamWriter getDRStreamWriter() {
        return m_dummyWriter;
    }

    @Override
    public boolean add(final InvocationBuffer.InvocationBufferSerializer serializer) {
        return m_dummyWriter.add(serializer);
    }

    @Override
    public void sync(boolean nofsync, FutureCallback<Void> syncCallback) throws IOException {
        m_dummyWriter.sync(nofsync, syncCallback);
    }

    @Override
    public void truncateLogForRestore(Long snapshotRestoreSequenceNumber) throws IOException {
        // no-op
    }

    @Override
    public void close() {
        // no-op
    }

    @Override
    public void clear() {
        // no-op
    }

    @Override
    public void delete() {
        // no-op
    }

    @Override
    public DRPartitionStream setProtocolVersion(int protocolVersion) {
        // no-op
        return this;
    }

    @Override
    public int getProtocolVersion() {
        return -1;
    }

}
