/* Stands in for the server core: the catalog node of a cluster. */
package org.galdevo.catalog;

public class Cluster extends CatalogType {
    int m_drclusterid;
    String m_drrole = "";
    boolean m_networkpartition;
    int m_heartbeattimeout;
    boolean m_drproducerenabled;
    boolean m_drconsumerenabled;
    CatalogMap<Database> m_databases;
    CatalogMap<Deployment> m_deployment;
    CatalogMap<CommandLog> m_logconfig;

    @Override
    void initChildMaps() {
        m_databases = new CatalogMap<>(getCatalog(), this, "databases", Database.class, depth() + 1);
        m_deployment = new CatalogMap<>(getCatalog(), this, "deployment", Deployment.class, depth() + 1);
        m_logconfig = new CatalogMap<>(getCatalog(), this, "logconfig", CommandLog.class, depth() + 1);
    }

    private int depth() {
        return m_parentMap == null ? 0 : m_parentMap.m_depth;
    }

    public int getDrclusterid() {
        return m_drclusterid;
    }

    public void setDrclusterid(int value) {
        m_drclusterid = value;
    }

    public String getDrrole() {
        return m_drrole;
    }

    public void setDrrole(String value) {
        m_drrole = value;
    }

    public boolean getNetworkpartition() {
        return m_networkpartition;
    }

    public void setNetworkpartition(boolean value) {
        m_networkpartition = value;
    }

    public int getHeartbeattimeout() {
        return m_heartbeattimeout;
    }

    public void setHeartbeattimeout(int value) {
        m_heartbeattimeout = value;
    }

    public boolean getDrproducerenabled() {
        return m_drproducerenabled;
    }

    public void setDrproducerenabled(boolean value) {
        m_drproducerenabled = value;
    }

    public boolean getDrconsumerenabled() {
        return m_drconsumerenabled;
    }

    public void setDrconsumerenabled(boolean value) {
        m_drconsumerenabled = value;
    }

    public CatalogMap<Database> getDatabases() {
        return m_databases;
    }

    public CatalogMap<Deployment> getDeployment() {
        return m_deployment;
    }

    public CatalogMap<CommandLog> getLogconfig() {
        return m_logconfig;
    }
}
