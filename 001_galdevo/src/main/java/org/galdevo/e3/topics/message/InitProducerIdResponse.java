/*
 * Kafka's InitProducerId response data, marked as a topics response type.
 */
package org.galdevo.e3.topics.message;

import org.apache.kafka.common.message.InitProducerIdResponseData;

public class InitProducerIdResponse extends InitProducerIdResponseData
    implements TopicsResponse
{}
