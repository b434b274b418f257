package org.galdevo.e3.topics;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.util.Attribute;
import io.netty.util.AttributeKey;
import io.netty.util.concurrent.Future;

import java.util.function.Consumer;

import org.apache.commons.lang3.time.StopWatch;
import org.apache.kafka.common.message.RequestHeaderData;
import org.apache.kafka.common.message.ResponseHeaderData;
import org.apache.kafka.common.protocol.ApiMessage;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.protocol.ObjectSerializationCache;
import org.apache.kafka.common.protocol.Writable;
import org.galdevo.auth.AuthUser;
import org.galdevo.e3.topics.message.TopicsResponse;
import org.galdevo.e3.topics.security.TopicsAuthenticator;
import org.galdevo.e3.topics.security.TopicsSaslUtil;

/**
 * Carries one parsed request through handling and back out as a response on its Netty channel.
 * respond may be called at most once, which its assertion checks. It stops the processing timer,
 * stamps a throttle time from the channel's quota tracker and writes the context itself to the
 * channel. writeResponse then serializes the header and body. It relies on responseSize having
 * filled the size and serialization cache, which throttledForBandwidth clears when it swaps in a
 * substitute response. Error contexts built without a body answer with the error as soon as they
 * are invoked.
 */
class ChannelRequestContext<T extends ApiMessage> implements RequestContext<T> {
    /**
     * Per-channel attribute that holds the quota tracker once authentication has completed.
     */
    static final AttributeKey<QuotaTracker> QUOTA_TRACKER = AttributeKey.valueOf("topics.quota.tracker");
    private final RequestHeaderData m_requestHeader;
    private final int m_requestSize;
    private final T m_request;
    private final Channel m_channel;
    private final Consumer<RequestContext<T>> m_handler;
    private final ErrorResponseFactory<T, ?> m_errorResponseFactory;
    private final QuotaManager m_quotaManager;
    private final StopWatch m_processTimer = StopWatch.createStarted();

    private TopicsResponse m_response;
    // Cached user, so the authenticator is not consulted on every call.
    private volatile AuthUser m_authUser = null;

    private final ResponseHeaderData m_responseHeader;
    /**
     * -1 means not yet computed; responseSize fills it together with m_responseCache.
     */
    private int m_responseSizeCache = -1;
    private ObjectSerializationCache m_responseCache = null;

    ChannelRequestContext(RequestHeaderData requestHeader,
                   Channel channel,
                   Errors error,
                   ErrorResponseFactory<T, ?> errorResponseFactory,
                   boolean abort,
                   QuotaManager quotaManager) {
        // Used when no body was read: the request size is 0, there is no request, and the handler
        // only responds with the given error and abort flag.
        this(requestHeader, 0, null, channel, c -> c.respond(error, abort), errorResponseFactory, quotaManager);
    }

    ChannelRequestContext(RequestHeaderData requestHeader,
                   int requestSize,
                   T request,
                   Channel channel,
                   Consumer<RequestContext<T>> handler,
                   ErrorResponseFactory<T, ?> errorResponseFactory,
                   QuotaManager quotaManager) {
        m_requestHeader = requestHeader;
        m_requestSize = requestSize;
        m_request = request;
        m_channel = channel;
        m_handler = handler;
        m_errorResponseFactory = errorResponseFactory;
        m_quotaManager = quotaManager;

        // Echoes the request's correlation id so the client can match the response to its request.
        m_responseHeader = new ResponseHeaderData()
            .setCorrelationId(m_requestHeader.correlationId());

    }

    @Override
    public RequestHeaderData getRequestHeader() {
        return m_requestHeader;
    }

    @Override
    public T getRequest() {
        return m_request;
    }

    @Override
    public Future<?> respond(TopicsResponse response) {
        return respond(response, false);
    }

    private synchronized Future<?> respond(TopicsResponse response, boolean abort) {
        // A second respond on the same context trips this assertion when assertions are enabled.
        assert(m_response == null) : "Response already sent for request " + m_request;
        
        if (!m_processTimer.isStopped()) {
            m_processTimer.stop();
        }
        m_response = response;

        // The throttle time is set before writing, so it is part of the serialized response and of
        // its computed size.
        int  throttleTimeMs = getQuotaTracker().getThrottleTimeMs(this);
        m_response.setThrottleTimeMs(throttleTimeMs);

        ChannelFuture fut = m_channel.writeAndFlush(this);
        // With abort, the channel is closed after the write finishes, whatever its outcome.
        // Otherwise only a failed write is reported.
        if (abort) {
            return fut.addListener(l -> abort());
        }
        else {
            return fut.addListener(this::responseErrorListener);
        }
    }

