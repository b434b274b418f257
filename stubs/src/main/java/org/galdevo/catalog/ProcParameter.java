/* Stands in for the server core: a procedure parameter in the catalog. */
package org.galdevo.catalog;

public class ProcParameter extends ReflectiveCatalogType {
    int m_type;
    int m_index;
    boolean m_isarray;

    public int getType() {
        return m_type;
    }

    public void setType(int value) {
        m_type = value;
    }

    public int getIndex() {
        return m_index;
    }

    public void setIndex(int value) {
        m_index = value;
    }

    public boolean getIsarray() {
        return m_isarray;
    }

    public void setIsarray(boolean value) {
        m_isarray = value;
    }
}
