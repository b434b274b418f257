/*
 * Adds SASL handshake and SASL authenticate handling to the Kafka request registry. Each handler
 * passes the request to the authenticator that the request context returns, and then aborts the
 * request when that authenticator has reached the FAILED state. The component has no startup or
 * shutdown work, so its start future is already complete and shutdown does nothing.
 */
package org.galdevo.e3.topics;

import java.util.concurrent.CompletableFuture;

import org.apache.kafka.common.message.SaslAuthenticateRequestData;
import org.apache.kafka.common.message.SaslHandshakeRequestData;
import org.apache.kafka.common.protocol.ApiKeys;
import org.galdevo.e3.topics.message.SaslAuthenticateResponse;
import org.galdevo.e3.topics.message.SaslHandshakeResponse;
import org.galdevo.e3.topics.security.TopicsAuthenticator;

public class TopicsSaslComponent implements Component {

    @Override
    public void registerMessageHandlers(MessageRegistry registry) {
        // Registers the supported versions of each API, a factory for its request data, the
        // handler, and a builder that creates an error response from the error alone, ignoring the
        // request message.
        registry.register(
                ApiVersions.of(ApiKeys.SASL_HANDSHAKE), SaslHandshakeRequestData::new,
                this::handleSaslHandshakeRequest, (e, m) -> new SaslHandshakeResponse(e));
        registry.register(
                ApiVersions.of(ApiKeys.SASL_AUTHENTICATE), SaslAuthenticateRequestData::new,
                this::handleSaslAuthenticateRequest, (e, m) -> new SaslAuthenticateResponse(e));
    }

    /**
     * Nothing to prepare, so the gateway's start counter is decremented as soon as this returns.
     */
    @Override
    public CompletableFuture<?> start(TopicsConfiguration configuration) {
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public void shutdown() {
    }

    private void handleSaslHandshakeRequest(RequestContext<SaslHandshakeRequestData> context) {
        TopicsAuthenticator saslAuthenticator = context.getAuthenticator();
        // The authenticator is expected to be present for every request on a connection.
        assert saslAuthenticator != null;
        saslAuthenticator.handleSaslHandshakeRequest(context);
        // The state is checked after the authenticator has processed the request, so a failure
        // detected during this handshake aborts this same request.
        if (saslAuthenticator.state() == TopicsAuthenticator.SaslState.FAILED) {
            context.abort();
        }
    }

    private void handleSaslAuthenticateRequest(RequestContext<SaslAuthenticateRequestData> context) {
        TopicsAuthenticator saslAuthenticator = context.getAuthenticator();
        assert saslAuthenticator != null;
        saslAuthenticator.handleSaslAuthenticationRequest(context);
        // Same failure check as the handshake, applied after the authentication exchange step.
        if (saslAuthenticator.state() == TopicsAuthenticator.SaslState.FAILED) {
            context.abort();
        }
    }

}