    @Override
    public Future<?> respond(Errors error, boolean abort) {
        // A context without a request calls the one-argument factory. If there is no factory, or
        // it returns null, the channel is simply closed.
        TopicsResponse response = m_errorResponseFactory == null ? null :
            m_request == null ? m_errorResponseFactory.apply(error) :  m_errorResponseFactory.apply(m_request, error);
        if (response == null) {
            return abort();
        }
        return respond(response, abort);
    }

    private void responseErrorListener(Future<?> future) {
        if (!future.isSuccess()) {
            TopicsGateway.handleMessageException(m_channel, future.cause());
        }
    }

    @Override
    public Future<?> abort() {
        return m_channel.close();
    }

    void invoke() {
        m_handler.accept(this);
    }

    int requestSize() {
        return m_requestSize;
    }

    synchronized int responseSize() {
        // With no response yet the size is 0. Otherwise it is computed once, as the header at
        // version 0 plus the body at the request's version. The same cache is then reused by
        // writeResponse, so the computed size and the written bytes come from one serialization
        // pass.
        if (m_response == null) {
            return 0;
        }
        else if (m_responseSizeCache < 0) {
            assert(m_responseCache == null);

            m_responseCache = new ObjectSerializationCache();
            m_responseSizeCache = m_responseHeader.size(m_responseCache, (short) 0)
                + m_response.size(m_responseCache, m_requestHeader.requestApiVersion());
        }
        return m_responseSizeCache;
    }

    boolean isResponseModifiedByBandwidthThrottling () {
        return m_response.hasBandwidthThrottledResponse();
    }

    void throttledForBandwidth() {
        // The substitute response has a different size, so the cached size and serialization cache
        // are dropped and recomputed on the next responseSize call.
        m_response = m_response.getBandwidthThrottledResponse();
        synchronized (this) {
            m_responseSizeCache = -1;
            m_responseCache = null;
        }
    }

    TopicsResponse getResponse() {
        return m_response;
    }

    @Override
    public TopicsAuthenticator getAuthenticator() {
        return m_channel.attr(TopicsSaslUtil.CHANNEL_AUTHENTICATOR).get();
    }

    @Override
    public AuthUser getAuthenticatedUser() {
        // Caches the first non-null user. A channel without an authenticator returns null and is
        // checked again on each call.
        if (m_authUser == null) {
            TopicsAuthenticator kauth = getAuthenticator();
            if (kauth != null) {
                m_authUser = kauth.getAuthenticatedUser();
            }
        }
        return m_authUser;
    }

    void writeResponse(ByteBuf buf) {
        int responseSize = -1;
        ObjectSerializationCache cache = null;
        // Takes the size and the cache together, under the same lock that fills and clears them.
        synchronized (this) {
            responseSize = m_responseSizeCache;
            cache = m_responseCache;
        }
        assert(responseSize > 0 && cache != null);

        if (TopicsGateway.LOG.isTraceEnabled()) {
            TopicsGateway.LOG.trace("Responding to " + m_channel.remoteAddress()
                + " clientId='" + m_requestHeader.clientId() + "' with: "
                + m_responseHeader + ' ' + m_response);
        }

        Writable writable  = new ByteBufAccessor(buf);
        // Response header version 0 carries only the correlation id.
        m_responseHeader.write(writable, cache, (short)0);
        m_response.write(writable, cache, m_requestHeader.requestApiVersion());
    }

    @Override
    public void registerOnCloseCallback(Runnable callback) {
        m_channel.closeFuture().addListener(f -> callback.run());
    }

    @Override
    public String getRequesterInfo() {
        return m_channel.remoteAddress().toString();
    }

    long getProcessingTimeMicros() {
        // StopWatch reports nanoseconds, so dividing by 1000 gives microseconds; 2,500,000 ns
        // becomes 2500 µs.
        return m_processTimer.getNanoTime()/1000;
    }

    // Called when the request is delayed.
    @Override
    public void processingPaused() {
        // The time run so far is handed to the quota tracker and the watch is reset, so after a
        // resume only new time is measured.
        if (m_processTimer.isStarted()) {
            m_processTimer.stop();
            getQuotaTracker().addProcessingTime(this);
            m_processTimer.reset();
        }
    }

    @Override
    public void processingResumed() {
        if (m_processTimer.isStopped()) {
            m_processTimer.start();
        }
    }

    int getThrottleTimeMs() {
        return m_response.throttleTimeMs();
    }

    private QuotaTracker getQuotaTracker() {
        Attribute<QuotaTracker> attribute = m_channel.attr(QUOTA_TRACKER);
        QuotaTracker qt = attribute.get();
        if (qt == null) {
            TopicsAuthenticator authenticator = getAuthenticator();
            qt = m_quotaManager.getOrCreateTracker(authenticator);
            // Don't keep an incomplete tracker
            if (authenticator.isComplete()) {
                attribute.set(qt);
            }
        }
        return qt;
    }
}
