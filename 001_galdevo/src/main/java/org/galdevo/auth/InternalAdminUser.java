/*
 * Stands in for the internal administrative user: it passes every procedure and connector check.
 * When authentication is on, it grants any non-empty set of Permission values, since PERMS holds
 * all of them. When authentication is off, hasPermission returns true for any argument.
 */
package org.galdevo.auth;

import java.util.Arrays;
import java.util.EnumSet;

import org.galdevo.catalog.Procedure;
import org.galdevo.common.Permission;

/**
 * An implementation for internal administrative user, holding all permissions.
 *
 */
public class InternalAdminUser extends AuthUser {
    private static final EnumSet<Permission> PERMS = EnumSet.allOf(Permission.class);
    private final boolean m_authEnabled;

    InternalAdminUser(boolean authEnabled) {
        // All six superclass arguments are null; this user's behaviour comes from the overrides
        // below.
        super(null, null, null, null, null, null);
        m_authEnabled = authEnabled;
    }

    @Override
    public boolean hasUserDefinedProcedurePermission(Procedure proc) {
        return true;
    }

    @Override
    public boolean hasPermission(Permission... permissions) {
        if (!m_authEnabled) return true;

        if (permissions != null && permissions.length == 1) {
            return PERMS.contains(permissions[0]);
        }
        else if (permissions == null || permissions.length == 0) {
            return false;
        }
        else {
            return PERMS.containsAll(Arrays.asList(permissions));
        }
    }

    @Override
    public boolean authorizeConnector(String connectorName) {
        return true;
    }

    @Override
    public boolean isAuthEnabled() {
        return m_authEnabled;
    }
}
