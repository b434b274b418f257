/* Stands in for the server core: the priority settings in the catalog. */
package org.galdevo.catalog;

public class Priorities extends ReflectiveCatalogType {
    boolean m_enabled;
    int m_maxwait;
    int m_snapshotPriority;
    int m_drPriority;

    public boolean getEnabled() {
        return m_enabled;
    }

    public void setEnabled(boolean value) {
        m_enabled = value;
    }

    public int getSnapshotpriority() {
        return m_snapshotPriority;
    }

    public int getDrpriority() {
        return m_drPriority;
    }

    public int getMaxwait() {
        return m_maxwait;
    }

    public void setMaxwait(int value) {
        m_maxwait = value;
    }
}
