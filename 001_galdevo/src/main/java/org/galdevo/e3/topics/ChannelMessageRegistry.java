/*
 * Turns raw Kafka requests arriving on a Netty channel into request contexts. readRequest parses
 * the request header and finds the handler registered for its API key. That handler then checks
 * the version and authentication, deserializes the body and builds a ChannelRequestContext.
 * Handlers registered through the overridden register are wrapped in ChannelMessageHandler, which
 * the cast in readRequest relies on. The registry answers API_VERSIONS itself by listing every
 * registered handler's version range. A null result marks a request that could not be turned into
 * a context.
 */
package org.galdevo.e3.topics;

import io.netty.channel.Channel;

import java.util.function.Consumer;
import java.util.function.Supplier;

import org.apache.kafka.common.message.ApiVersionsRequestData;
import org.apache.kafka.common.message.ApiVersionsResponseData;
import org.apache.kafka.common.message.RequestHeaderData;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.protocol.ApiMessage;
import org.apache.kafka.common.protocol.Errors;
import org.galdevo.e3.topics.message.ApiVersionsResponse;
import org.galdevo.e3.topics.security.TopicsAuthenticator;
import org.galdevo.e3.topics.security.TopicsSaslUtil;

class ChannelMessageRegistry extends MessageRegistry {
    ChannelMessageRegistry() {
        // API_VERSIONS is always registered here. Its error factory ignores the request argument,
        // so it can answer even when no body was parsed.
        register(ApiVersions.of(ApiKeys.API_VERSIONS), ApiVersionsRequestData::new, this::handleApiVersionsRequest, (e, m) -> new ApiVersionsResponse(e));
     }

    @Override
    public synchronized <T extends ApiMessage> void register(ApiVersions apiVersions, Supplier<T> requestFactory, Consumer<RequestContext<T>> requestHandler, ErrorResponseFactory<T, ?> errorFactory) {
        register(new ChannelMessageHandler<>(apiVersions, requestFactory, requestHandler, errorFactory));
    }

    ChannelRequestContext<?> readRequest(Channel channel, ByteBufAccessor buf, QuotaManager quotaManager)
        throws Exception {
        RequestHeaderData header;
        try {
            // Parses request header version 1, which carries the api key, api version, correlation
            // id and client id; a malformed header yields null.
            header = new RequestHeaderData(buf, (short) 1);
        }
        catch (RuntimeException e) {
            if (TopicsGateway.LOG.isDebugEnabled()) {
                TopicsGateway.LOG.debug("Could not deserialize request header", e);
            }
            return null;
        }

        MessageHandler<?> handler;
        try {
            // The lookup by key id is array-indexed, so an id outside the table throws
            // ArrayIndexOutOfBoundsException instead of returning null. Both cases end in null.
            handler = handler(header.requestApiKey());
        }
        catch (ArrayIndexOutOfBoundsException e) {
            if (TopicsGateway.LOG.isDebugEnabled()) {
                TopicsGateway.LOG.debug("Received bad api key of " + header.apiKey() + " from " + channel.remoteAddress(), e);
            }
            return null;
        }
        if (handler == null) {
            if (TopicsGateway.LOG.isDebugEnabled()) {
                TopicsGateway.LOG.debug("Handler not registered for api key " + header.apiKey() + ". Received message from " + channel.remoteAddress());
            }
            return null;
        }
        return ((ChannelMessageHandler<?>) handler).createContext(header, buf, channel, quotaManager);
    }

    private void handleApiVersionsRequest(RequestContext<ApiVersionsRequestData> context) {
        ApiVersionsResponse response = new ApiVersionsResponse();
        ApiVersionsResponseData.ApiVersionCollection collection = response.apiKeys();
        // handlers() can contain null slots for keys with no handler, and these are skipped. Each
        // registered key is reported with its oldest and latest version.
        for (MessageHandler<?> handler : handlers()) {
            if (handler != null) {
                ApiKeys apiKey = handler.apiKey();
                collection.add(new ApiVersionsResponseData.ApiVersion()
                    .setApiKey(apiKey.id)
                    .setMinVersion(handler.oldestVersion())
                    .setMaxVersion(handler.latestVersion()));
            }
        }
        context.respond(response);
    }

