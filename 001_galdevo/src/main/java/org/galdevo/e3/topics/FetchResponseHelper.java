/*
 * Builds the partition entries of a fetch response and keeps fetch statistics alongside them.
 * Callers get entries on demand from getPartitionResponse and fill them in. toFetchableTopicList
 * then turns them into one FetchableTopicResponse per topic, swapping in each partition's
 * transcoded records through the info registered with setResponseLookup. Statistics live in one
 * IncrementalFetchStats per stream partition; the update methods feed them, and updateSourceStats
 * or reportGeneralError push them to the matching E3ExportDataSource. For each partition without
 * an error, setResponseLookup must run before toFetchableTopicList, or its assertions fail.
 */
package org.galdevo.e3.topics;

import com.google_voltpatches.common.collect.ImmutableMap;
import com.google_voltpatches.common.collect.ImmutableSortedMap;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang3.StringUtils;
import org.apache.kafka.common.message.FetchResponseData.FetchableTopicResponse;
import org.apache.kafka.common.message.FetchResponseData.PartitionData;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.record.BaseRecords;
import org.apache.kafka.common.record.MemoryRecords;
import org.galdevo.e3.E3ExportDataSource;
import org.galdevo.e3.E3Topic;
import org.galdevo.e3.consumer.E3TopicPartition;
import org.galdevo.e3.consumer.PollRequest;
import org.galdevo.e3.topics.encode.TopicTranscoder;

class FetchResponseHelper {

    /**
     * Used only in toString, which prefixes the log and assertion messages.
     */
    private final String m_name;
    /**
     * Keyed by topic name; maps a response topic back to its stream name, the key under which
     * sources, infos and stats are stored.
     */
    private final ImmutableSortedMap<String, E3Topic> m_topics;
    /**
     * Keyed by stream name and partition; it gives getPartitionResponse(E3TopicPartition) its
     * topic name, so that method needs an entry for its argument.
     */
    private final ImmutableMap<E3TopicPartition,E3ExportDataSource> m_sources;
    /**
     * Topic name to partition index to the entry built for it; as HashMaps, the topic order in
     * toFetchableTopicList follows hashing, not insertion.
     */
    private final Map<String, Map<Integer,PartitionData>> m_resp = new HashMap<>();
    /**
     * Holds the transcoder that toFetchableTopicList reads each partition's final records from.
     */
    private final Map<E3TopicPartition,SubscriberPartitionInfo> m_infoLookup = new HashMap<>();
    /**
     * Filled lazily through getFetchStats, so every update path and updateSourceStats share one
     * stats object per partition.
     */
    private final Map<E3TopicPartition,IncrementalFetchStats> m_fetchStats = new HashMap<>();

    private IncrementalFetchStats getFetchStats(E3TopicPartition topicP) {
       return m_fetchStats.computeIfAbsent(topicP, tp -> new IncrementalFetchStats());
    }

    FetchResponseHelper(String name, ImmutableSortedMap<String, E3Topic> topics,
            ImmutableMap<E3TopicPartition,E3ExportDataSource> sources) {
        m_name = name;
        m_topics = topics;
        m_sources = sources;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ":" + m_name;
    }

    /**
     * Replacing an entry with info of the same name and partition passes; with assertions enabled,
     * a different member fails, since && binds tighter than ||.
     */
    void setResponseLookup(E3TopicPartition e3TopicP, SubscriberPartitionInfo info) {
        SubscriberPartitionInfo existing = m_infoLookup.put(e3TopicP, info);
        assert(existing == null || existing.getName().equals(info.getName()) &&
               existing.getPartition() == info.getPartition()) :
            " Cannot lookup different session members: " + info + " != " + existing;
    }

    SubscriberPartitionInfo infoLookup(E3TopicPartition e3TopicP) {
        return m_infoLookup.get(e3TopicP);
    }

    PartitionData getPartitionResponse(E3TopicPartition topicP) {
        return getPartitionResponse(m_sources.get(topicP).getTopicName(), topicP.partition());
    }

    /**
     * Repeated calls for one topic and partition return the same object, so callers can set its
     * fields step by step.
     */
    PartitionData getPartitionResponse(String topicName, int partition) {
        Map<Integer,PartitionData> partitions = m_resp.get(topicName);
        if (partitions == null) {
            partitions = new HashMap<>();
            m_resp.put(topicName, partitions);
        }
        PartitionData pdata = partitions.get(partition);
        if (pdata == null) {
            // Subclassed only so toString reports the records size instead of their contents;
            // records() is never null here, since EMPTY is set below before the entry is stored.
            pdata = new PartitionData() {
                @Override
                public  String toString() {
                    return new StringBuilder("PartitionData(")
                        .append("partitionIndex=").append(partitionIndex())
                        .append(", errorCode=").append(errorCode())
                        .append(", highWatermark=").append(highWatermark())
                        .append(", lastStableOffset=").append(lastStableOffset())
                        .append(", logStartOffset=").append(logStartOffset())
                        .append(", aborted=").append(
                                abortedTransactions() == null ? 0 : abortedTransactions().size())
                        .append(", preferredReadReplica=").append(preferredReadReplica())
                        .append(", records=")
                        .append(records().sizeInBytes()).append(" bytes")
                        .append(")")
                        .toString();
                }
            };
            if (TopicsGateway.LOG.isTraceEnabled()) {
                TopicsGateway.LOG.trace(this + " creating new FetchablePartitionResponse for " + topicName + ":" + partition);
            }
            // A high watermark and preferred read replica of -1 and empty records are the defaults
            // until callers overwrite them; the error code keeps the PartitionData default.
            pdata
            .setPartitionIndex(partition)
            .setHighWatermark(-1)
            .setPreferredReadReplica(-1);
            pdata.setRecords(MemoryRecords.EMPTY);
            partitions.put(partition, pdata);
        }
        return pdata;
    }

