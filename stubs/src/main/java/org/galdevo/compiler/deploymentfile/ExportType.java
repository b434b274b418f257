/* Stands in for the server core: the deployment's export element. */
package org.galdevo.compiler.deploymentfile;

public class ExportType {
    protected Integer defaultpoolsize;

    public Integer getDefaultpoolsize() {
        return defaultpoolsize;
    }

    public void setDefaultpoolsize(Integer value) {
        this.defaultpoolsize = value;
    }
}
