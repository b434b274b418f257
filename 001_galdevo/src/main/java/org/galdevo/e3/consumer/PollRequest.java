/*
 * Holds a poll's timeout, its minimum and maximum byte limits, and a map from topic partition to
 * that partition's request. The defaults are a timeout of 0, at least 1 byte and at most
 * Integer.MAX_VALUE bytes. The setters return this request so calls can be chained.
 */
package org.galdevo.e3.consumer;

import java.util.HashMap;
import java.util.Map;

/**
 * PollRequest encapsulates the list of partitions to be fetched
 * along with the timeout for the request
 */
public class PollRequest {

    private long m_pollTimeout = 0;
    private int m_minBytes = 1;
    private int m_maxBytes = Integer.MAX_VALUE;
    /**
     * Keys are E3TopicPartition values, so topic names given in different case map to the same
     * entry.
     */
    private final Map<E3TopicPartition, PollPartitionRequest> m_partitions = new HashMap<>();

    public PollRequest() {}

    public PollRequest(long pollTimeout, int minBytes, int maxBytes) {
        m_pollTimeout = pollTimeout;
        m_minBytes = minBytes;
        m_maxBytes = maxBytes;
    }

    public long getPollTimeout() {
        return m_pollTimeout;
    }

    public PollRequest setPollTimeout(long pollTimeout) {
        m_pollTimeout = pollTimeout;
        return this;
    }

    public boolean isEmpty() {
        return m_partitions.isEmpty();
    }

    public int getMinBytes() {
        return m_minBytes;
    }

    public PollRequest setMinBytes(int minBytes) {
        m_minBytes = minBytes;
        return this;
    }

    public int getMaxBytes() {
        return m_maxBytes;
    }

    public PollRequest setMaxBytes(int maxBytes) {
        m_maxBytes = maxBytes;
        return this;
    }

    public void addPartition(E3TopicPartition topicP, PollPartitionRequest pollPartRq) {
        // putIfAbsent keeps the first request for a partition. Adding the same partition again
        // leaves the old entry in place and only fails when assertions are enabled.
        PollPartitionRequest prev = m_partitions.putIfAbsent(topicP, pollPartRq);
        assert prev == null : "Partition " + topicP + " was already added";
    }

    public void removePartition(E3TopicPartition topicP) {
        m_partitions.remove(topicP);
    }

    public Map<E3TopicPartition, PollPartitionRequest> getPartitions() {
        // This returns the live map itself, so changes made through it change this request.
        return m_partitions;
    }

    public PollPartitionRequest getPollPartitionRequest(E3TopicPartition topicP) {
        return m_partitions.get(topicP);
    }
}
