/*
 * Kafka's ListOffsets response data, marked as a topics response type.
 */
package org.galdevo.e3.topics.message;

import org.apache.kafka.common.message.ListOffsetsResponseData;

public class ListOffsetsResponse extends ListOffsetsResponseData
    implements TopicsResponse
{}
