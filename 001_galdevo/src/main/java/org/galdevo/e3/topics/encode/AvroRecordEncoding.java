/*
 * Adapts an Avro serde to the record encoding interface, so topic records can be turned into
 * Object[] rows and back. Each decoder wraps a deserializer created once for that decoder. Key and
 * value encoders share one private builder and differ only in the schema registry subject they
 * register under. Each encoder resolves its schema id and serializer on its first encode call and
 * reuses them, with Avro options taken from the topic properties.
 */
package org.galdevo.e3.topics.encode;

import java.nio.ByteBuffer;
import java.util.List;

import org.galdevo.GaldeVo;
import org.galdevo.e3.topics.TopicProperties;
import org.galdevo.messaging.FastSerializer;
import org.galdevo.serdes.AvroSerde;
import org.galdevo.serdes.EncodeFormat;
import org.galdevo.serdes.FieldDescription;

/**
 * Encode/decode using the Avro encoding format.
 */
public final class AvroRecordEncoding implements RecordEncoding {

    /**
     * Supplies schema ids, serializers and deserializers to every decoder and encoder this
     * instance creates.
     */
    private final AvroSerde m_avroSerde;

    /**
     * Uses the serde of the running GaldeVo instance; the other constructor takes the serde
     * directly.
     */
    AvroRecordEncoding() {
        this(GaldeVo.instance().getAvroSerde());
    }

    AvroRecordEncoding(AvroSerde avroSerde) {
        m_avroSerde = avroSerde;
    }

    @Override
    public String getName() {
        return EncodeFormat.AVRO.name();
    }

    @Override
    public Decoder createValueDecoder(
            String topic,
            List<FieldDescription> fields,
            TopicProperties properties)
    {
        return new Decoder() {
            // Created once when the decoder is built and reused for every decode call; topic,
            // fields and properties are not consulted here.
            final AvroSerde.Deserializer deserializer = m_avroSerde.createDeserializer();

            @Override
            public Object[] decode(ByteBuffer data) throws DecodeException {
                try {
                    return deserializer.deserialize(data);
                } catch (Exception e) {
                    // Any failure, checked or runtime, reaches the caller as a DecodeException
                    // carrying the cause.
                    throw new DecodeException(e);
                }
            }
        };
    }

    @Override
    public Encoder createKeyEncoder(
            String topic,
            List<FieldDescription> fields,
            TopicProperties properties)
    {
        // Key schemas are provided to Schema Registry using a subject name of <topic>-key.
        String subject = EncodingUtils.generateSchemaRegistryKeySubject(topic);
        return createEncoder(subject, topic, fields, properties);
    }

    @Override
    public Encoder createValueEncoder(
            String topic,
            List<FieldDescription> fields,
            TopicProperties properties)
    {
        // Value schemas are provided to Schema Registry using a subject name of <topic>-value.
        String subject = EncodingUtils.generateSchemaRegistryValueSubject(topic);
        return createEncoder(subject, topic, fields, properties);
    }

    private Encoder createEncoder(
            final String subject,
            final String topic,
            final List<FieldDescription> fields,
            final TopicProperties properties)
    {
        return new Encoder() {
            // Stays null until the first successful lookup; if getIdForSchema or createSerializer
            // throws, it stays null and the next encode call tries again.
            AvroSerde.Serializer serializer;

            @Override
            public byte[] encode(Object[] values) throws EncodeException {
                try {
                    if (serializer == null) {
                        // The schema id comes from the subject, the field list and the topic's
                        // Avro options, so this lookup happens once per encoder rather than once
                        // per row.
                        int id = m_avroSerde.getIdForSchema(
                                subject,
                                topic,
                                fields,
                                getAvroConfig(properties));

                        serializer = m_avroSerde.createSerializer(id);
                    }

                    // A new buffer for each call; the finally block discards it whether
                    // serialization succeeds or throws.
                    FastSerializer fs = new FastSerializer();
                    try {
                        serializer.serialize(fs, values);
                        return fs.getBytes();
                    } finally {
                        fs.discard();
                    }
                } catch (Exception e) {
                    throw new EncodeException(e);
                }
            }
        };
    }

    /**
     * Builds the Avro options from the timestamp, geography point and geography properties of the
     * topic.
     */
    public static AvroSerde.Configuration getAvroConfig(TopicProperties properties) {
        return new AvroSerde.Configuration(
                properties.get(TopicProperties.Key.CONFIG_AVRO_TIMESTAMP),
                properties.get(TopicProperties.Key.CONFIG_AVRO_GEOGRAPHY_POINT),
                properties.get(TopicProperties.Key.CONFIG_AVRO_GEOGRAPHY));
    }
}
