package org.galdevo.e3.topics;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;

import org.apache.kafka.common.protocol.Errors;
import org.apache.zookeeper_voltpatches.KeeperException;
import org.voltcore.utils.Pair;
import org.galdevo.auth.AuthUser;
import org.galdevo.catalog.Topic;
import org.galdevo.utils.BlockingSupplier;

/**
 * Information about partitions of a topic
 *
 */
interface TopicPartitionInfo {

    /**
     * Get the partition that controls last offset preparation and
     * commit/recover for the group id
     */
    default int getPartitionForGroupId(String groupId) {
        // A group id is hashed first, then mapped to the partition that owns the hash token.
        return getPartitionForHashToken(getHashTokenOfGroupId(groupId));
    }

    /**
     * Get the hash token for a group id
     */
    int getHashTokenOfGroupId(String group);

    /**
     * Get the partition that is responsible for a hash token
     */
    int getPartitionForHashToken(int hashToken);

    /**
     * For partitions master by this host, the leader host from the CL
     */
    int getLeaderHostForPartition(int partition);

    /**
     * For partitions mastered by this host, the replicas from the CL
     */
    Map<Integer, BlockingSupplier<List<Integer>, KeeperException>> getReplicaPartitions();

    /**
     * Get the leader host for the topic and partition.
     */
    Pair<Errors, Integer> checkAllowedTopic(AuthUser user, String topicName, boolean isProducing);

    /**
     * Returns the topic names this user may access.
     */
    Collection<String> getAllowedTopics(AuthUser user);
    /**
     * Get all the opaque topics in the catalog.
     */
    default NavigableMap<String, Topic> getAllOpaqueTopics() {
        // Null by default, so callers must handle null as well as an empty map.
        return null;
    }

    /**
     * Retention policy for the named topic.
     */
    TopicRetention getTopicRetentionPolicy(String topicName);
}
