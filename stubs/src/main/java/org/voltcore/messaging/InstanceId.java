/* Stands in for the server core: identifies one run of a cluster (its coordinator and start time). */
package org.voltcore.messaging;

public class InstanceId {
    private final int m_coord;
    private final long m_timestamp;

    public InstanceId(int coord, long timestamp) {
        m_coord = coord;
        m_timestamp = timestamp;
    }

    public int getCoord() {
        return m_coord;
    }

    public long getTimestamp() {
        return m_timestamp;
    }
}
