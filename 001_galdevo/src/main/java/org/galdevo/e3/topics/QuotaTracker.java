package org.galdevo.e3.topics;

/**
 * Tracks the quota use of one connection.
 */
public interface QuotaTracker {

    /** The time the client must wait before its next request, given the response about to be sent. */
    int getThrottleTimeMs(ChannelRequestContext<?> context);

    /** Charges the processing time of the request so far. */
    void addProcessingTime(ChannelRequestContext<?> context);
}
