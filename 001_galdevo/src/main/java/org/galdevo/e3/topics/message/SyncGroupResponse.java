/*
 * A Kafka SyncGroup response used as a topics gateway response; the Errors constructor sets only
 * the error code.
 */
package org.galdevo.e3.topics.message;

import org.apache.kafka.common.message.SyncGroupResponseData;
import org.apache.kafka.common.protocol.Errors;

public class SyncGroupResponse extends SyncGroupResponseData
    implements TopicsResponse
{
    public SyncGroupResponse() {
    }

    public SyncGroupResponse(Errors error) {
        setErrorCode(error.code());
    }
}
