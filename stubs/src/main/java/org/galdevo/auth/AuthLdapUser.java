/* Stands in for the server core: a user known from LDAP with the LDAP groups last recorded for it. */
package org.galdevo.auth;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AuthLdapUser extends AuthUser {
    private final List<String> m_ldapGroupNames;

    public AuthLdapUser(String name, List<String> ldapGroupNames, AuthSystem authSystem) {
        super(name, null, ldapGroupNames, null, null, authSystem);
        m_ldapGroupNames = new ArrayList<>(ldapGroupNames);
        Collections.sort(m_ldapGroupNames);
    }

    /** The sorted DNs of the user's LDAP groups. */
    public List<String> getLdapGroupNames() {
        return m_ldapGroupNames;
    }
}
