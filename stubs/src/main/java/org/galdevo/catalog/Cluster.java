/* Stands in for the server core: the cluster node of the catalog. */
package org.galdevo.catalog;

public class Cluster {
    private String m_drrole = "none";

    /** The replication role, a DrRoleType value. */
    public String getDrrole() {
        return m_drrole;
    }
}
