/* Stands in for the server core: the deployment's dr element. */
package org.galdevo.compiler.deploymentfile;

public class DrType {
    protected Integer id;
    protected DrRoleType role;

    public Integer getId() {
        return id;
    }

    public void setId(Integer value) {
        this.id = value;
    }

    public DrRoleType getRole() {
        return role;
    }

    public void setRole(DrRoleType value) {
        this.role = value;
    }

    protected Schemachange schemachange;
    protected ConsumerLimitType consumerlimit;

    public ConsumerLimitType getConsumerlimit() {
        return consumerlimit;
    }

    public void setConsumerlimit(ConsumerLimitType value) {
        this.consumerlimit = value;
    }

    public Schemachange getSchemachange() {
        return schemachange;
    }

    public void setSchemachange(Schemachange value) {
        this.schemachange = value;
    }

    /** The schemachange element: whether tables may differ between the clusters. */
    public static class Schemachange {
        protected Boolean enabled;

        public boolean isEnabled() {
            return enabled != null && enabled;
        }

        public void setEnabled(Boolean value) {
            this.enabled = value;
        }
    }

    protected Connection connection;

    public Connection getConnection() {
        return connection;
    }

    public void setConnection(Connection value) {
        this.connection = value;
    }

    /** The connection element of a consumer: the producer hosts ("host[:port],...") it connects to. */
    public static class Connection {
        protected String source;
        protected Boolean enabled;

        public String getSource() {
            return source;
        }

        public void setSource(String value) {
            this.source = value;
        }

        public boolean isEnabled() {
            return enabled == null || enabled;
        }

        public void setEnabled(Boolean value) {
            this.enabled = value;
        }
    }
}
