/* Stands in for the server core: one authentication attempt, run once. */
package org.galdevo.auth;

import org.galdevo.client.ClientAuthScheme;

public abstract class AuthenticationRequest {
    protected String m_authenticatedUser;
    protected Exception m_authException;
    private boolean m_done;

    /** Runs the attempt once; true if the user was authenticated. */
    public boolean authenticate(ClientAuthScheme scheme, String fromAddress) {
        if (m_done) {
            throw new IllegalStateException("Authentication request was already run");
        }
        m_done = true;
        return authenticateImpl(scheme, fromAddress);
    }

    protected abstract boolean authenticateImpl(ClientAuthScheme scheme, String fromAddress);

    public String getAuthenticatedUser() {
        return m_authenticatedUser;
    }

    public Exception getAuthenticationFailureException() {
        return m_authException;
    }
}
