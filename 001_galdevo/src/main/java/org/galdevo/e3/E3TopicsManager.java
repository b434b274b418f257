/*
 * Defines the topic service's control surface. It covers turning polling on and off, applying
 * catalog updates with or without a data source per topic partition, checking and listing the
 * topics a user may use, running stream control operations on a topic, handling promotion, and
 * shutting down.
 */
package org.galdevo.e3;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.apache.kafka.common.protocol.Errors;
import org.voltcore.utils.Pair;
import org.galdevo.CatalogContext;
import org.galdevo.VoltTable;
import org.galdevo.auth.AuthUser;
import org.galdevo.e3.consumer.E3TopicPartition;
import org.galdevo.export.StreamControlOperation;

public interface E3TopicsManager {

    void enablePolling();

    CountDownLatch disablePolling();

    void updateCatalog(CatalogContext context);

    void updateCatalog(CatalogContext context, Map<E3TopicPartition, E3ExportDataSource>dataSources);

    Pair<Errors, Integer> checkAllowedTopic(AuthUser authUser, String topic, boolean sink);

    Collection<String> getAllowedTopics(AuthUser authUser);

    void shutdown();

    void processTopicControl(String topicName, StreamControlOperation op, Set<Integer> taskCounters, VoltTable results);

    void notifyPromoted();
}
