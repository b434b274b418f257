/* Stands in for the server core: the cluster-wide settings, here only the host count. */
package org.galdevo.settings;

import java.util.Properties;

public class ClusterSettings {
    public static final String HOSTCOUNT = "org.galdevo.hostcount";

    private final int m_hostcount;

    public ClusterSettings(Properties props) {
        m_hostcount = Integer.parseInt(props.getProperty(HOSTCOUNT, "1"));
    }

    public static ClusterSettings create(int hostcount) {
        Properties props = new Properties();
        props.setProperty(HOSTCOUNT, Integer.toString(hostcount));
        return new ClusterSettings(props);
    }

    public int hostcount() {
        return m_hostcount;
    }

    public Properties asProperties() {
        Properties props = new Properties();
        props.setProperty(HOSTCOUNT, Integer.toString(m_hostcount));
        return props;
    }
}
