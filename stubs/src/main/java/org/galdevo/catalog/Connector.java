/* Stands in for the server core: an export connector (target) in the catalog. */
package org.galdevo.catalog;

public class Connector extends ReflectiveCatalogType {
    CatalogMap<ConnectorTableInfo> m_tableInfo;
    CatalogMap<ConnectorProperty> m_config;
    String m_loaderclass = "";
    boolean m_enabled;
    int m_reconnect;
    String m_threadPoolName = "";

    public CatalogMap<ConnectorTableInfo> getTableinfo() {
        return m_tableInfo;
    }

    public CatalogMap<ConnectorProperty> getConfig() {
        return m_config;
    }

    public String getLoaderclass() {
        return m_loaderclass;
    }

    public void setLoaderclass(String value) {
        m_loaderclass = value;
    }

    public boolean getEnabled() {
        return m_enabled;
    }

    public void setEnabled(boolean value) {
        m_enabled = value;
    }

    /** Seconds before a stuck export client is reconnected; 0 for the default. */
    public int getReconnect() {
        return m_reconnect;
    }

    public void setReconnect(int value) {
        m_reconnect = value;
    }

    public String getThreadpoolname() {
        return m_threadPoolName;
    }

    public void setThreadpoolname(String value) {
        m_threadPoolName = value;
    }
}
