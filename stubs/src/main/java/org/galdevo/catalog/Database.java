/* Stands in for the server core: a database in the catalog. */
package org.galdevo.catalog;

public class Database extends ReflectiveCatalogType {
    CatalogMap<Table> m_tables;
    CatalogMap<Procedure> m_procedures;
    CatalogMap<Connector> m_connectors;
    CatalogMap<Topic> m_topics;
    CatalogMap<Task> m_tasks;
    CatalogMap<ThreadPool> m_threadPools;
    CatalogMap<Group> m_groups;
    CatalogMap<SnapshotSchedule> m_snapshotSchedule;
    CatalogMap<UnAvailableChild> m_unavailableChildren;
    boolean m_isActiveActiveDRed;

    public CatalogMap<Table> getTables() {
        return m_tables;
    }

    public CatalogMap<Procedure> getProcedures() {
        return m_procedures;
    }

    public CatalogMap<Connector> getConnectors() {
        return m_connectors;
    }

    public CatalogMap<Topic> getTopics() {
        return m_topics;
    }

    public CatalogMap<Task> getTasks() {
        return m_tasks;
    }

    public CatalogMap<ThreadPool> getThreadpools() {
        return m_threadPools;
    }

    public CatalogMap<Group> getGroups() {
        return m_groups;
    }

    public CatalogMap<SnapshotSchedule> getSnapshotschedule() {
        return m_snapshotSchedule;
    }

    public CatalogMap<UnAvailableChild> getUnavailablechildren() {
        return m_unavailableChildren;
    }

    public boolean getIsactiveactivedred() {
        return m_isActiveActiveDRed;
    }

    public void setIsactiveactivedred(boolean value) {
        m_isActiveActiveDRed = value;
    }
}
