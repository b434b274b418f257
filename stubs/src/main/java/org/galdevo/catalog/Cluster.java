/* Stands in for the server core: a cluster in the catalog. */
package org.galdevo.catalog;

public class Cluster extends ReflectiveCatalogType {
    CatalogMap<Database> m_databases;
    CatalogMap<Deployment> m_deployment;
    CatalogMap<CommandLog> m_logconfig;
    int m_drClusterId;
    boolean m_drProducerEnabled;
    boolean m_drConsumerEnabled;
    String m_drRole = "";
    boolean m_networkPartition;
    int m_heartbeatTimeout;
    String m_drConsumerSslPropertyFile = "";
    boolean m_securityEnabled;

    public CatalogMap<Database> getDatabases() {
        return m_databases;
    }

    public CatalogMap<CommandLog> getLogconfig() {
        return m_logconfig;
    }

    public CatalogMap<Deployment> getDeployment() {
        return m_deployment;
    }

    public int getDrclusterid() {
        return m_drClusterId;
    }

    public void setDrclusterid(int value) {
        m_drClusterId = value;
    }

    public boolean getDrproducerenabled() {
        return m_drProducerEnabled;
    }

    public void setDrproducerenabled(boolean value) {
        m_drProducerEnabled = value;
    }

    public boolean getDrconsumerenabled() {
        return m_drConsumerEnabled;
    }

    public void setDrconsumerenabled(boolean value) {
        m_drConsumerEnabled = value;
    }

    public String getDrrole() {
        return m_drRole;
    }

    public void setDrrole(String value) {
        m_drRole = value;
    }

    public boolean getNetworkpartition() {
        return m_networkPartition;
    }

    public void setNetworkpartition(boolean value) {
        m_networkPartition = value;
    }

    public int getHeartbeattimeout() {
        return m_heartbeatTimeout;
    }

    public void setHeartbeattimeout(int value) {
        m_heartbeatTimeout = value;
    }

    public String getDrconsumersslpropertyfile() {
        return m_drConsumerSslPropertyFile;
    }

    public void setDrconsumersslpropertyfile(String value) {
        m_drConsumerSslPropertyFile = value;
    }

    public boolean getSecurityenabled() {
        return m_securityEnabled;
    }

    public void setSecurityenabled(boolean value) {
        m_securityEnabled = value;
    }
}
