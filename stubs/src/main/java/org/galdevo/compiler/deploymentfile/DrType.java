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

    public enum Schemachange {
        STRICT, RELAXED
    }
}
