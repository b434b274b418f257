/* Stands in for the server core: the TLS context used for LDAP over SSL. */
package org.galdevo.auth;

import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

public class AuthSSLContext {
    private static volatile SSLContext s_context;

    public static SSLContext get() {
        if (s_context == null) {
            refresh();
        }
        return s_context;
    }

    /** Reloads the context from the JVM's key and trust stores; true if a context is now present. */
    public static boolean refresh() {
        try {
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, null, null);
            s_context = ctx;
            return true;
        } catch (NoSuchAlgorithmException | java.security.KeyManagementException e) {
            AuthSystem.authLogger.warn("Unable to refresh the LDAP TLS context", e);
            return false;
        }
    }
}
