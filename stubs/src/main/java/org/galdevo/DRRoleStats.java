/* Stands in for the server core: the replication state a DR role reports, and its statistics
 * (DRROLE): one row per remote cluster with the role, the state toward it and its id. */
package org.galdevo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.galdevo.utils.DRRoleStates;

public class DRRoleStats extends StatsSource {

    /** Ordered from best to worst; combining two states gives the worse one. */
    public enum State {
        ACTIVE, PENDING, STOPPED, DISABLED;

        public State and(State other) {
            return other.ordinal() > ordinal() ? other : this;
        }
    }

    public enum DRRole {
        ROLE(VoltType.STRING), STATE(VoltType.STRING), REMOTE_CLUSTER_ID(VoltType.INTEGER);

        public final VoltType m_type;

        DRRole(VoltType type) {
            m_type = type;
        }
    }

    private final GaldeVoInterface m_vdb;

    public DRRoleStats(GaldeVoInterface vdb) {
        super(false);
        m_vdb = vdb;
    }

    /** Registers the host's role statistics in place of any earlier (a host may both produce and consume). */
    public static void register(GaldeVoInterface vdb) {
        vdb.getStatsAgent().deregisterGlobalStatsSourcesFor(StatsSelector.DRROLE);
        vdb.getStatsAgent().registerGlobalStatsSource(StatsSelector.DRROLE, new DRRoleStats(vdb));
    }

    @Override
    protected void populateColumnSchema(ArrayList<VoltTable.ColumnInfo> columns) {
        super.populateColumnSchema(columns, DRRole.class);
    }

    @Override
    protected Iterator<Object> getStatsRowKeyIterator(boolean interval) {
        return cast(DRRoleStates.getStates(m_vdb).entrySet().iterator());
    }

    @Override
    @SuppressWarnings("unchecked")
    protected int updateStatsRow(Object rowKey, Object[] rowValues) {
        int offset = super.updateStatsRow(rowKey, rowValues);
        Map.Entry<Byte, State> state = (Map.Entry<Byte, State>) rowKey;
        String role = DRRoleStates.getRole(m_vdb);
        rowValues[offset + DRRole.ROLE.ordinal()] = role;
        rowValues[offset + DRRole.STATE.ordinal()] = DRRoleStates.getState(role, state);
        rowValues[offset + DRRole.REMOTE_CLUSTER_ID.ordinal()] = state.getKey().intValue();
        return offset + DRRole.values().length;
    }

    /** The DR protocol version supported with a remote cluster; -1 when unknown. */
    public static int getSupportedProtocol(GaldeVoInterface vdb, Map.Entry<Byte, State> state) {
        ProducerDRGateway producer = vdb.getNodeDRGateway();
        return producer == null ? -1 : producer.getSupportedDRVersion(state.getKey());
    }
}
