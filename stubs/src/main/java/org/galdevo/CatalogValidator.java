/* Stands in for the server core: a component's validation of a new catalog and deployment. */
package org.galdevo;

import java.util.function.Function;

import org.galdevo.catalog.Catalog;
import org.galdevo.catalog.Procedure;
import org.galdevo.compiler.CatalogChangeResult;
import org.galdevo.compiler.deploymentfile.DeploymentType;
import org.galdevo.utils.InMemoryJarfile;

public abstract class CatalogValidator {

    public boolean validateConfiguration(Catalog catalog, Function<String, Procedure> procedureMapper,
            DeploymentType deployment, InMemoryJarfile jarfile, Catalog curCatalog, CatalogChangeResult ccr) {
        return true;
    }

    public boolean validateDeployment(Catalog catalog, DeploymentType newDep, DeploymentType curDep,
            CatalogChangeResult ccr) {
        return true;
    }
}
