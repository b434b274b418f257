/*
 * Contract for a per-connection authenticator that answers SASL handshake and authenticate
 * requests and then reports the authenticated user and whether the session has expired.
 */
package org.galdevo.e3.topics.security;

import java.io.IOException;

import org.apache.kafka.common.message.SaslAuthenticateRequestData;
import org.apache.kafka.common.message.SaslHandshakeRequestData;
import org.galdevo.auth.AuthUser;
import org.galdevo.e3.topics.RequestContext;

public interface TopicsAuthenticator
{

    public boolean isComplete();
    public SaslState state();
    public void close() throws IOException;
    public void handleSaslHandshakeRequest(RequestContext<SaslHandshakeRequestData> requestContext);
    public void handleSaslAuthenticationRequest(RequestContext<SaslAuthenticateRequestData> requestContext);
    public boolean isExpired();
    public String getUserName();
    public AuthUser getAuthenticatedUser();

    /**
     * Progress of the exchange: handshake, then authenticate, then complete, or failed.
     */
    enum SaslState {
        HANDSHAKE, AUTHENTICATE, COMPLETE, FAILED;
    }
}
