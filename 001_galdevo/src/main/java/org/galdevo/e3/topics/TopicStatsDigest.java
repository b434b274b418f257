/*
 * Turns rows of a stats table into lookups of topic names, partition ids and per topic-partition
 * leader and out-of-sync hosts. create reads every row once. A row whose MASTER parses true sets
 * that host as the leader, and a row in BACKFILLING state adds its host to the out-of-sync list.
 * getLeader and getOutOfSyncHostIds expect the topic-partition to be present, so callers check
 * hasTopicPartition first.
 */
package org.galdevo.e3.topics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.kafka.common.TopicPartition;
import org.galdevo.VoltTable;
import org.galdevo.e3.E3ExportDataSource;

/**
 * Simplified container to pull stats from a galdevo table
 * and transform them into a structured container for uses like
 * topic lookups.
 */
public class TopicStatsDigest {

    /**
     * The leader stays -1 when no row for the topic-partition was a master.
     */
    static class Entry {
        int m_leader = -1;
        List<Integer> m_oos = new ArrayList<>();
    }

    /**
     * Partition ids are pooled across all topics, so isValidPartition does not check a particular
     * topic.
     */
    final Set<Integer> m_partitions = new HashSet<>();
    final Map<TopicPartition, Entry> m_entries = new HashMap<>();
    final Set<String> m_topics = new HashSet<>();

    static TopicStatsDigest create(VoltTable stats) {
        TopicStatsDigest ts = new TopicStatsDigest();
        while (stats.advanceRow()) {
            int hostId = (int) stats.getLong("HOST_ID");
            // These checks reject null columns only when assertions are enabled.
            assert !stats.wasNull();
            String topic = stats.getString("TOPIC");
            assert !stats.wasNull();
            int partitionId = (int) stats.getLong("PARTITION_ID");
            assert !stats.wasNull();

            String stateStr = stats.getString("STATE");
            assert !stats.wasNull();
            String masterStr = stats.getString("MASTER");
            assert !stats.wasNull();

            ts.m_topics.add(topic);
            TopicPartition tp = new TopicPartition(topic, partitionId);
            ts.m_partitions.add(partitionId);
            Entry entry = ts.m_entries .computeIfAbsent(tp, k -> new Entry());

            // Boolean.valueOf is true only for the text "true" in any case, so any other value
            // leaves the leader unchanged.
            boolean isMaster = Boolean.valueOf(masterStr);
            if (isMaster) {
                entry.m_leader = hostId;
            }

            // Enum valueOf throws IllegalArgumentException for a state name it does not know,
            // which ends the whole create call.
            E3ExportDataSource.TopicStatus status = E3ExportDataSource.TopicStatus.valueOf(stateStr);
            if (E3ExportDataSource.TopicStatus.BACKFILLING == status) {
                entry.m_oos.add(hostId);
            }
        }

        return ts;
    }

    boolean isValidPartition(int partitionId) {
        return m_partitions.contains(partitionId);
    }

    boolean hasTopic(String topicName) {
        return m_topics.contains(topicName);
    }

    boolean hasTopicPartition(String topicName, int partition) {
        return m_entries.keySet().contains(new TopicPartition(topicName, partition));
    }

    int getLeader(String topicName, int partition) {
        // For an unknown topic-partition, get returns null and this dereference throws a
        // NullPointerException.
        return m_entries.get(new TopicPartition(topicName, partition)).m_leader;
    }

    List<Integer> getOutOfSyncHostIds(String topicName, int partition) {
        // The returned list is the digest's own list, not a copy.
        return  m_entries.get(new TopicPartition(topicName, partition)).m_oos;
    }
}
