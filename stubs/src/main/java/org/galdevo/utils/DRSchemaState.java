/* Stands in for the server core: the DR schema state of one table toward one remote cluster, read from the DR statistics table. */
package org.galdevo.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BiPredicate;

import org.galdevo.VoltTable;

public class DRSchemaState {
    private final String m_tableName;
    private final String m_tableType;
    private final int m_clusterId;
    private final int m_remoteClusterId;
    private final boolean m_match;
    private final long m_changeCounter;

    public DRSchemaState(String tableName, String tableType, int clusterId, int remoteClusterId,
            boolean match, long changeCounter) {
        m_tableName = tableName;
        m_tableType = tableType;
        m_clusterId = clusterId;
        m_remoteClusterId = remoteClusterId;
        m_match = match;
        m_changeCounter = changeCounter;
    }

    /**
     * One state per row of the table (TABLE_NAME, TABLE_TYPE, CLUSTER_ID, REMOTE_CLUSTER_ID,
     * CHANGE_COUNTER); a table matches unless the lookup names it mismatched for that remote
     * cluster. A null table gives none.
     */
    public static Collection<DRSchemaState> toCollection(VoltTable table,
            BiPredicate<Integer, String> mismatched) {
        List<DRSchemaState> states = new ArrayList<>();
        if (table == null) {
            return states;
        }
        table.resetRowPosition();
        while (table.advanceRow()) {
            String name = table.getString("TABLE_NAME");
            int remote = (int) table.getLong("REMOTE_CLUSTER_ID");
            states.add(new DRSchemaState(name, table.getString("TABLE_TYPE"),
                    (int) table.getLong("CLUSTER_ID"), remote, !mismatched.test(remote, name),
                    table.getLong("CHANGE_COUNTER")));
        }
        return states;
    }

    public String getKey() {
        return m_remoteClusterId + "/" + m_tableName;
    }

    public String getTableName() {
        return m_tableName;
    }

    public String getTableType() {
        return m_tableType;
    }

    public int getClusterId() {
        return m_clusterId;
    }

    public int getRemoteClusterId() {
        return m_remoteClusterId;
    }

    public boolean getMatch() {
        return m_match;
    }

    public long getChangeCounter() {
        return m_changeCounter;
    }
}
