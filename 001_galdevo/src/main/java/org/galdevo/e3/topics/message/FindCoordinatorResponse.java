/*
 * A Kafka FindCoordinator response used as a topics gateway response; the error constructor sets
 * both the error code and its message.
 */
package org.galdevo.e3.topics.message;

import org.apache.kafka.common.message.FindCoordinatorResponseData;
import org.apache.kafka.common.protocol.Errors;

public class FindCoordinatorResponse extends FindCoordinatorResponseData
    implements TopicsResponse
{
    public FindCoordinatorResponse() {
    }

    public FindCoordinatorResponse(Errors error, String errorMessage) {
        setErrorCode(error.code());
        setErrorMessage(errorMessage);
    }
}
