/*
 * Reports the DRCONSUMERCLUSTER statistics, one row per producer cluster id. The rows come from
 * the keys of the last-failure map. updateDispatcher adds a key with the NONE failure code the
 * first time a producer is seen. The dispatcher map supplies each row's state, and a producer with
 * no dispatcher is reported as DISABLE.
 */
package org.galdevo.dr2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.galdevo.StatsSource;
import org.galdevo.VoltTable;
import org.galdevo.VoltType;

/**
 * DRCONSUMERCLUSTER: one row per producer cluster this cluster consumes from, with the state of
 * its dispatcher and the code of the last failure (DRCtrlRespFailure) in the conversation.
 */
public class DRConsumerClusterStats extends StatsSource {

    public enum DRConsumerCluster {
        CLUSTER_ID(VoltType.INTEGER),
        REMOTE_CLUSTER_ID(VoltType.INTEGER),
        STATE(VoltType.STRING),
        LAST_FAILURE(VoltType.TINYINT);

        public final VoltType m_type;

        DRConsumerCluster(VoltType type) {
            m_type = type;
        }
    }

    private final byte m_consumerClusterId;
    /**
     * Its keys decide which rows exist. No method here removes a key, so a producer's row stays
     * after its dispatcher is removed.
     */
    private final Map<Byte, Byte> m_lastFailure = new ConcurrentHashMap<>();
    private final Map<Byte, DRConsumerDispatcher> m_dispatchers = new ConcurrentHashMap<>();

    public DRConsumerClusterStats(byte consumerClusterId) {
        super(false);
        m_consumerClusterId = consumerClusterId;
    }

    /** Records the outcome of the last exchange with the producer cluster. */
    public void update(byte producerClusterId, int failureCode) {
        // The code is narrowed to a byte to fit the TINYINT column.
        m_lastFailure.put(producerClusterId, (byte) failureCode);
    }

    public void updateDispatcher(byte producerClusterId, DRConsumerDispatcher dispatcher) {
        if (dispatcher == null) {
            m_dispatchers.remove(producerClusterId);
        } else {
            m_dispatchers.put(producerClusterId, dispatcher);
        }
        // putIfAbsent keeps an earlier failure code when the dispatcher is replaced or removed;
        // only a new producer starts at NONE.
        m_lastFailure.putIfAbsent(producerClusterId, DRCtrlRespFailure.NONE.errorCode());
    }

    @Override
    protected void populateColumnSchema(ArrayList<VoltTable.ColumnInfo> columns) {
        super.populateColumnSchema(columns, DRConsumerCluster.class);
    }

    @Override
    protected Iterator<Object> getStatsRowKeyIterator(boolean interval) {
        // Copies the key set so the rows of this collection are fixed at the moment of the call.
        return cast(new ArrayList<>(m_lastFailure.keySet()).iterator());
    }

    @Override
    protected int updateStatsRow(Object rowKey, Object[] rowValues) {
        // The superclass fills the common columns and returns the index where this source's
        // columns begin. Each value is placed by its enum ordinal, so the enum order must match
        // the schema built from the same enum.
        int offset = super.updateStatsRow(rowKey, rowValues);
        Byte producerClusterId = (Byte) rowKey;
        DRConsumerDispatcher dispatcher = m_dispatchers.get(producerClusterId);
        rowValues[offset + DRConsumerCluster.CLUSTER_ID.ordinal()] = (int) m_consumerClusterId;
        rowValues[offset + DRConsumerCluster.REMOTE_CLUSTER_ID.ordinal()] = (int) producerClusterId;
        rowValues[offset + DRConsumerCluster.STATE.ordinal()] =
                dispatcher == null ? DRStateMachine.State.DISABLE.toString() : dispatcher.getState().toString();
        rowValues[offset + DRConsumerCluster.LAST_FAILURE.ordinal()] = m_lastFailure.get(producerClusterId);
        // Returns the index just past this source's columns.
        return offset + DRConsumerCluster.values().length;
    }
}
