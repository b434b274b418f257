/* Stands in for the server core: the catalog node of the command log settings. */
package org.galdevo.catalog;

public class CommandLog extends CatalogType {
    boolean m_enabled;
    boolean m_synchronous;
    int m_fsyncinterval;
    int m_maxtxns;

    public boolean getEnabled() {
        return m_enabled;
    }

    public void setEnabled(boolean value) {
        m_enabled = value;
    }

    public boolean getSynchronous() {
        return m_synchronous;
    }

    public void setSynchronous(boolean value) {
        m_synchronous = value;
    }

    public int getFsyncinterval() {
        return m_fsyncinterval;
    }

    public void setFsyncinterval(int value) {
        m_fsyncinterval = value;
    }

    public int getMaxtxns() {
        return m_maxtxns;
    }

    public void setMaxtxns(int value) {
        m_maxtxns = value;
    }
}
