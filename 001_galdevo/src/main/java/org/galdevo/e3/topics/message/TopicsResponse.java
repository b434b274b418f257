package org.galdevo.e3.topics.message;

import org.apache.kafka.common.protocol.ApiMessage;

/**
 * A response of the topics gateway: a Kafka response message with a throttle time. A response
 * that can shrink when the client is throttled for bandwidth says so and gives the smaller copy.
 */
public interface TopicsResponse extends ApiMessage {

    ApiMessage setThrottleTimeMs(int throttleTimeMs);

    int throttleTimeMs();

    default boolean hasBandwidthThrottledResponse() {
        return false;
    }

    default TopicsResponse getBandwidthThrottledResponse() {
        return this;
    }
}
