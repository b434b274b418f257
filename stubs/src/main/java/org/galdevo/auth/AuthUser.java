/* Stands in for the server core: a user, its password hash, groups and permissions. */
package org.galdevo.auth;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.galdevo.catalog.Procedure;
import org.galdevo.common.Permission;

public class AuthUser {
    private final String m_name;
    /** SHA-256 of the password. */
    private final byte[] m_sha2ShadowPassword;
    private final List<String> m_groupNames;
    private final EnumSet<Permission> m_permissions;
    /** When the password expires (epoch millis); null for never. */
    private final Long m_passwordExpiresAt;
    private final AuthSystem m_authSystem;

    public AuthUser(String name, byte[] sha2ShadowPassword, List<String> groupNames,
            EnumSet<Permission> permissions, Long passwordExpiresAt, AuthSystem authSystem) {
        m_name = name;
        m_sha2ShadowPassword = sha2ShadowPassword;
        m_groupNames = groupNames == null ? new ArrayList<>() : new ArrayList<>(groupNames);
        m_permissions = permissions == null ? EnumSet.noneOf(Permission.class) : EnumSet.copyOf(permissions);
        m_passwordExpiresAt = passwordExpiresAt;
        m_authSystem = authSystem;
    }

    public String getName() {
        return m_name;
    }

    byte[] getSha2ShadowPassword() {
        return m_sha2ShadowPassword;
    }

    public List<String> getGroupNames() {
        return m_groupNames;
    }

    public boolean hasPermission(Permission... permissions) {
        if (!isAuthEnabled()) {
            return true;
        }
        for (Permission p : permissions) {
            if (m_permissions.contains(p)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasUserDefinedProcedurePermission(Procedure proc) {
        return hasPermission(Permission.ALLPROC, Permission.ADMIN);
    }

    public boolean authorizeConnector(String connectorName) {
        return true;
    }

    public boolean isAuthEnabled() {
        return m_authSystem == null || m_authSystem.isSecurityEnabled();
    }

    public boolean isPasswordExpired() {
        return m_passwordExpiresAt != null && m_passwordExpiresAt <= System.currentTimeMillis();
    }

    @Override
    public String toString() {
        return m_name + m_groupNames;
    }
}
