/*
 * Represents the internal importer user: procedure and connector checks always pass. When
 * authentication is on, hasPermission grants only ALLPROC and DEFAULTPROC. When authentication is
 * off, every permission check returns true.
 */
package org.galdevo.auth;

import java.util.Arrays;
import java.util.EnumSet;

import org.galdevo.catalog.Procedure;
import org.galdevo.common.Permission;

/**
 * An implementation for internal importer user, limited to procedure permissions.
 *
 */
public class InternalImporterUser extends AuthUser {
    /**
     * A request passes only if every permission in it is one of these two. For example,
     * hasPermission(ALLPROC, DEFAULTPROC) is true, but adding any other permission makes it false.
     */
    private static final EnumSet<Permission> PERMS = EnumSet.of(
            Permission.ALLPROC
            , Permission.DEFAULTPROC
            );
    private final boolean m_authEnabled;

    InternalImporterUser(boolean authEnabled) {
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
            // A null or empty request is refused while authentication is on.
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
