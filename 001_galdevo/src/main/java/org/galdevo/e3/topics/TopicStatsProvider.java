package org.galdevo.e3.topics;

import java.util.function.BiConsumer;

import org.apache.kafka.common.protocol.Errors;

/**
 * Supplies the statistics digest of the topics, or an error.
 */
public interface TopicStatsProvider {

    void getStatsDigest(BiConsumer<TopicStatsDigest, Errors> consumer);
}
