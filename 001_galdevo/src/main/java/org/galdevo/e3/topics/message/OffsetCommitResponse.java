/*
 * A Kafka offset commit response used as a topics gateway response, built empty.
 */
package org.galdevo.e3.topics.message;

import org.apache.kafka.common.message.OffsetCommitResponseData;

public class OffsetCommitResponse extends OffsetCommitResponseData
    implements TopicsResponse
{
    public OffsetCommitResponse() {
    }
}
