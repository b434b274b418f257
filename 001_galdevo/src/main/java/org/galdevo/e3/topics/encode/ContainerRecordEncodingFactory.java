/*
 * Declares a named factory that builds a container record encoding for a topic from key schema,
 * value schema and topic properties.
 */
package org.galdevo.e3.topics.encode;

import java.util.List;

import org.galdevo.e3.topics.TopicProperties;
import org.galdevo.serdes.FieldDescription;

public interface ContainerRecordEncodingFactory {
    String getName();

    ContainerRecordEncoding create(
            String topic,
            List<FieldDescription> keySchema,
            List<FieldDescription> valueSchema,
            TopicProperties properties);
}
