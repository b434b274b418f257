/*
 * Supplies one row of consumer node stats for a single remote producer cluster. The row holds the
 * consumer and remote cluster ids, the dispatcher's current state, the 1-minute and 5-minute
 * replication rate averages, and the producer's creation time. It reads the state from the
 * dispatcher and the other figures from a DrConsumerNodeStatsSupplier. Equality depends on the
 * remote cluster id and the dispatcher instance.
 */
package org.galdevo.dr2;

import com.google.common.collect.Iterators;

import java.util.Iterator;

public class DRConsumerNodeStats extends DRConsumerStatsBase.DRConsumerNodeStatsBase {
    final byte m_remoteClusterId;
    final DRConsumerDispatcher m_dispatcher;
    private final DrConsumerNodeStatsSupplier m_consumerStats;

    public DRConsumerNodeStats(DRConsumerDispatcher dispatcher, DrConsumerNodeStatsSupplier consumerStats) {
        m_remoteClusterId = dispatcher.getProducerClusterId();
        m_dispatcher = dispatcher;
        m_consumerStats = consumerStats;
    }

    @Override
    protected Iterator<Object> getStatsRowKeyIterator(boolean interval) {
        // Always one row, so the key is a constant.
        return Iterators.singletonIterator(1); // unique row key
    }

    @Override
    protected int updateStatsRow(Object rowKey, Object[] rowValues) {
        // Base-class columns come first; this class's columns start at the offset it returns,
        // placed by DRConsumerNode ordinal.
        int offset = super.updateStatsRow(rowKey, rowValues);
        rowValues[offset + DRConsumerNode.CLUSTER_ID.ordinal()] = m_dispatcher.getConsumerClusterId();
        rowValues[offset + DRConsumerNode.REMOTE_CLUSTER_ID.ordinal()] = m_remoteClusterId;

        // Get producer cluster state for this consumer node
        assert (m_dispatcher.getState() != null);
        rowValues[offset + DRConsumerNode.STATE.ordinal()] = m_dispatcher.getState().toString();

        rowValues[offset + DRConsumerNode.REPLICATION_RATE_1M.ordinal()] = m_consumerStats.getReplicationRate1mEWMA();
        rowValues[offset + DRConsumerNode.REPLICATION_RATE_5M.ordinal()] = m_consumerStats.getReplicationRate5mEWMA();

        long producerCreationId = m_consumerStats.getProducerCreationId(m_remoteClusterId);
        // The creation id is scaled by 1000, so an id of 5 is reported as 5000.
        rowValues[offset + DRConsumerNode.REMOTE_CREATION_TIMESTAMP.ordinal()] = producerCreationId * 1000;

        // The returned offset lets a subclass append columns after these.
        return offset + DRConsumerNode.values().length;
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof DRConsumerNodeStats) {
            DRConsumerNodeStats that = (DRConsumerNodeStats) other;
            // The dispatcher is compared by identity, so equal stats must share the same
            // dispatcher object.
            return (this.m_remoteClusterId == that.m_remoteClusterId) &&
                    (this.m_dispatcher == that.getDRConsumerDispatcher());
        }
        return false;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + m_remoteClusterId;
        result = 31 * result + m_dispatcher.hashCode();
        return result;
    }

    private DRConsumerDispatcher getDRConsumerDispatcher() {
        return m_dispatcher;
    }

    // Interface for consumer stats methods needed by this class
    public interface DrConsumerNodeStatsSupplier {
        double getReplicationRate1mEWMA();

        double getReplicationRate5mEWMA();

        long getProducerCreationId(byte clusterId);
    }
}
