/*
 * Kafka's DeleteGroups response data, marked as a topics response type.
 */
package org.galdevo.e3.topics.message;

import org.apache.kafka.common.message.DeleteGroupsResponseData;

public class DeleteGroupsResponse extends DeleteGroupsResponseData
    implements TopicsResponse
{}
