/* Stands in for the server core: the replication role of the deployment file. */
package org.galdevo.compiler.deploymentfile;

public enum DrRoleType {
    NONE("none"),
    MASTER("master"),
    REPLICA("replica"),
    XDCR("xdcr");

    private final String m_value;

    DrRoleType(String value) {
        m_value = value;
    }

    public String value() {
        return m_value;
    }

    public static DrRoleType fromValue(String value) {
        for (DrRoleType t : values()) {
            if (t.m_value.equals(value)) {
                return t;
            }
        }
        throw new IllegalArgumentException(value);
    }
}
