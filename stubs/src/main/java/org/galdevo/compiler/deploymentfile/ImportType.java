/* Stands in for the server core: the import element of the deployment file. */
package org.galdevo.compiler.deploymentfile;

import java.util.ArrayList;
import java.util.List;

public class ImportType {
    protected List<Object> configuration;

    /** The importer configurations, one per importer. */
    public List<Object> getConfiguration() {
        if (configuration == null) {
            configuration = new ArrayList<>();
        }
        return configuration;
    }
}
