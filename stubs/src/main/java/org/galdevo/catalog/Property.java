/* Stands in for the server core: the catalog node of a property of a node. */
package org.galdevo.catalog;

public class Property extends CatalogType {
    String m_name = "";
    String m_value = "";

    public String getName() {
        return m_name;
    }

    public void setName(String value) {
        m_name = value;
    }

    public String getValue() {
        return m_value;
    }

    public void setValue(String value) {
        m_value = value;
    }
}
