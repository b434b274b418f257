/* Stands in for the server core: the catalog node of the priorities settings. */
package org.galdevo.catalog;

public class Priorities extends CatalogType {
    boolean m_enabled;
    int m_snapshotpriority;
    int m_drpriority;

    public boolean getEnabled() {
        return m_enabled;
    }

    public void setEnabled(boolean value) {
        m_enabled = value;
    }

    public int getSnapshotpriority() {
        return m_snapshotpriority;
    }

    public void setSnapshotpriority(int value) {
        m_snapshotpriority = value;
    }

    public int getDrpriority() {
        return m_drpriority;
    }

    public void setDrpriority(int value) {
        m_drpriority = value;
    }
}
