/*
 * Checks a proposed deployment by building a TopicsConfiguration from its topics broker settings.
 * A deployment is rejected only when that constructor throws, and the exception's message is then
 * copied into the change result as the error.
 */
package org.galdevo.e3.topics;

import org.galdevo.CatalogValidator;
import org.galdevo.catalog.Catalog;
import org.galdevo.compiler.CatalogChangeResult;
import org.galdevo.compiler.deploymentfile.DeploymentType;

public class TopicsGatewayValidator extends CatalogValidator {

    @Override
    public boolean validateDeployment(Catalog catalog,
                                      DeploymentType newDep,
                                      DeploymentType curDep,
                                      CatalogChangeResult ccr)
    {
        try {
            // Constructing the configuration validates the broker settings
            TopicsConfiguration configuration = newDep.getTopics() == null
                    ? null
                    : new TopicsConfiguration(newDep.getTopics().getBroker());

            return true;
        }
        catch (Exception e) {
            // The exception message becomes the reason the deployment change is rejected.
            ccr.errorMsg = e.getMessage();
            return false;
        }

    }

}
