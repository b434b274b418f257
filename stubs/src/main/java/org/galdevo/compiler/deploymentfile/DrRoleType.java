/* Stands in for the server core: the replication role of the deployment file. */
package org.galdevo.compiler.deploymentfile;

public enum DrRoleType {
    @javax.xml.bind.annotation.XmlEnumValue("none") NONE("none"),
    @javax.xml.bind.annotation.XmlEnumValue("master") MASTER("master"),
    @javax.xml.bind.annotation.XmlEnumValue("replica") REPLICA("replica"),
    @javax.xml.bind.annotation.XmlEnumValue("xdcr") XDCR("xdcr");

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
