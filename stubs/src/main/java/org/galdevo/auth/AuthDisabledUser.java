/* Stands in for the server core: the user of a connection when security is off; everything is allowed. */
package org.galdevo.auth;

import org.galdevo.catalog.Procedure;
import org.galdevo.common.Permission;

public class AuthDisabledUser extends AuthUser {
    public AuthDisabledUser() {
        super(null, null, null, null, null, null);
    }

    @Override
    public boolean hasPermission(Permission... permissions) {
        return true;
    }

    @Override
    public boolean hasUserDefinedProcedurePermission(Procedure proc) {
        return true;
    }

    @Override
    public boolean isAuthEnabled() {
        return false;
    }
}
