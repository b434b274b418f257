/* Stands in for the server core: the system settings in the catalog. */
package org.galdevo.catalog;

public class Systemsettings extends ReflectiveCatalogType {
    CatalogMap<Priorities> m_priorities;
    int m_temptablemaxsize;
    int m_snapshotpriority;
    int m_elasticduration;
    int m_elasticthroughput;

    public CatalogMap<Priorities> getPriorities() {
        return m_priorities;
    }

    public int getTemptablemaxsize() {
        return m_temptablemaxsize;
    }

    public void setTemptablemaxsize(int value) {
        m_temptablemaxsize = value;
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
}
