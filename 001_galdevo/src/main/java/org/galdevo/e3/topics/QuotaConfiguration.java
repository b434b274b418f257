/*
 * Turns topic settings into quota limits and compares two such sets, so a configuration update
 * yields a new instance only when some limit changed.
 */
package org.galdevo.e3.topics;

/**
 * Data class for quota configuration as defined by current @{@link TopicsConfiguration}.
 * Instances are either configuration defaults or defined with TopicsConfiguration constructor.
 * Provided functions support configuration update.
 * <p>
 * Quotas are enabled when at least one of the bandwidth or thread usage quotas is positive.
 */
final class QuotaConfiguration {
    /**
     * True when any of the three quotas is positive; the maximum throttle time alone does not
     * enable quotas.
     */
    final boolean enabled;
    final int maxThrottleTimeMs;
    final long requestBandwidthQuota;
    final long replyBandwidthQuota;
    final long threadUsageMicrosQuota;

    QuotaConfiguration(TopicsConfiguration config) {
        // With no configuration, quotas are disabled: the three limits are -1 and the maximum
        // throttle time is 0.
        if (config == null) {
            this.maxThrottleTimeMs = 0;
            this.requestBandwidthQuota = -1;
            this.replyBandwidthQuota = -1;
            this.threadUsageMicrosQuota = -1;
            this.enabled = false;
        } else {
            maxThrottleTimeMs = config.getConfigValue(TopicsConfiguration.Entry.QUOTA_MAX_THROTTLE_MS).intValue();
            requestBandwidthQuota = config.getConfigValue(TopicsConfiguration.Entry.QUOTA_REQUEST_BPS).longValue();
            replyBandwidthQuota = config.getConfigValue(TopicsConfiguration.Entry.QUOTA_RESPONSE_BPS).longValue();
            int quotaRequestProcessPct = config.getConfigValue(TopicsConfiguration.Entry.QUOTA_REQUEST_PROCESS_PCT).intValue();
            // Dividing the percentage by 0.0001 scales it by about 10,000, so 50 gives roughly
            // 500,000 micros; zero or a negative percentage gives -1.
            threadUsageMicrosQuota = quotaRequestProcessPct > 0 ? (long) (quotaRequestProcessPct / 0.0001) : -1;
            enabled = this.requestBandwidthQuota > 0 || this.replyBandwidthQuota > 0 || threadUsageMicrosQuota > 0;
        }
    }

    /**
     * Returns null when nothing changed, which QuotaManager reads as no update needed.
     */
    QuotaConfiguration newIfChanged(TopicsConfiguration config) {
        final QuotaConfiguration update = new QuotaConfiguration(config);
        return isSame(update) ? null : update;
    }

    /**
     * Equal only when all five fields match.
     */
    boolean isSame(QuotaConfiguration other) {
        return
            this.enabled == other.enabled &&
            this.maxThrottleTimeMs == other.maxThrottleTimeMs &&
            this.requestBandwidthQuota == other.requestBandwidthQuota &&
            this.replyBandwidthQuota == other.replyBandwidthQuota &&
            this.threadUsageMicrosQuota == other.threadUsageMicrosQuota;
    }

    @Override
    public String toString() {
        return new StringBuilder(getClass().getSimpleName())
            .append(": enabled ").append(enabled)
            .append(", maxThrottleTimeMs ").append(maxThrottleTimeMs)
            .append(", requestBandwidthQuota ").append(requestBandwidthQuota)
            .append(", replyBandwidthQuota ").append(replyBandwidthQuota)
            .append(", threadUsageMicrosQuota ").append(threadUsageMicrosQuota)
            .toString();
    }
}
