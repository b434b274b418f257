/* Stands in for the server core: a table or stream in the catalog. */
package org.galdevo.catalog;

public class Table extends ReflectiveCatalogType {
    CatalogMap<Column> m_columns;
    CatalogMap<TimeToLive> m_timeToLive;
    boolean m_isreplicated;
    CatalogReference<Column> m_partitioncolumn = new CatalogReference<>();
    int m_tableType;
    boolean m_isDRed;
    String m_signature = "";
    String m_topicName = "";
    CatalogReference<Table> m_materializer = new CatalogReference<>();

    public CatalogMap<Column> getColumns() {
        return m_columns;
    }

    public CatalogMap<TimeToLive> getTimetolive() {
        return m_timeToLive;
    }

    public boolean getIsreplicated() {
        return m_isreplicated;
    }

    public void setIsreplicated(boolean value) {
        m_isreplicated = value;
    }

    public Column getPartitioncolumn() {
        return m_partitioncolumn.get();
    }

    public void setPartitioncolumn(Column value) {
        m_partitioncolumn.set(value);
    }

    public int getTabletype() {
        return m_tableType;
    }

    public void setTabletype(int value) {
        m_tableType = value;
    }

    public boolean getIsdred() {
        return m_isDRed;
    }

    public void setIsdred(boolean value) {
        m_isDRed = value;
    }

    public String getSignature() {
        return m_signature;
    }

    public void setSignature(String value) {
        m_signature = value;
    }

    /** The source table of a view; null for a table or stream. */
    public Table getMaterializer() {
        return m_materializer.get();
    }

    public String getTopicname() {
        return m_topicName;
    }

    public void setTopicname(String value) {
        m_topicName = value;
    }
}
