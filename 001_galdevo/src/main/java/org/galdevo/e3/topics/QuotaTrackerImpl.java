/*
 * Keeps per-user rate limits on response bytes, request bytes and request processing time, and
 * turns each request's use of them into a throttle delay in milliseconds. The constructor calls
 * update, which sets the configuration and creates, retunes or drops each of the three limiters.
 * getThrottleTimeMs charges a request against every enabled limiter, takes the longest wait and
 * caps it at the configured maximum. addProcessingTime charges only the processing-time limiter.
 * The fields are volatile, so update on one thread can swap limiters while request threads read
 * them.
 */
package org.galdevo.e3.topics;

import com.google_voltpatches.common.util.concurrent.RateLimiter;

final class QuotaTrackerImpl implements QuotaTracker {
    private final String m_userName;
    private volatile QuotaConfiguration m_config;
    private volatile RateLimiter m_requestBandwidthLimiter;
    private volatile RateLimiter m_responseBandwidthLimiter;
    private volatile RateLimiter m_requestProcessCpuLimiter;

    QuotaTrackerImpl(String userName, QuotaConfiguration config) {
        m_userName = userName;
        update(config);
    }

    String getUserName() {
        return m_userName;
    }

    @Override
    public int getThrottleTimeMs(ChannelRequestContext<?> context) {
        long throttleTimeMicros = 0;
        // Each limiter field is copied into this local once and then used. If update concurrently
        // sets the field to null, the null check and the call still see the same instance.
        RateLimiter limiter;

        if ((limiter = m_responseBandwidthLimiter) != null) {
            int responseSize = context.responseSize();
            // A response size of zero or less charges nothing against the response limiter.
            if (responseSize > 0) {
                if (context.isResponseModifiedByBandwidthThrottling()) {
                    if ((throttleTimeMicros = limiter.tryAcquireWaitTime(responseSize)) > 0) {
                        /*
                         * Can't roll back acquire already done for this response so this mutates the response
                         * such that this responsesize will cause this response to wait the current wait time
                         */
                        context.throttledForBandwidth();
                    }
                } else {
                    // Without that mutation path, the response bytes are reserved outright and the
                    // resulting wait is kept as the candidate delay.
                    throttleTimeMicros = limiter.reserve(responseSize);
                }
            }
        }

        if ((limiter = m_requestBandwidthLimiter) != null) {
            // The limits are not added together: the longest single wait decides the delay.
            throttleTimeMicros = Math.max(throttleTimeMicros, limiter.reserve(context.requestSize()));
        }

        throttleTimeMicros = Math.max(throttleTimeMicros, updateProcessing(context));
        // The wait is treated as microseconds and rounded up to whole milliseconds. For example,
        // 2,500 becomes ceil(2.5) = 3 ms, unless maxThrottleTimeMs is lower.
        return (int) Math.min(Math.ceil(throttleTimeMicros / 1000.0), m_config.maxThrottleTimeMs);
    }

    @Override
    public void addProcessingTime(ChannelRequestContext<?> context) {
        updateProcessing(context);
    }

    private long updateProcessing(ChannelRequestContext<?> context) {
        RateLimiter limiter;
        if ((limiter = m_requestProcessCpuLimiter) != null) {
            long processTime = context.getProcessingTimeMicros();
            // The processing time is clamped to fit the int permit count. For example,
            // 3,000,000,000 µs is charged as 2,147,483,647.
            return limiter.reserve((int) Math.min(processTime, Integer.MAX_VALUE));
        }
        return 0;
    }

    void update(QuotaConfiguration config) {
        // The config is stored before the limiters. Because the constructor runs this, m_config is
        // non-null before getThrottleTimeMs reads maxThrottleTimeMs.
        m_config = config;
        m_responseBandwidthLimiter = updateLimiter(m_responseBandwidthLimiter,
                config.replyBandwidthQuota);
        m_requestBandwidthLimiter = updateLimiter(m_requestBandwidthLimiter,
                config.requestBandwidthQuota);
        m_requestProcessCpuLimiter = updateLimiter(m_requestProcessCpuLimiter,
                config.threadUsageMicrosQuota);

        if (TopicsGateway.LOG.isDebugEnabled()) {
            TopicsGateway.LOG.debug("Updated " + this);
        }
    }

    /**
     * A positive limit reuses an existing limiter through setRate instead of replacing it, and
     * creates one only when none exists. Zero or a negative limit returns null, which turns that
     * check off.
     */
    private RateLimiter updateLimiter(RateLimiter limiter, double limit) {
        if (limit > 0) {
            if (limiter == null) {
                limiter = RateLimiter.create(limit);
            } else {
                limiter.setRate(limit);
            }
        } else {
            limiter = null;
        }
        return limiter;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(getClass().getSimpleName())
                .append(": m_userName ").append(m_userName)
                .append(", m_config (").append(m_config.toString()).append(")")
                .append(", m_responseBandwithLimiter ").append(m_responseBandwidthLimiter == null ? -1 : m_responseBandwidthLimiter.getRate())
                .append(": m_requestBandwithLimiter ").append(m_requestBandwidthLimiter == null ? -1 : m_requestBandwidthLimiter.getRate())
                .append(": m_requestProcessCpuLimiter ").append(m_requestProcessCpuLimiter == null ? -1 : m_requestProcessCpuLimiter.getRate())
                ;
        return sb.toString();
    }
}
