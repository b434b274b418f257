/* Stands in for the server core: a field of a catalog node that points at another node by path. */
package org.galdevo.catalog;

import java.util.Objects;

public class CatalogReference<T extends CatalogType> {
    private T m_value;
    private String m_path;

    public T get() {
        return m_value;
    }

    public void set(T value) {
        m_value = value;
        m_path = value == null ? null : value.getTypeName();
    }

    public void setUnresolved(String path) {
        m_value = null;
        m_path = path;
    }

    public String getPath() {
        return m_path;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CatalogReference && Objects.equals(((CatalogReference<?>) o).m_path, m_path);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(m_path);
    }
}
