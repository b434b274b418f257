/* Stands in for the server core: where users and passwords are checked. */
package org.galdevo.auth;

public enum AuthProvider {
    HASH("hash"), KERBEROS("kerberos"), LDAP("ldap");

    private final String m_value;

    AuthProvider(String value) { m_value = value; }

    public String value() { return m_value; }

    public static AuthProvider fromValue(String value) {
        for (AuthProvider p : values()) {
            if (p.m_value.equalsIgnoreCase(value)) return p;
        }
        throw new IllegalArgumentException("Unknown auth provider " + value);
    }
}
