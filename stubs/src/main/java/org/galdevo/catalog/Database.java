/* Stands in for the server core: the catalog node of a database. */
package org.galdevo.catalog;

public class Database extends CatalogType {
    CatalogMap<SnapshotSchedule> m_snapshotschedule;
    CatalogMap<Procedure> m_procedures;
    CatalogMap<Table> m_tables;
    CatalogMap<Task> m_tasks;
    CatalogMap<Topic> m_topics;
    CatalogMap<Connector> m_connectors;

    @Override
    void initChildMaps() {
        m_snapshotschedule = new CatalogMap<>(getCatalog(), this, "snapshotschedule", SnapshotSchedule.class, depth() + 1);
        m_procedures = new CatalogMap<>(getCatalog(), this, "procedures", Procedure.class, depth() + 1);
        m_tables = new CatalogMap<>(getCatalog(), this, "tables", Table.class, depth() + 1);
        m_tasks = new CatalogMap<>(getCatalog(), this, "tasks", Task.class, depth() + 1);
        m_topics = new CatalogMap<>(getCatalog(), this, "topics", Topic.class, depth() + 1);
        m_connectors = new CatalogMap<>(getCatalog(), this, "connectors", Connector.class, depth() + 1);
    }

    private int depth() {
        return m_parentMap == null ? 0 : m_parentMap.m_depth;
    }

    public CatalogMap<SnapshotSchedule> getSnapshotschedule() {
        return m_snapshotschedule;
    }

    public CatalogMap<Procedure> getProcedures() {
        return m_procedures;
    }

    public CatalogMap<Table> getTables() {
        return m_tables;
    }

    public CatalogMap<Task> getTasks() {
        return m_tasks;
    }

    public CatalogMap<Topic> getTopics() {
        return m_topics;
    }

    public CatalogMap<Connector> getConnectors() {
        return m_connectors;
    }
}
