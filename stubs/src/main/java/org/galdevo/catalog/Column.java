/* Stands in for the server core: a table column in the catalog. */
package org.galdevo.catalog;

public class Column extends ReflectiveCatalogType {
    int m_index;
    int m_type;
    int m_size;
    boolean m_nullable;
    boolean m_inbytes;

    public int getIndex() {
        return m_index;
    }

    public void setIndex(int value) {
        m_index = value;
    }

    public int getType() {
        return m_type;
    }

    public void setType(int value) {
        m_type = value;
    }

    public int getSize() {
        return m_size;
    }

    public void setSize(int value) {
        m_size = value;
    }

    public boolean getNullable() {
        return m_nullable;
    }

    public void setNullable(boolean value) {
        m_nullable = value;
    }

    public boolean getInbytes() {
        return m_inbytes;
    }

    public void setInbytes(boolean value) {
        m_inbytes = value;
    }
}