    /**
     * Partitions with an error code keep their records as set; every other partition gets the
     * transcoder's result, or keeps its current records when that result is null.
     */
    List<FetchableTopicResponse> toFetchableTopicList() {
        List<FetchableTopicResponse> list = new LinkedList<>();
        for (String name: m_resp.keySet()) {
            FetchableTopicResponse ftr = new FetchableTopicResponse().setTopic(name);
            Map<Integer,PartitionData> partitions = m_resp.get(name);
            List<PartitionData> pDataList = new ArrayList<>(partitions.values().size());
            for (PartitionData pData : partitions.values()) {
                pDataList.add(pData);
                if (pData.errorCode() != Errors.NONE.code()) {
                    continue;
                }
                // Update the records buffer with the transcoder's result,
                // which might not have already happened.
                E3Topic topic = m_topics.get(name);
                // These assertions state the preconditions for an error-free partition: its topic
                // is known and has a stream name, and setResponseLookup ran for that stream and
                // partition.
                assert(topic != null) : this + " failed to lookup topic " + name + " on response";
                assert(!StringUtils.isEmpty(topic.getStreamName())) : this + " found response for non-source topic " + name;
                E3TopicPartition topicP = new E3TopicPartition(topic.getStreamName(), pData.partitionIndex());
                SubscriberPartitionInfo info = m_infoLookup.get(topicP);
                assert(info != null) : this + " failed to lookup info for response on " + topicP;
                TopicTranscoder transcoder = info.getTopicTranscoder();
                assert(transcoder != null) : this + " has no transcoder on " + topicP;
                ByteBuffer records = transcoder.getResult();
                if (records != null) {
                    pData.setRecords(MemoryRecords.readableRecords(records));
                }
            }
            ftr.setPartitions(pDataList);
            list.add(ftr);
        }
        return list;
    }

    /**
     * The stats object ignores this once it holds an error offset.
     */
    void updateHighestOffset(E3TopicPartition topicP, long highestOffset) {
        getFetchStats(topicP).updateHighestOffset(highestOffset);
    }

    void updateSkippedRows(E3TopicPartition topicP, long rowCount) {
        getFetchStats(topicP).updateSkippedRows(rowCount);
    }

    void setError(E3TopicPartition topicP, long errorOffset, String errorMessage) {
        getFetchStats(topicP).updateError(errorOffset, errorMessage);
    }

    /**
     * Bytes are counted from whatever records each entry holds when this runs, so calling it after
     * toFetchableTopicList counts the transcoded records.
     */
    void updateSourceStats() {
        for (Entry<String, Map<Integer,PartitionData>> topicEntry : m_resp.entrySet()) {
            String topicName = topicEntry.getKey();
            E3Topic topic = m_topics.get(topicName);
            // Topics that are unknown or have no stream name carry no statistics.
            if (topic == null || StringUtils.isEmpty(topic.getStreamName())) {
                continue;
            }
            for (Entry<Integer,PartitionData> partitionEntry : topicEntry.getValue().entrySet()) {
                E3TopicPartition topicP = new E3TopicPartition(topic.getStreamName(), partitionEntry.getKey());
                IncrementalFetchStats stats = getFetchStats(topicP);
                E3ExportDataSource source = m_sources.get(topicP);
                // Only a failed topic authorization or an unknown topic or partition may leave a
                // partition without a source.
                if (source == null) {
                    // If error is authorization or missing topic, then skip
                    short code = partitionEntry.getValue().errorCode();
                    assert(code == Errors.TOPIC_AUTHORIZATION_FAILED.code() ||
                            code == Errors.UNKNOWN_TOPIC_OR_PARTITION.code()) : this + " missing source for " + topicP;
                    continue;
                }
                BaseRecords records = partitionEntry.getValue().records();
                stats.updateBytesFetched(records.sizeInBytes());
                source.updateFetchStats(stats);
            }
        }
    }

    /**
     * Each polled partition records the error at its poll sequence number, then the stats go to
     * the source at once; the partition must have a source.
     */
    public void reportGeneralError(PollRequest pollRequest, Throwable throwable) {
        pollRequest.getPartitions().forEach((k,v) -> {
            IncrementalFetchStats stats = getFetchStats(k);
            E3ExportDataSource source = m_sources.get(k);
            assert(source != null) : this + " missing source for " + k;
            // This only takes effect when the sequence number is above the last error offset, and
            // then it clears the byte, row and offset counters.
            stats.updateError(v.getPollSeqNo(), throwable.getMessage());
            source.updateFetchStats(stats);
        });
    }
}
