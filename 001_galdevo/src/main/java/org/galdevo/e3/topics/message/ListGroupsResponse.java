/*
 * Kafka's ListGroups response data as a topics response; the error constructor sets only the
 * top-level error code.
 */
package org.galdevo.e3.topics.message;

import org.apache.kafka.common.message.ListGroupsResponseData;
import org.apache.kafka.common.protocol.Errors;

public class ListGroupsResponse extends ListGroupsResponseData
    implements TopicsResponse
{
    public ListGroupsResponse() {
    }

    public ListGroupsResponse(Errors error) {
        setErrorCode(error.code());
    }
}
