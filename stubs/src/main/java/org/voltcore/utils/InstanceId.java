/* Stands in for the server core: the identity of a cluster instance (coordinator host and creation time). */
package org.voltcore.utils;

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

    @Override
    public boolean equals(Object o) {
        return o instanceof InstanceId && ((InstanceId) o).m_coord == m_coord && ((InstanceId) o).m_timestamp == m_timestamp;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(m_timestamp) * 31 + m_coord;
    }

    @Override
    public String toString() {
        return m_coord + ":" + m_timestamp;
    }
}
