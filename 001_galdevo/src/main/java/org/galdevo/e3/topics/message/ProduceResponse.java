/*
 * A Kafka produce response used as a topics gateway response.
 */
package org.galdevo.e3.topics.message;

import org.apache.kafka.common.message.ProduceResponseData;

public class ProduceResponse extends ProduceResponseData
    implements TopicsResponse
{
    public ProduceResponse() {
    }
}
