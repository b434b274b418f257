/* Stands in for the server core: the id of an execution site on this host. */
package org.galdevo;

public final class SiteId {
    private final int m_id;

    public SiteId(int id) {
        m_id = id;
    }

    public int intValue() {
        return m_id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SiteId && ((SiteId) o).m_id == m_id;
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(m_id);
    }

    @Override
    public String toString() {
        return Integer.toString(m_id);
    }
}
