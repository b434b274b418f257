/*
 * Defines the codec contract that the manager looks up by name: each implementation builds
 * per-topic Decoders and Encoders from a list of fields. The key methods default to the value
 * methods, so an implementation overrides them only when keys need a different form.
 */
package org.galdevo.e3.topics.encode;

import java.util.List;

import javax.annotation_voltpatches.concurrent.ThreadSafe;

import org.galdevo.e3.topics.TopicProperties;
import org.galdevo.serdes.FieldDescription;

@ThreadSafe
public interface RecordEncoding
{
    String getName();

    default Decoder createKeyDecoder(String topic, List<FieldDescription> fields, TopicProperties properties)
    {
        return createValueDecoder(topic, fields, properties);
    }

    Decoder createValueDecoder(String topic, List<FieldDescription> fields, TopicProperties properties);

    default Encoder createKeyEncoder(String topic, List<FieldDescription> fields, TopicProperties properties)
    {
        return createValueEncoder(topic, fields, properties);
    }

    Encoder createValueEncoder(String topic, List<FieldDescription> fields, TopicProperties properties);
}
