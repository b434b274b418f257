/*
 * Holds one subscriber's state for one partition: the fetch offset and byte limit, the topic it is
 * bound to with its stream name and transcoder, a countdown used to forget the partition, and a
 * lazily created deque of sequence trackers. setTopic asserts that no topic is bound yet, so
 * clearTopic must run before the partition is bound to another topic. reset restarts fetching,
 * cancels any pending forget and resets the transcoder if one is bound.
 */
package org.galdevo.e3.topics;

import java.util.ArrayDeque;
import java.util.Deque;

import org.galdevo.e3.E3ExportDataSource;
import org.galdevo.e3.E3Topic;
import org.galdevo.e3.topics.encode.TopicEncodingManager;
import org.galdevo.e3.topics.encode.TopicTranscoder;
import org.galdevo.export.ExportSequenceNumberTracker;

public class SubscriberPartitionInfo {
    private final String m_name;
    private final int m_partition;
    private E3Topic m_topic;
    private String m_streamName;
    private TopicTranscoder m_transcoder = null;

    /*
     * -1 means the partition hasn't been forgotten
     *  0 means forgotten, but hasn't been cleared yet
     *  > 0 indicates the number of polls since last forget info was cleared
     */
    private int m_forgetCount = -1;
    /**
     * Fetching starts at offset 1 until reset or setFetchOffset changes it.
     */
    private long m_fetchOffset = 1;
    /**
     * The default byte limit is 1,048,576 bytes (1 MiB).
     */
    private int m_maxBytes = 1024 * 1024;

    /**
     * This stays null until getFetchSequences first asks for it.
     */
    private Deque<ExportSequenceNumberTracker> m_fetchSequences;

    SubscriberPartitionInfo(String name, int partition) {
        m_name = name;
        m_partition = partition;
    }

    String getName() {
        return m_name;
    }

    int getPartition() {
        return m_partition;
    }

    /**
     * Setting the counter back to -1 cancels a deferred forget. The transcoder reset runs only
     * when a topic is bound.
     */
    void reset(long fetchOffset, int maxBytes) {
        m_fetchOffset = fetchOffset;
        m_maxBytes = maxBytes;
        m_forgetCount = -1;
        if (m_transcoder != null)
            m_transcoder.reset();
    }

    long getFetchOffset() {
        return m_fetchOffset;
    }

    void setFetchOffset(long fetchOffset) {
        m_fetchOffset = fetchOffset;
    }

    int getMaxBytes() {
        return m_maxBytes;
    }

    E3Topic getTopic() {
        return m_topic;
    }

    String getStreamName() {
        return m_streamName;
    }

    TopicTranscoder getTopicTranscoder() {
        return m_transcoder;
    }
    /**
     * The stream name is left as it was; only the topic binding and the transcoder are dropped.
     */
    void clearTopic() {
        m_topic = null;
        m_transcoder = null;
    }

    void setTopic(E3Topic topic, E3ExportDataSource source, TopicEncodingManager encodingsManager) {
        assert m_topic == null && m_transcoder == null : "topic and transcoding already set on "
            + topic.getTypeName() + " partition " + source.getPartitionId();
        m_topic = topic;
        m_streamName = source.getTableName();
        // The flag passed here is true when the topic is opaque or encoded, which is the case the
        // debug line below reports as no transcoding.
        m_transcoder = encodingsManager.getTranscoder(topic.getTypeName(), topic.isOpaque() || topic.isEncoded());
        if (TopicsGateway.LOG.isDebugEnabled() && (topic.isOpaque() || topic.isEncoded())) {
            TopicsGateway.LOG.debug("No transcoding on topic " + topic.getTypeName() + ", isOpaque:"
                        + topic.isOpaque() + ", isEncoded:" + topic.isEncoded());
        }
    }

    boolean isForgotten() {
        return m_forgetCount >= 0;
    }

    int getForgetCount() {
        return m_forgetCount;
    }

    void deferForget() {
        m_forgetCount = 0;
    }

    /**
     * Each call advances the counter only after deferForget. With max 3, the calls after
     * deferForget return false, false, then true (the count goes 1, 2, 3). When the partition is
     * not forgotten, the call returns false and counts nothing.
     */
    boolean forgetNow(int max) {
        if (m_forgetCount >= 0) {
            return ++m_forgetCount >= max;
        }
        return false;
    }

    boolean isTraced() {
        return m_topic != null && m_topic.isTraced();
    }

    /**
     * The deque is created on the first call and returned on later calls.
     */
    Deque<ExportSequenceNumberTracker> getFetchSequences() {
        if (m_fetchSequences == null) {
            m_fetchSequences = new ArrayDeque<>();
        }
        return m_fetchSequences;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ":" + m_name + ":" + m_partition;
    }
}
