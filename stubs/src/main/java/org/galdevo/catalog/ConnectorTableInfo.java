/* Stands in for the server core: the table of an export connector in the catalog. */
package org.galdevo.catalog;

public class ConnectorTableInfo extends ReflectiveCatalogType {
    CatalogReference<Table> m_table = new CatalogReference<>();

    public Table getTable() {
        return m_table.get();
    }

    public void setTable(Table value) {
        m_table.set(value);
    }
}
