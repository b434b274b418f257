/*
 * A Kafka ApiVersions response used as a topics gateway response; the Errors constructor sets only
 * the error code.
 */
package org.galdevo.e3.topics.message;

import org.apache.kafka.common.message.ApiVersionsResponseData;
import org.apache.kafka.common.protocol.Errors;

public class ApiVersionsResponse extends ApiVersionsResponseData
    implements TopicsResponse
{
    public ApiVersionsResponse() {
    }

    public ApiVersionsResponse(Errors error) {
        setErrorCode(error.code());
    }
}
