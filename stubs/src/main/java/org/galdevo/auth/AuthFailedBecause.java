/* Stands in for the server core: why an authentication was refused. */
package org.galdevo.auth;

public enum AuthFailedBecause {
    BADUSER("unknown user"),
    BADPASS("wrong password"),
    EXPIRED("password expired"),
    PROVIDER("unsupported authentication provider"),
    LDAPDISABLED("LDAP authentication needs security enabled"),
    LDAPBADHASH("LDAP authentication needs a SHA-256 password hash"),
    LDAPTIMEDOUT("LDAP server timed out"),
    LDAPBADCOMM("LDAP server communication failed");

    private final String m_message;

    AuthFailedBecause(String message) { m_message = message; }

    public String getMessage() { return m_message; }
}
