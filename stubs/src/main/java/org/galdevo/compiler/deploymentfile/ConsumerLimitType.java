/* Stands in for the server core: the deployment's DR consumer limits. */
package org.galdevo.compiler.deploymentfile;

public class ConsumerLimitType {
    protected Integer maxbuffers;
    /** A size such as "50m" or "1g". */
    protected String maxsize;

    public Integer getMaxbuffers() {
        return maxbuffers;
    }

    public void setMaxbuffers(Integer value) {
        this.maxbuffers = value;
    }

    public String getMaxsize() {
        return maxsize;
    }

    public void setMaxsize(String value) {
        this.maxsize = value;
    }
}
