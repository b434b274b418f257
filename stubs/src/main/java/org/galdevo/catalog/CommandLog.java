/* Stands in for the server core: the command log settings in the catalog. */
package org.galdevo.catalog;

public class CommandLog extends ReflectiveCatalogType {
    boolean m_enabled;
    boolean m_synchronous;
    int m_fsyncInterval;
    int m_maxTxns;
    int m_logSize;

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
        return m_fsyncInterval;
    }

    public void setFsyncinterval(int value) {
        m_fsyncInterval = value;
    }

    public int getMaxtxns() {
        return m_maxTxns;
    }

    public void setMaxtxns(int value) {
        m_maxTxns = value;
    }

    public int getLogsize() {
        return m_logSize;
    }

    public void setLogsize(int value) {
        m_logSize = value;
    }
}
