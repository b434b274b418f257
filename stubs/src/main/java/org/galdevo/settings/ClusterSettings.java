/* Stands in for the server core: the settings every host of the cluster shares. */
package org.galdevo.settings;

public class ClusterSettings {
    private final int m_hostcount;

    public ClusterSettings(int hostcount) {
        m_hostcount = hostcount;
    }

    public int hostcount() {
        return m_hostcount;
    }
}
