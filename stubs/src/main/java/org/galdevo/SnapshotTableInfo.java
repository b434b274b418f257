/* Stands in for the server core: a table a snapshot saves. */
package org.galdevo;

import org.galdevo.catalog.Table;

public class SnapshotTableInfo {
    private final String m_name;
    private final boolean m_replicated;
    private final Table m_table;

    public SnapshotTableInfo(Table table) {
        m_table = table;
        m_name = table.getTypeName();
        m_replicated = table.getIsreplicated();
    }

    public String getName() {
        return m_name;
    }

    public boolean isReplicated() {
        return m_replicated;
    }

    public Table getTable() {
        return m_table;
    }
}
