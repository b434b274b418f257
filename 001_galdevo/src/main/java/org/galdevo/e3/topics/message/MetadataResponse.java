/*
 * A Kafka metadata response used as a topics gateway response, built empty.
 */
package org.galdevo.e3.topics.message;

import org.apache.kafka.common.message.MetadataResponseData;

public class MetadataResponse extends MetadataResponseData
    implements TopicsResponse
{
    public MetadataResponse() {
    }
}
