/*
 * A Kafka JoinGroup response used as a topics gateway response; the Errors constructor sets only
 * the error code.
 */
package org.galdevo.e3.topics.message;

import org.apache.kafka.common.message.JoinGroupResponseData;
import org.apache.kafka.common.protocol.Errors;

public class JoinGroupResponse extends JoinGroupResponseData
    implements TopicsResponse
{
    public JoinGroupResponse() {
    }

    public JoinGroupResponse(Errors error) {
        setErrorCode(error.code());
    }
}
