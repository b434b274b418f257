package org.galdevo.e3.topics;

import org.apache.kafka.common.protocol.ApiMessage;
import org.apache.kafka.common.protocol.Errors;
import org.galdevo.e3.topics.message.TopicsResponse;

/**
 * Builds the error response of a request type. A null response closes the connection without an
 * answer.
 */
@FunctionalInterface
public interface ErrorResponseFactory<T extends ApiMessage, R extends TopicsResponse> {

    R apply(Errors error, String message);

    default R apply(Errors error) {
        return apply(error, error.message());
    }

    default R apply(T request, Errors error) {
        return apply(error);
    }
}
