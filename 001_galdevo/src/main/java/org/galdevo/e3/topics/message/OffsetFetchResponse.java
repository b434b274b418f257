/*
 * A Kafka OffsetFetch response used as a topics gateway response; the Errors constructor sets only
 * the error code.
 */
package org.galdevo.e3.topics.message;

import org.apache.kafka.common.message.OffsetFetchResponseData;
import org.apache.kafka.common.protocol.Errors;

public class OffsetFetchResponse extends OffsetFetchResponseData
    implements TopicsResponse
{
    public OffsetFetchResponse() {
    }

    public OffsetFetchResponse(Errors error) {
        setErrorCode(error.code());
    }
}
