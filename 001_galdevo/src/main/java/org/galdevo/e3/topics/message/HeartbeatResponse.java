/*
 * A Kafka heartbeat response used as a topics gateway response; the Errors constructor sets only
 * the error code.
 */
package org.galdevo.e3.topics.message;

import org.apache.kafka.common.message.HeartbeatResponseData;
import org.apache.kafka.common.protocol.Errors;

public class HeartbeatResponse extends HeartbeatResponseData
    implements TopicsResponse
{
    public HeartbeatResponse() {
    }

    public HeartbeatResponse(Errors error) {
        setErrorCode(error.code());
    }
}
