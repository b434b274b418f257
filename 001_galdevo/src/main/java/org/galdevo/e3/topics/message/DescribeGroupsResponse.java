/*
 * Kafka's DescribeGroups response data, marked as a topics response type.
 */
package org.galdevo.e3.topics.message;

import org.apache.kafka.common.message.DescribeGroupsResponseData;

public class DescribeGroupsResponse extends DescribeGroupsResponseData
    implements TopicsResponse
{}
