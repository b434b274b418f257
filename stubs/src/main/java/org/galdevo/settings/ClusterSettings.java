/* Stands in for the server core: the settings every host of the cluster shares. */
package org.galdevo.settings;

import java.util.Properties;

public class ClusterSettings {
    public static final String HOSTCOUNT = "org.galdevo.hostcount";

    private final int m_hostcount;

    public ClusterSettings(int hostcount) {
        m_hostcount = hostcount;
    }

    public ClusterSettings(Properties props) {
        this(Integer.parseInt(props.getProperty(HOSTCOUNT, "1")));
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
