/*
 * Turns the consumer's per-partition DR statistics into rows of a stats table, one row for each
 * partition that the dispatcher's m_locallyLedProducerPartitions holds. The base class fills the
 * leading columns, and updateStatsRow appends the DRConsumerPartition columns after them. Values
 * come from the DRConsumerPartitionStatsSource that the supplier returns for the partition. Each
 * source is refreshed with collect() before it is read, so the coverage columns are current for
 * that row.
 */
package org.galdevo.dr2;

import com.google.common.collect.Iterators;

import java.util.Iterator;

public class DRConsumerPartitionStats extends DRConsumerStatsBase.DRConsumerPartitionStatsBase {
    private final DRConsumerDispatcher m_dispatcher;
    private final DrConsumerPartitionStatsSupplier m_consumerStats;

    public DRConsumerPartitionStats(DRConsumerDispatcher dispatcher,
                                    DrConsumerPartitionStatsSupplier consumerStats) {
        m_dispatcher = dispatcher;
        m_consumerStats = consumerStats;

    }

    @Override
    protected Iterator<Object> getStatsRowKeyIterator(boolean interval) {
        // Row keys are the Integer partition ids that updateStatsRow casts back. The unmodifiable
        // wrapper stops stats readers from removing partitions from the dispatcher's collection
        // through this iterator.
        return Iterators.unmodifiableIterator(cast(m_dispatcher.m_locallyLedProducerPartitions.iterator()));
    }

    @Override
    protected int updateStatsRow(Object rowKey, Object rowValues[]) {
        // The base class writes its own columns first and returns the index where this class's
        // columns begin, so every column below is placed relative to that offset.
        int offset = super.updateStatsRow(rowKey, rowValues);
        Integer partitionId = (Integer)rowKey;

        // A partition can be led locally but have no registered source. A throwaway source then
        // supplies defaults: not covered, an empty covering host, zero counters and protocol -1.
        DRConsumerPartitionStatsSource partitionStats = m_consumerStats.getPartitionStat(partitionId);
        if (partitionStats != null) {
            partitionStats.collect();
        } else {
            partitionStats = new DRConsumerPartitionStatsSource();
        }

        rowValues[offset + DRConsumerPartition.CLUSTER_ID.ordinal()] = m_dispatcher.getConsumerClusterId();
        rowValues[offset + DRConsumerPartition.REMOTE_CLUSTER_ID.ordinal()] = m_dispatcher.getProducerClusterId();
        rowValues[offset + DRConsumerPartition.PARTITION_ID.ordinal()] = partitionId;
        rowValues[offset + DRConsumerPartition.IS_COVERED.ordinal()] = Boolean.toString(partitionStats.isCovered());
        rowValues[offset + DRConsumerPartition.COVERING_HOST.ordinal()] = partitionStats.getCoveringHost();
        rowValues[offset + DRConsumerPartition.LAST_RECEIVED_TIMESTAMP.ordinal()] = partitionStats.getLastReceivedTimestamp();
        rowValues[offset + DRConsumerPartition.LAST_APPLIED_TIMESTAMP.ordinal()]  = partitionStats.getLastAppliedTimestamp();
        rowValues[offset + DRConsumerPartition.IS_PAUSED.ordinal()]  = Boolean.toString(partitionStats.isStreamPaused());
        rowValues[offset + DRConsumerPartition.DUPLICATE_BUFFERS.ordinal()]  = partitionStats.getRetransmittedCount();
        rowValues[offset + DRConsumerPartition.IGNORED_BUFFERS.ordinal()]  = partitionStats.getDroppedBufferCount();
        rowValues[offset + DRConsumerPartition.AVAILABLE_BYTES.ordinal()]  = partitionStats.getConsumerBufferBytesAvailable();
        rowValues[offset + DRConsumerPartition.AVAILABLE_BUFFERS.ordinal()]  = partitionStats.getConsumerBufferAvailable();
        rowValues[offset + DRConsumerPartition.CONSUMER_LIMIT_TYPE.ordinal()]  = partitionStats.getConsumerLimitType();
        // The source starts at -1 until a version is reported, so any value of zero or below falls
        // back to the dispatcher's agreed protocol version.
        rowValues[offset + DRConsumerPartition.LAST_APPLIED_DR_PROTOCOL.ordinal()] = partitionStats.getLastAppliedDRProtocol() <= 0 ? m_dispatcher.getAgreedProtocolVersion() : partitionStats.getLastAppliedDRProtocol();

        // Returns the next free column index, so a subclass can append its own columns after
        // these.
        return offset + DRConsumerPartition.values().length;
    }

    public interface DrConsumerPartitionStatsSupplier {
        DRConsumerPartitionStatsSource getPartitionStat(int partitionId);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        DRConsumerPartitionStats that = (DRConsumerPartitionStats) o;

        return m_dispatcher.getProducerClusterId() == that.m_dispatcher.getProducerClusterId() &&
               this.getDRConsumerDispatcher() == that.getDRConsumerDispatcher();
    }

    @Override
    public int hashCode() {
        // Mixes the base hash with the dispatcher's consumer partition count and the dispatcher's
        // own hash, using the usual multiply-by-31 scheme.
        int result = super.hashCode();
        result = 31 * result + m_dispatcher.getConsumerPartitionCount();
        result = 31 * result + m_dispatcher.hashCode();
        return result;

    }

    private DRConsumerDispatcher getDRConsumerDispatcher() {
        return m_dispatcher;
    }

}