    private static final class ChannelMessageHandler<T extends ApiMessage> extends MessageHandler<T> {
        ChannelMessageHandler(ApiVersions apiVersions, Supplier<T> requestFactory, Consumer<RequestContext<T>> requestHandler, ErrorResponseFactory<T, ?> errorFactory) {
            super(apiVersions, requestFactory, requestHandler, errorFactory);
        }

        ChannelRequestContext<T> createContext(RequestHeaderData header, ByteBufAccessor readable, Channel channel, QuotaManager quotaManager) {
            short reqVersion = header.requestApiVersion();
            // API_VERSIONS must always get an answer the client can parse. Any version other than
            // 0 gets a version 0 UNSUPPORTED_VERSION response, built without reading the body, and
            // the connection is not aborted.
            if (apiKey() == ApiKeys.API_VERSIONS) {
                if (reqVersion != 0) {
                    if (TopicsGateway.LOG.isTraceEnabled()) {
                        TopicsGateway.LOG.traceFmt("Received unsupported version %d of %s from %s. Downgrading message response to version 0", reqVersion, apiKey(), channel.remoteAddress());
                    }
                    header.setRequestApiVersion((short) 0);
                    return new ChannelRequestContext<>(header, channel, Errors.UNSUPPORTED_VERSION, errorFactory(), false, quotaManager);
                }
            }
            else if (!apiKey().isVersionSupported(reqVersion)) {
                // Other keys are checked against the version range that Kafka's own ApiKeys
                // declares for the key, not against the ApiVersions table; failure gives null.
                TopicsGateway.LOG.rateLimitedWarn(1, "Unsupported version %d of message %s from %s, disconnecting.",
                    reqVersion, apiKey(), channel.remoteAddress());
                return null;
            }

            Errors authErr = isAuthenticated(channel);
            if (Errors.NONE != authErr) {
                TopicsGateway.LOG.rateLimitedWarn(1, "Message %s from %s failed authentication, return %s and disconnect.",
                    apiKey(), channel.remoteAddress(), authErr);
                // An authentication failure still produces a context that answers with the error.
                // Abort is set, so the channel is closed once that response is written.
                return new ChannelRequestContext<>(header, channel, authErr, errorFactory(), true, quotaManager);
            }

            // Measured before parsing, so it is the size of the body after the header, later
            // reported through requestSize().
            int requestSize = readable.readableBytes();
            T request = requestFactory().get();
            try {
                request.read(readable, reqVersion);
            }
            catch (RuntimeException e) {
                TopicsGateway.LOG.rateLimitedWarn(1, "Failed to deserialize version %d of message %s from %s, disconnecting: %s",
                    reqVersion, apiKey(), channel.remoteAddress(), e.getMessage());
                return null;
            }
            // The body must be consumed exactly. Leftover bytes mean the version or framing
            // disagrees with the sender, and the request is dropped.
            if (readable.isReadable()) {
                TopicsGateway.LOG.rateLimitedWarn(1, "%d bytes remaining after deserializing version %d of message %s from %s, disconnecting.",
                    readable.readableBytes(), reqVersion, apiKey(), channel.remoteAddress());
                return null;
            }

            if (TopicsGateway.LOG.isTraceEnabled()) {
                TopicsGateway.LOG.traceFmt("Received request from %s: %s %s", channel.remoteAddress(), header, request);
            }
            return new ChannelRequestContext<>(header, requestSize, request, channel, requestHandler(), errorFactory(), quotaManager);
        }

        private Errors isAuthenticated(Channel channel) {
            // These three keys are exempt because a client uses them to learn versions and to
            // authenticate before SASL has completed.
            if ((apiKey() == ApiKeys.API_VERSIONS) || (apiKey() == ApiKeys.SASL_HANDSHAKE) || (apiKey() == ApiKeys.SASL_AUTHENTICATE)) {
                return Errors.NONE;
            }
            TopicsAuthenticator saslAuthenticator = channel.attr(TopicsSaslUtil.CHANNEL_AUTHENTICATOR).get();
            assert (saslAuthenticator != null);
            // An unfinished handshake gives ILLEGAL_SASL_STATE; a completed but expired session
            // gives CLUSTER_AUTHORIZATION_FAILED.
            if (!saslAuthenticator.isComplete()) {
                return Errors.ILLEGAL_SASL_STATE;
            }
            else if (saslAuthenticator.isExpired()) {
                return Errors.CLUSTER_AUTHORIZATION_FAILED;
            }
            return Errors.NONE;
        }
    }
}
