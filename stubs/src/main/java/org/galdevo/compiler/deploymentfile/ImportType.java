/* Stands in for the server core: the deployment's import element. */
package org.galdevo.compiler.deploymentfile;

import java.util.ArrayList;
import java.util.List;

public class ImportType {
    protected List<Object> configuration = new ArrayList<>();

    public List<Object> getConfiguration() {
        return configuration;
    }
}
