/*
 * Runs a single-mechanism SASL exchange for one connection as a small state machine. A handshake
 * that arrives in HANDSHAKE and names the configured mechanism creates the SASL server and moves
 * to AUTHENTICATE. Authenticate requests then feed client tokens to that server until it reports
 * completion, which records the authorization id and moves to COMPLETE. A request in the wrong
 * state, a mechanism mismatch or a SASL error moves to FAILED, and no path leaves FAILED.
 */
package org.galdevo.e3.topics.security;

import java.io.IOException;
import java.util.Collections;

import javax.security.sasl.SaslException;
import javax.security.sasl.SaslServer;

import org.apache.kafka.common.message.SaslAuthenticateRequestData;
import org.apache.kafka.common.message.SaslHandshakeRequestData;
import org.apache.kafka.common.protocol.Errors;
import org.galdevo.GaldeVo;
import org.galdevo.auth.AuthUser;
import org.galdevo.e3.topics.RequestContext;
import org.galdevo.e3.topics.TopicsGateway;
import org.galdevo.e3.topics.message.SaslAuthenticateResponse;
import org.galdevo.e3.topics.message.SaslHandshakeResponse;

public class TopicsSaslAuthenticator
    implements TopicsAuthenticator
{
    private final TopicsSaslUtil.SaslMechanism m_saslMechanism;

    /**
     * Starts at HANDSHAKE and is changed only by the two request handlers.
     */
    private SaslState m_saslState;

    /**
     * Created only by a successful handshake, so being in the AUTHENTICATE state implies it is
     * set.
     */
    private SaslServer m_saslServer;

    /**
     * Authorization id taken from the completed SASL server; null until COMPLETE.
     */
    private String m_username;

    public TopicsSaslAuthenticator(TopicsSaslUtil.SaslMechanism saslMechanism) {
        m_saslMechanism = saslMechanism;
        m_saslState = SaslState.HANDSHAKE;
    }

    @Override
    public boolean isComplete() {
        return m_saslState == SaslState.COMPLETE;
    }

    public boolean isFailed() {
        return m_saslState == SaslState.FAILED;
    }

    @Override
    public void close() throws IOException {
        if (m_saslServer != null) {
            m_saslServer.dispose();
        }
    }

    @Override
    public void handleSaslHandshakeRequest(RequestContext<SaslHandshakeRequestData> requestContext) {
        SaslHandshakeResponse response = new SaslHandshakeResponse();
        // Every handshake reply, error replies included, lists the one configured mechanism so the
        // client can see what is supported.
        response.setMechanisms(Collections.singletonList(m_saslMechanism.name()));
        // A second handshake, or one that arrives after a failure, is an illegal state and fails
        // the exchange for good.
        if (m_saslState != SaslState.HANDSHAKE) {
            if (TopicsGateway.LOG.isDebugEnabled()) {
                TopicsGateway.LOG.debug("Unexpected Sasl Handshake request during SASL " + m_saslState.name() + " state.");
            }
            m_saslState = SaslState.FAILED;
            response.setErrorCode(Errors.ILLEGAL_SASL_STATE.code());
            requestContext.respond(response);
            return;
        }

        String clientMechanism = requestContext.getRequest().mechanism();
        if (!clientMechanism.equals(m_saslMechanism.name())) {
            if (TopicsGateway.LOG.isDebugEnabled()) {
                TopicsGateway.LOG.debug("SASL mechanism " + clientMechanism + " requested by client is not supported");
            }
            m_saslState = SaslState.FAILED;
            response.setErrorCode(Errors.UNSUPPORTED_SASL_MECHANISM.code());
            requestContext.respond(response);
            return;
        }

        // The server is built only after the state and mechanism checks pass; an error while
        // creating it fails the exchange.
        try {
            m_saslServer = TopicsSaslUtil.createSaslServer(m_saslMechanism);
        } catch (SaslException e) {
            m_saslState = SaslState.FAILED;
            response.setErrorCode(Errors.SASL_AUTHENTICATION_FAILED.code())
                .setMechanisms(Collections.singletonList(m_saslMechanism.name()));
            requestContext.respond(response);
            return;
        }

        // Handshake accepted, authentication comes next
        m_saslState = SaslState.AUTHENTICATE;
        response.setErrorCode(Errors.NONE.code());
        requestContext.respond(response);
    }

    @Override
    public void handleSaslAuthenticationRequest(RequestContext<SaslAuthenticateRequestData> requestContext) {
        SaslAuthenticateResponse response = new SaslAuthenticateResponse();
        if (m_saslState != SaslState.AUTHENTICATE) {
            String errorMsg = "Unexpected Sasl Authentication request during SASL " + m_saslState.name() + " state.";
            if (TopicsGateway.LOG.isDebugEnabled()) {
                TopicsGateway.LOG.debug(errorMsg);
            }
            m_saslState = SaslState.FAILED;
            response.setErrorCode(Errors.ILLEGAL_SASL_STATE.code()).setErrorMessage(errorMsg);
            requestContext.respond(response);
            return;
        }
        byte[] authBytes = requestContext.getRequest().authBytes();
        try {
            byte[] responseToken = m_saslServer.evaluateResponse(authBytes);
            // A null token from the server is sent back as an empty byte array.
            byte[] responseBytes = responseToken == null ? new byte[0] : responseToken;
            // Multi-round mechanisms return here without completing, and the state stays
            // AUTHENTICATE for the next token.
            if (m_saslServer.isComplete()) {
                m_saslState = SaslState.COMPLETE;
                m_username = m_saslServer.getAuthorizationID();
                if (TopicsGateway.LOG.isDebugEnabled()) {
                    TopicsGateway.LOG.debug(requestContext.getRequesterInfo() + ": Completed authentication of " + m_username);
                }
            }
            // A session lifetime of zero tells the client that no session expiry is set.
            response.setErrorCode(Errors.NONE.code())
                .setAuthBytes(responseBytes)
                .setSessionLifetimeMs(0L);
            requestContext.respond(response);
        } catch (Exception e) {
            if (TopicsGateway.LOG.isDebugEnabled()) {
                TopicsGateway.LOG.debug("SASL authentication requested by client failed.", e);
            }
            m_saslState = SaslState.FAILED;
            response.setErrorCode(Errors.SASL_AUTHENTICATION_FAILED.code())
                .setErrorMessage(e.getMessage());
            requestContext.respond(response);
        }
    }

    @Override
    public boolean isExpired() {
        // An incomplete exchange always counts as expired; a completed one expires only when the
        // user can no longer be found in the current catalog's auth system.
        if (m_username == null || !isComplete()) {
            return true;
        }
        AuthUser user = getAuthenticatedUser();
        return user == null;
    }

    @Override
    public SaslState state() {
        return m_saslState;
    }

    @Override
    public String getUserName() {
        return m_username;
    }

    @Override
    public AuthUser getAuthenticatedUser() {
        // Looks the user up on each call, so catalog changes are seen at once.
        return GaldeVo.instance().getCatalogContext().authSystem.getUser(m_username);
    }

}
