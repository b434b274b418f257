/* Stands in for the server core: the catalog in force, its deployment and its users. */
package org.galdevo;

import org.galdevo.auth.AuthSystem;
import org.galdevo.auth.LdapConfig;
import org.galdevo.catalog.Catalog;
import org.galdevo.catalog.CatalogMap;
import org.galdevo.catalog.Cluster;
import org.galdevo.catalog.Database;
import org.galdevo.catalog.Table;
import org.galdevo.compiler.deploymentfile.DeploymentType;
import org.galdevo.settings.ClusterSettings;
import org.galdevo.settings.NodeSettings;

public class CatalogContext {
    public final Catalog catalog;
    public final Cluster cluster;
    public final Database database;
    public final CatalogMap<Table> tables;
    public final AuthSystem authSystem;
    public final int catalogVersion;
    public final long m_genId;
    private final DeploymentType m_deployment;

    /** The catalog must hold cluster "cluster" with database "database". */
    public CatalogContext(Catalog catalog, DeploymentType deployment, LdapConfig ldapConfig, int catalogVersion,
            long genId) {
        this.catalog = catalog;
        this.cluster = catalog.getClusters().get("cluster");
        this.database = cluster.getDatabases().get("database");
        this.tables = database.getTables();
        this.authSystem = new AuthSystem(deployment, ldapConfig);
        this.catalogVersion = catalogVersion;
        this.m_genId = genId;
        m_deployment = deployment == null ? new DeploymentType() : deployment;
    }

    public Catalog getCatalog() {
        return catalog;
    }

    public Cluster getCluster() {
        return cluster;
    }

    public Database getDatabase() {
        return database;
    }

    public DeploymentType getDeployment() {
        return m_deployment;
    }

    /** The cluster's host count is the deployment's. */
    public ClusterSettings getClusterSettings() {
        return new ClusterSettings(m_deployment.getCluster().getHostcount());
    }

    public NodeSettings getNodeSettings() {
        return new NodeSettings(m_deployment.getCluster().getSitesperhost());
    }

    public int getCatalogVersion() {
        return catalogVersion;
    }

    /** A context for the next version of the catalog; the users are taken from the deployment again. */
    public CatalogContext update(Catalog newCatalog, DeploymentType deployment, LdapConfig ldapConfig) {
        return new CatalogContext(newCatalog, deployment, ldapConfig, catalogVersion + 1, m_genId + 1);
    }


    /** A context of a cluster alone, without a database or users. */
    public CatalogContext(Cluster cluster, DeploymentType deployment) {
        this.catalog = null;
        this.cluster = cluster;
        this.database = null;
        this.tables = null;
        this.authSystem = null;
        this.catalogVersion = 0;
        this.m_genId = 0;
        m_deployment = deployment;
    }

    private volatile org.galdevo.settings.NodeSettings m_nodeSettings;

    public void setNodeSettings(org.galdevo.settings.NodeSettings nodeSettings) {
        m_nodeSettings = nodeSettings;
    }

}
