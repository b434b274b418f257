package org.galdevo.e3.topics;

import java.util.concurrent.Future;

import org.apache.kafka.common.message.RequestHeaderData;
import org.apache.kafka.common.protocol.ApiMessage;
import org.apache.kafka.common.protocol.Errors;
import org.galdevo.auth.AuthUser;
import org.galdevo.e3.topics.message.TopicsResponse;
import org.galdevo.e3.topics.security.TopicsAuthenticator;

/**
 * Context for one Kafka request on a client channel. It is used to answer or abort the request and
 * to report who made it.
 */
public interface RequestContext<T extends ApiMessage> {
    RequestHeaderData getRequestHeader();
    T getRequest();

    /**
     * Send a Kafka response to this request to the client
     */
    Future<?> respond(TopicsResponse response);
    /**
     * Send an empty response with an error code to the client
     */
    default Future<?> respond(Errors error) {
        // By default an error response leaves the channel open.
        return respond(error, false);
    }
    /**
     * The flag asks for the channel to be closed if sending the response fails.
     */
    Future<?> respond(Errors error, boolean closeChannelOnFailure);

    /*
     * Call to abort further processing on this request.
     */
    Future<?> abort();

    /**
     * Register a callback for the on close event
     */
    void registerOnCloseCallback(Runnable callback);

    /**
     * Get info for logging about who requested this operation
     */
    String getRequesterInfo();

    /**
     * Paused and resumed calls below should come in pairs, so that only active processing time is
     * counted.
     */
    TopicsAuthenticator getAuthenticator();

    AuthUser getAuthenticatedUser();

    /**
     * Indicates that topics response processing has been paused.  This is notification only
     * but is used for tracking the amount CPU time spent processing client requests.
     */
    void processingPaused();

    /**
     * Indicates that topics response processing has been resumed. This is notification only
     * but is used for tracking the amount CPU time spent processing client requests.
     */
    void processingResumed();
}
