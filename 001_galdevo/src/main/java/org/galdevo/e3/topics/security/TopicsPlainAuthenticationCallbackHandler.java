/*
 * Checks SASL PLAIN credentials against the configured authentication system. The username comes
 * from a name callback, and the result of the check is set on the plain authenticate callback.
 */
package org.galdevo.e3.topics.security;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.apache.kafka.common.security.plain.PlainAuthenticateCallback;
import org.galdevo.GaldeVo;
import org.galdevo.auth.AuthProvider;
import org.galdevo.auth.AuthSystem;
import org.galdevo.auth.AuthUser;
import org.galdevo.auth.AuthenticationRequest;
import org.galdevo.client.ClientAuthScheme;
import org.galdevo.client.ConnectionUtil;

public class TopicsPlainAuthenticationCallbackHandler
    implements CallbackHandler
{

    @Override
    public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
        String username = null;
        // Callbacks are handled in array order, so the name callback must come before the
        // authenticate callback or the check runs with a null username; any other callback type is
        // rejected.
        for (Callback callback: callbacks) {
            if (callback instanceof NameCallback) {
                username = ((NameCallback) callback).getDefaultName();
            } else if (callback instanceof PlainAuthenticateCallback) {
                PlainAuthenticateCallback plainCallback = (PlainAuthenticateCallback) callback;
                boolean authenticated = authenticate(username, plainCallback.password());
                plainCallback.authenticated(authenticated);
            } else {
                throw new UnsupportedCallbackException(callback);
            }
        }
    }
    

    /**
     * Accepts any credentials while security is disabled. Otherwise only the HASH and LDAP
     * providers can succeed, and only for a user the auth system knows.
     */
    private boolean authenticate(String username, char[] password) {
        AuthSystem authSystem = GaldeVo.instance().getCatalogContext().authSystem;
        AuthProvider provider = authSystem.getAuthProvider();
        if (!authSystem.isSecurityEnabled()) {
            return true;
        }
        else if (provider != AuthProvider.HASH && provider != AuthProvider.LDAP) {
            return false;
        }
        //First get user from config.
        AuthUser user = authSystem.getUser(username);
        if (user == null) {
            return false;
        }
        
        // The plain password is hashed and then checked through the provider's authentication
        // request using the SHA-256 hash scheme.
        byte hashedPassword[] = ConnectionUtil.getHashedPassword(new String(password));
        AuthenticationRequest arq = authSystem.getAuthenticationRequest(provider, null, username, hashedPassword);
        return arq.authenticate(ClientAuthScheme.HASH_SHA256, "topics");
    }
}
