package org.galdevo.dr2;

import org.galdevo.CatalogValidator;
import org.galdevo.catalog.Catalog;
import org.galdevo.catalog.CatalogMap;
import org.galdevo.catalog.Cluster;
import org.galdevo.catalog.Database;
import org.galdevo.catalog.Table;
import org.galdevo.compiler.CatalogChangeResult;
import org.galdevo.compiler.deploymentfile.DeploymentType;
import org.galdevo.compiler.deploymentfile.DrRoleType;
import org.galdevo.compiler.deploymentfile.DrType;
import org.galdevo.utils.CatalogUtil;

public class DRCatalogValidator extends CatalogValidator {

    @Override
    public boolean validateDeployment(Catalog catalog, DeploymentType newDep, DeploymentType curDep, CatalogChangeResult ccr) {
        // With no current deployment there is nothing to compare against, so the update is
        // accepted.
        if (curDep == null) {
            return true;
        }
        DrType newDrType = newDep.getDr();
        if (newDrType != null && newDrType.getRole() == DrRoleType.XDCR) {
            Cluster cluster = CatalogUtil.getCluster(catalog);
            Database db = cluster.getDatabases().get("database");
            assert (cluster != null);

            CatalogMap<Table> tables = db.getTables();
            // Both conflict tables must exist; if either is missing, the role change is rejected.
            if (tables.get("GALDEVO_AUTOGEN_XDCR_CONFLICTS_PARTITIONED") == null
                    || tables.get("GALDEVO_AUTOGEN_XDCR_CONFLICTS_REPLICATED") == null) {

                ccr.dynamicChangeNotSupported = true;
                ccr.errorMsg = "The XDCR role cannot be changed on an existing database. Save the database, initialize a new instance with the desired role, and restore the database.";
                return false;
            }
        }
        return true;
    }
}
