/*
 * Kafka's DescribeConfigs response data as a topics response, with a constructor for building
 * error replies.
 */
package org.galdevo.e3.topics.message;

import java.util.ArrayList;
import java.util.List;

import org.apache.kafka.common.message.DescribeConfigsResponseData;
import org.apache.kafka.common.protocol.Errors;

public class DescribeConfigsResponse extends DescribeConfigsResponseData
    implements TopicsResponse
{
    public DescribeConfigsResponse() {
    }

    /**
     * Builds a reply holding exactly one result that carries the given error code and message; the
     * other result fields keep their defaults.
     */
    public DescribeConfigsResponse(Errors error, String errorMessage) {
        List<DescribeConfigsResult> results = new ArrayList<>();
        setResults(results);
        DescribeConfigsResult result = new DescribeConfigsResult();
        results.add(result);
        result.setErrorCode(error.code());
        result.setErrorMessage(errorMessage);
    }
}
