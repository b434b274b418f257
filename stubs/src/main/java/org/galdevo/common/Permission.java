/* Stands in for the server core: the permissions a user group can grant. */
package org.galdevo.common;

public enum Permission {
    ADMIN, SQL, SQLREAD, DEFAULTPROC, DEFAULTPROCREAD, ALLPROC, COMPOUNDPROC;
}
