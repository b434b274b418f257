/*
 * A Kafka fetch response used as a topics gateway response, which overrides both
 * bandwidth-throttling hooks of TopicsResponse to give a copy without records.
 */
package org.galdevo.e3.topics.message;

import java.util.ArrayList;
import java.util.List;

import org.apache.kafka.common.message.FetchResponseData;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.record.MemoryRecords;

/**
 * A fetch response; when the client is throttled for bandwidth, the copy sent instead keeps the
 * error code, the session id and the partitions but carries no records.
 */
public class FetchResponse extends FetchResponseData
    implements TopicsResponse
{
    public FetchResponse() {
    }

    public FetchResponse(Errors error) {
        setErrorCode(error.code());
    }

    @Override
    public boolean hasBandwidthThrottledResponse() {
        // Always true, so a client throttled for bandwidth is always sent the copy built below.
        return true;
    }

    @Override
    public TopicsResponse getBandwidthThrottledResponse() {
        // A new object is filled in, so this response and its records stay untouched.
        FetchResponse throttled = new FetchResponse();
        throttled.setErrorCode(errorCode());
        throttled.setSessionId(sessionId());
        throttled.setThrottleTimeMs(throttleTimeMs());
        List<FetchableTopicResponse> topics = new ArrayList<>();
        for (FetchableTopicResponse t : responses()) {
            // Each topic keeps only its name and id; its partitions are rebuilt one by one.
            FetchableTopicResponse tc = new FetchableTopicResponse().setTopic(t.topic()).setTopicId(t.topicId());
            for (PartitionData p : t.partitions()) {
                // Every partition keeps its index, error code and offsets but gets
                // MemoryRecords.EMPTY; any partition field not set here keeps its default.
                tc.partitions().add(new PartitionData()
                        .setPartitionIndex(p.partitionIndex())
                        .setErrorCode(p.errorCode())
                        .setHighWatermark(p.highWatermark())
                        .setLastStableOffset(p.lastStableOffset())
                        .setLogStartOffset(p.logStartOffset())
                        .setRecords(MemoryRecords.EMPTY));
            }
            topics.add(tc);
        }
        throttled.setResponses(topics);
        return throttled;
    }
}
