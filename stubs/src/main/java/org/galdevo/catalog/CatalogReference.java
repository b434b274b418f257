/* Stands in for the server core: a field that refers to another catalog node by path. */
package org.galdevo.catalog;

public class CatalogReference<T extends CatalogType> {
    private T m_value;
    private String m_path;

    public CatalogReference() {}

    @SuppressWarnings("unchecked")
    public T get() {
        return m_value;
    }

    public void set(T value) {
        m_value = value;
        m_path = value == null ? null : value.getPath();
    }

    /** Keeps only the path; the catalog resolves it once all commands have run. */
    public void setUnresolved(String path) {
        m_value = null;
        m_path = path;
    }

    public String getPath() {
        return m_value != null ? m_value.getPath() : m_path;
    }

    @SuppressWarnings("unchecked")
    void resolve(Catalog catalog) {
        if (m_value == null && m_path != null) {
            m_value = (T) catalog.getItemForPath(m_path);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof CatalogReference)) {
            return false;
        }
        String path = getPath();
        String other = ((CatalogReference<?>) obj).getPath();
        return path == null ? other == null : path.equals(other);
    }

    @Override
    public int hashCode() {
        return m_path == null ? 0 : m_path.hashCode();
    }
}
