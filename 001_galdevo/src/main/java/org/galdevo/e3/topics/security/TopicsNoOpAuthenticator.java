/*
 * Authenticator for connections that need no login. It is always complete, reports a fixed
 * disabled user, and answers any SASL handshake or authenticate request with an error response.
 */
package org.galdevo.e3.topics.security;

import java.io.IOException;

import org.apache.kafka.common.message.SaslAuthenticateRequestData;
import org.apache.kafka.common.message.SaslHandshakeRequestData;
import org.apache.kafka.common.protocol.Errors;
import org.galdevo.GaldeVo;
import org.galdevo.auth.AuthDisabledUser;
import org.galdevo.auth.AuthUser;
import org.galdevo.e3.topics.RequestContext;
import org.galdevo.e3.topics.message.SaslAuthenticateResponse;
import org.galdevo.e3.topics.message.SaslHandshakeResponse;

public class TopicsNoOpAuthenticator
    implements TopicsAuthenticator
{

    private static final AuthUser s_disabledUser = new AuthDisabledUser();

    @Override
    public boolean isComplete() {
        return true;
    }

    @Override
    public SaslState state() {
        return SaslState.COMPLETE;
    }

    @Override
    public void close() throws IOException {
    }

    @Override
    public void handleSaslHandshakeRequest(RequestContext<SaslHandshakeRequestData> requestContext) {
        // No mechanisms are offered, so every handshake is answered with an unsupported-mechanism
        // error.
        SaslHandshakeResponse response = new SaslHandshakeResponse();
        response.setErrorCode(Errors.UNSUPPORTED_SASL_MECHANISM.code());
        requestContext.respond(response);
    }

    @Override
    public void handleSaslAuthenticationRequest(RequestContext<SaslAuthenticateRequestData> requestContext) {
        // Authentication can never start here, so the request is answered as arriving in an
        // illegal SASL state.
        SaslAuthenticateResponse response = new SaslAuthenticateResponse();
        response.setErrorCode(Errors.ILLEGAL_SASL_STATE.code());
        requestContext.respond(response);
    }

    @Override
    public boolean isExpired() {
        // Reads the current catalog on each call, so a connection accepted through this
        // authenticator counts as expired as soon as the deployment has security enabled.
        return GaldeVo.instance().getCatalogContext().getDeployment().getSecurity().isEnabled();
    }

    @Override
    public String getUserName() {
        return s_disabledUser.getName();
    }

    @Override
    public AuthUser getAuthenticatedUser() {
        return s_disabledUser;
    }

}
