/*
 * Checks a user name and password hash against the users held by the AuthSystem, and on success
 * records the name in m_authenticatedUser. authenticateImpl wraps doAuthentication so that any
 * thrown exception is stored in m_authException, logged, and reported as a failed login instead of
 * propagating.
 */
package org.galdevo.auth;

import org.galdevo.client.ClientAuthScheme;

/**
 * {@link AuthenticationRequest} for authenticating internally.
 *
 */
public class HashAuthenticationRequest extends AuthenticationRequest {
    private final AuthSystem m_authSystem;
    private final String m_user;
    private final byte[] m_password;

    public HashAuthenticationRequest(AuthSystem authSystem, String user, byte[] hash) {
        m_authSystem = authSystem;
        m_user = user;
        m_password = hash;
    }

    @Override
    protected boolean authenticateImpl(ClientAuthScheme scheme, String fromAddress) {
        try {
            return doAuthentication(scheme, fromAddress);
        } catch (Exception ex) {
            m_authException = ex;
            AuthSystem.logAuthException(ex, m_user, fromAddress);
            return false;
        }
    }

    private boolean doAuthentication(ClientAuthScheme scheme, String fromAddress) throws Exception {
        // When security is off, every name is accepted without a lookup, so even an unknown user
        // gets through.
        if (!m_authSystem.isSecurityEnabled()) {
            // only thing sensible when security is off
            m_authenticatedUser = m_user;
            return true;
        }

        final AuthUser user = m_authSystem.getUser(m_user);
        if (user == null) {
            AuthSystem.logAuthFails(AuthFailedBecause.BADUSER, m_user, fromAddress);
            return false;
        }

        final AuthProvider ap = m_authSystem.getAuthProvider();
        // Local hash checking also runs when the provider is LDAP, so a stored user passes this
        // request under either provider.
        if (ap != AuthProvider.HASH && ap != AuthProvider.LDAP) {
            AuthSystem.logAuthFails(AuthFailedBecause.PROVIDER, m_user, fromAddress);
            return false;
        }

        // Expiry is checked before the password, so an expired account fails with EXPIRED even
        // when its hash is also wrong.
        if (user.isPasswordExpired()) {
            AuthSystem.logAuthFails(AuthFailedBecause.EXPIRED, m_user, fromAddress);
            return false;
        }
        boolean matched = m_authSystem.doesPasswordMatch(user, scheme, m_password);
        if (!matched) {
            AuthSystem.logAuthFails(AuthFailedBecause.BADPASS, m_user, fromAddress);
            return false;
        }

        m_authenticatedUser = m_user;
        AuthSystem.logAuthSuccess(m_authenticatedUser, fromAddress);
        return true;
    }

}
