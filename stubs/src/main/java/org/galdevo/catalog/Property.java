/* Stands in for the server core: a name/value property (e.g. of a topic) in the catalog. */
package org.galdevo.catalog;

public class Property extends ReflectiveCatalogType {
    String m_value = "";

    public String getValue() {
        return m_value;
    }

    public void setValue(String value) {
        m_value = value;
    }
}
