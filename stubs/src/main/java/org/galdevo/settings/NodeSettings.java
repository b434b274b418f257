/* Stands in for the server core: the settings of this host. */
package org.galdevo.settings;

public class NodeSettings {
    private final int m_localSitesCount;

    public NodeSettings(int localSitesCount) {
        m_localSitesCount = localSitesCount;
    }

    public int getLocalSitesCount() {
        return m_localSitesCount;
    }

    public int getLocalActiveSitesCount() {
        return getLocalSitesCount();
    }
}
