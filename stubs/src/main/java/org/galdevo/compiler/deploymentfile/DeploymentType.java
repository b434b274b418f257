/* Stands in for the server core: the deployment file's root element, as a plain bean. */
package org.galdevo.compiler.deploymentfile;

public class DeploymentType {
    protected ClusterType cluster;
    protected SecurityType security;
    protected UsersType users;
    protected DrType dr;
    protected ExportType export;
    protected TopicsType topics;
    protected SslType ssl;
    protected ThreadPoolsType threadpools;
    protected MetricsType metrics;
    protected ImportType _import;

    public ClusterType getCluster() {
        return cluster;
    }

    public void setCluster(ClusterType value) {
        this.cluster = value;
    }

    public SecurityType getSecurity() {
        return security;
    }

    public void setSecurity(SecurityType value) {
        this.security = value;
    }

    public UsersType getUsers() {
        return users;
    }

    public void setUsers(UsersType value) {
        this.users = value;
    }

    public DrType getDr() {
        return dr;
    }

    public void setDr(DrType value) {
        this.dr = value;
    }

    public ExportType getExport() {
        return export;
    }

    public void setExport(ExportType value) {
        this.export = value;
    }

    protected Object avro;

    /** The deployment's avro element; null when Avro is not configured. */
    public Object getAvro() {
        return avro;
    }

    public void setAvro(Object value) {
        this.avro = value;
    }

    public TopicsType getTopics() {
        return topics;
    }

    public void setTopics(TopicsType value) {
        this.topics = value;
    }

    public SslType getSsl() {
        return ssl;
    }

    public void setSsl(SslType value) {
        this.ssl = value;
    }

    public ThreadPoolsType getThreadpools() {
        return threadpools;
    }

    public void setThreadpools(ThreadPoolsType value) {
        this.threadpools = value;
    }

    public MetricsType getMetrics() {
        return metrics;
    }

    public void setMetrics(MetricsType value) {
        this.metrics = value;
    }

    public ImportType getImport() {
        return _import;
    }

    public void setImport(ImportType value) {
        this._import = value;
    }
}
