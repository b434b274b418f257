/* Stands in for the server core: a property of an export connector in the catalog. */
package org.galdevo.catalog;

public class ConnectorProperty extends ReflectiveCatalogType {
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
