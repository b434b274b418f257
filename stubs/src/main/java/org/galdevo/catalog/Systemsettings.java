/* Stands in for the server core: the catalog node of the system settings. */
package org.galdevo.catalog;

public class Systemsettings extends CatalogType {
    int m_snapshotpriority;
    int m_elasticduration;
    int m_elasticthroughput;
    int m_temptablemaxsize;
    CatalogMap<Priorities> m_priorities;

    @Override
    void initChildMaps() {
        m_priorities = new CatalogMap<>(getCatalog(), this, "priorities", Priorities.class, depth() + 1);
    }

    private int depth() {
        return m_parentMap == null ? 0 : m_parentMap.m_depth;
    }

    public int getSnapshotpriority() {
        return m_snapshotpriority;
    }

    public void setSnapshotpriority(int value) {
        m_snapshotpriority = value;
    }

    public int getElasticduration() {
        return m_elasticduration;
    }

    public void setElasticduration(int value) {
        m_elasticduration = value;
    }

    public int getElasticthroughput() {
        return m_elasticthroughput;
    }

    public void setElasticthroughput(int value) {
        m_elasticthroughput = value;
    }

    public int getTemptablemaxsize() {
        return m_temptablemaxsize;
    }

    public void setTemptablemaxsize(int value) {
        m_temptablemaxsize = value;
    }

    public CatalogMap<Priorities> getPriorities() {
        return m_priorities;
    }
}
