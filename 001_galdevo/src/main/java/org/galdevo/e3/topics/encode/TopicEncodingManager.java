/*
 * Keeps name-keyed registries of container encoding factories, record codecs and record
 * containers, and assembles them into per-topic encodings. Callers resolve key and value formats
 * from topic properties and field lists. getEncoding then looks up the container and codecs by
 * name and wraps them in a CompositeEncoding. Each CompositeEncoding creates InternalDecoder and
 * InternalEncoder objects that capture its codecs at that moment, so updateRecordEncodings affects
 * only the decoders and encoders made afterwards. The registries are concurrent maps, and
 * registering a name that is already present throws instead of replacing the entry.
 */
package org.galdevo.e3.topics.encode;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;

import org.galdevo.e3.topics.TopicProperties;
import org.galdevo.serdes.EncodeFormat;
import org.galdevo.serdes.FieldDescription;

public class TopicEncodingManager
{
    // Manage all pluggable stuff
    private final Map<String, ContainerRecordEncodingFactory> m_encodings = new ConcurrentHashMap<>();

    /**
     * Record codecs keyed by their getName. Lookups use EncodeFormat names from formatNameFor, so
     * a codec is found only when its name equals one of those.
     */
    private final Map<String, RecordEncoding> m_objectEncodings = new ConcurrentHashMap<>();

    /**
     * Record containers keyed by getName and looked up by the container name that callers pass in.
     */
    private final Map<String, RecordsContainer> m_containers = new ConcurrentHashMap<>();

    public TopicEncodingManager()
    {
        // The built-ins are registered during construction, so registering another codec later
        // under one of their names throws.
        registerBuiltins();
    }

    /**
     * Each registration throws on a name clash, so calling this a second time on the same manager
     * fails at its first entry.
     */
    void registerBuiltins()
    {
        registerEncoding(ExportEncoding.FACTORY);

        registerContainer(new KafkaContainer());

        registerObjectEncoding(new CsvRecordEncoding());
        registerObjectEncoding(new AvroRecordEncoding());
        registerObjectEncoding(new JsonRecordEncoding());
        registerObjectEncoding(new IntegerRecordEncoding());
        registerObjectEncoding(new LongRecordEncoding());
        registerObjectEncoding(new DoubleRecordEncoding());
        registerObjectEncoding(new StringRecordEncoding());

        registerObjectEncoding(new ByteArrayRecordEncoding());
    }

    //*******************************************************************************************
    // Register a container record encoding factory.  Throws if already registered.
    //*******************************************************************************************
    void registerEncoding(ContainerRecordEncodingFactory encodingFactory)
    {
        // putIfAbsent checks and inserts in one atomic step, so two concurrent registrations of
        // the same name cannot both succeed; the first one stays.
        ContainerRecordEncodingFactory existing = m_encodings.putIfAbsent(encodingFactory.getName(), encodingFactory);
        if (existing != null) {
            throw new IllegalArgumentException("Encoding with name " + encodingFactory.getName()
                + " is already registered: " + existing);
        }
    }

    //*******************************************************************************************
    // Register an object encoder
    //*******************************************************************************************
    public void registerObjectEncoding(RecordEncoding encoding)
    {
        // The same atomic check-and-insert as for factories, applied to the codec registry.
        RecordEncoding existing = m_objectEncodings.putIfAbsent(encoding.getName(), encoding);
        if (existing != null) {
            throw new IllegalArgumentException("Object encoding with name " + encoding.getName()
                + " is already registered: " + existing);
        }
    }

    //*******************************************************************************************
    // Register a container/transport encoder
    //*******************************************************************************************
    public void registerContainer(RecordsContainer container)
    {
        // The same atomic check-and-insert, applied to the container registry.
        RecordsContainer existing =  m_containers.putIfAbsent(container.getName(), container);
        if (existing != null) {
            throw new IllegalArgumentException("Container with name " + container.getName()
                + " is already registered: " + existing);
        }
    }

    //*******************************************************************************************
    // Return a transcoder
    //*******************************************************************************************
    public TopicTranscoder getTranscoder(String topic, boolean isOpaque)
    {
        // Opaque topics get a transcoder that copies bytes without decoding them; other topics get
        // one bound to this manager and the topic. Each call returns a new instance because the
        // opaque transcoder holds buffered bytes.
        return isOpaque
                ? new OpaqueTopicTranscoder()
                : new DefaultTopicTranscoder(this, topic);
    }

    //*******************************************************************************************
    /**
     * Get an encoding based on the encoding name.
     */
    //*******************************************************************************************
    ContainerRecordEncoding getEncoding(String encodingName, String topic, List<FieldDescription> keyFields,
                                        List<FieldDescription> valueFields, TopicProperties properties)
    {
        // Uses the factory registry, which is separate from the container registry used by the
        // name-based getEncoding overload.
        ContainerRecordEncodingFactory factory = m_encodings.get(encodingName);
        if (factory == null) {
            throw new IllegalArgumentException("Unsupported encoding type: " + encodingName);
        }
        return factory.create(topic, keyFields, valueFields, properties);
    }

    //*******************************************************************************************
    /**
     * Get an encoding to be used in the consumer client
     */
    //*******************************************************************************************
    public ContainerRecordEncoding getConsumerEncoding(String containerName, String topic, List<FieldDescription> keyFields,
                                                       List<FieldDescription> valueFields, TopicProperties properties)
    {
        // Both formats come from the consumer settings. UNDEFINED is turned into a concrete format
        // later, in formatNameFor.
        EncodeFormat keyFormat = properties.getConsumerKeyFormat();
        EncodeFormat valueFormat = properties.getConsumerValueFormat();
        return getEncoding(containerName, topic, keyFields, valueFields, keyFormat, valueFormat, properties);
    }

    //*******************************************************************************************
    /**
     * Get an encoding for a producer client.  The key format is always UNDEFINED, which
     * picks a key encoding based on the key fields.
     */
    //*******************************************************************************************
    public ContainerRecordEncoding getProducerEncoding(String containerName, String topic, List<FieldDescription> keyFields,
                                                       List<FieldDescription> valueFields, TopicProperties properties)
    {
        EncodeFormat valueFormat = properties.getProducerValueFormat();
        // With UNDEFINED, a single key field picks its codec from its type, and several key fields
        // pick CSV.
        return getEncoding(containerName, topic, keyFields, valueFields, EncodeFormat.UNDEFINED, valueFormat, properties);
    }

    RecordEncoding getConsumerKeyEncoding(List<FieldDescription> keyFields, TopicProperties properties)
    {
        EncodeFormat keyFormat = properties.getConsumerKeyFormat();

        // Returns null rather than throwing when no codec has the resolved name. With no key
        // fields, the lookup uses the name of UNDEFINED.
        return m_objectEncodings.get(formatNameFor(keyFormat, keyFields));
    }

    RecordEncoding getConsumerValueEncoding(List<FieldDescription> valueFields, TopicProperties properties)
    {
        EncodeFormat valueFormat = properties.getConsumerValueFormat();
        // Resolves the value codec the same way as the key codec, but from the consumer value
        // format.
        return m_objectEncodings.get(formatNameFor(valueFormat, valueFields));
    }

    //*******************************************************************************************
    // Resolve formats and get an encoding
    //*******************************************************************************************
    private ContainerRecordEncoding getEncoding(String containerName, String topic, List<FieldDescription> keyFields,
                                                List<FieldDescription> valueFields, EncodeFormat keyFormat,
                                                EncodeFormat valueFormat, TopicProperties properties)
    {

        // Converts both formats to codec names before delegating to the name-based overload.
        return getEncoding(containerName, topic, formatNameFor(keyFormat, keyFields), keyFields,
                formatNameFor(valueFormat, valueFields), valueFields, properties
        );
    }

    //*******************************************************************************************
    // Get record encoding format
    //*******************************************************************************************
    private static String formatNameFor(EncodeFormat format, List<FieldDescription> fields)
    {
        // For null or empty fields this yields the name of UNDEFINED, whatever format was
        // requested.
        return getEffectiveFormat(format, fields).name();
    }

    //*******************************************************************************************
    // Get effective record format
    //*******************************************************************************************
    public static EncodeFormat getEffectiveFormat(EncodeFormat format, List<FieldDescription> fields)
    {
        // No fields means nothing to encode, so UNDEFINED is returned even when a concrete format
        // was configured.
        if (fields == null || fields.isEmpty()) {
            return EncodeFormat.UNDEFINED;
        }

        // Only UNDEFINED is inferred. An explicit format is kept even if it does not fit the
        // fields, and the codec factory then rejects it; for example, LONG with two fields throws
        // IllegalArgumentException in LongRecordEncoding.
        if (format == EncodeFormat.UNDEFINED) {
            if (fields.size() == 1) {
                // A single field takes the format that EncodeFormat.forType maps to its type.
                format = EncodeFormat.forType(fields.get(0).type());
            } else {
                // Two or more fields fall back to CSV.
                format = EncodeFormat.CSV;
            }
        }

        return format;
    }

    //*******************************************************************************************
    // Get concrete encoding CompositeEncoding
    //*******************************************************************************************
    ContainerRecordEncoding getEncoding(String containerName, String topic,
                                        String keyEncodingName, List<FieldDescription> keyFields,
                                        String valueEncodingName, List<FieldDescription> valueFields,
                                        TopicProperties properties)
    {

        // The container is looked up first, so an unknown container name is reported before any
        // codec problem.
        RecordsContainer container = m_containers.get(containerName);
        if (container == null) {
            throw new IllegalArgumentException("Unsupported container type: " + containerName);
        }

        RecordEncoding valueEncoding = null;
        // A value codec is looked up only when there is a name and at least one value field.
        // Otherwise valueEncoding stays null, and the value side of each record gets no encoder or
        // decoder.
        if (valueEncodingName != null && valueFields != null && !valueFields.isEmpty()) {
            valueEncoding = m_objectEncodings.get(valueEncodingName);
            if (valueEncoding == null) {
                throw new IllegalArgumentException("Unsupported value record encoding type: " + valueEncodingName);
            }
        }

        RecordEncoding keyEncoding = null;
        // Key codecs are resolved only for containers that support keys. For other containers
        // keyEncoding stays null even when key fields and a name are given, so keys are passed to
        // the builder as null on encode and returned as null on decode.
        if (container.supportsKeys()) {
            if (keyEncodingName != null && keyFields != null && !keyFields.isEmpty()) {
                keyEncoding = m_objectEncodings.get(keyEncodingName);
                if (keyEncoding == null) {
                    throw new IllegalArgumentException("Unsupported key record encoding type: " + keyEncodingName);
                }
            }
        }

        // The composite keeps references to the given field lists and properties, not copies.
        return new CompositeEncoding(topic, container, keyEncoding, keyFields, valueEncoding, valueFields, properties);
    }

    //*******************************************************************************************
    /**
     * Composite encoding
     */
    //*******************************************************************************************
    private final static class CompositeEncoding
        implements ContainerRecordEncoding
    {
        private final String m_topic;
        private final RecordsContainer m_container;

        /**
         * These five fields are set at construction and replaced only by updateRecordEncodings.
         * decode and encoder read them under the same lock, so each read sees one consistent set.
         */
        private RecordEncoding m_keyEncoding;
        private List<FieldDescription> m_keyFields;

        private RecordEncoding m_valueEncoding;
        private List<FieldDescription> m_valueFields;

        private TopicProperties m_properties;

        CompositeEncoding(String topic, RecordsContainer container,
                          RecordEncoding keyEncoding, List<FieldDescription> keyFields,
                          RecordEncoding valueEncoding, List<FieldDescription> valueFields,
                          TopicProperties properties)
        {
            m_topic = topic;
            m_container = container;

            m_keyEncoding = keyEncoding;
            m_keyFields = keyFields;

            m_valueEncoding = valueEncoding;
            m_valueFields = valueFields;

            m_properties = properties;
        }

        @Override
        public boolean supportsKeys()
        {
            // Delegates to the container, which is final and never replaced, so no lock is taken.
            return m_container.supportsKeys();
        }

        @Override
        public synchronized void updateRecordEncodings(RecordEncoding keyEncoding, List<FieldDescription> keyFields,
                                                       RecordEncoding valueEncoding, List<FieldDescription> valueFields,
                                                       TopicProperties properties)
        {
            // All five fields are swapped under the instance lock, so a concurrent decode or
            // encoder call sees either the old set or the new one, never a mix. Iterators and
            // encoders that already exist keep the codecs they were built with.
            m_keyEncoding = keyEncoding;
            m_keyFields = keyFields;

            m_valueEncoding = valueEncoding;
            m_valueFields = valueFields;

            m_properties = properties;
        }

        @Override
        public synchronized DecodedIterator decode(ByteBuffer buffer)
        {
            // Each call returns a fresh iterator over the buffer, with decoders created now from
            // the current codecs.
            return new InternalDecoder(m_topic, m_container, m_keyEncoding, m_keyFields, m_valueEncoding, m_valueFields, m_properties, buffer);
        }

        @Override
        public synchronized ContainerRecordEncoder encoder(long firstId)
        {
            // Each encoder gets its own builder that starts at firstId.
            return new InternalEncoder(m_topic, m_container, m_keyEncoding, m_keyFields, m_valueEncoding, m_valueFields, m_properties, firstId);
        }

        //*******************************************************************************************
        //*******************************************************************************************
        private final static class InternalDecoder
            implements DecodedIterator
        {
            private final List<FieldDescription> m_keyFields;
            private final List<FieldDescription> m_valueFields;

            private final RecordsContainer.ContainerIterator m_iter;
            private final Decoder m_keyDecoder;
            private final Decoder m_valueDecoder;

            InternalDecoder(String topic, RecordsContainer container,
                            RecordEncoding keyEncoding, List<FieldDescription> keyFields,
                            RecordEncoding valueEncoding, List<FieldDescription> valueFields,
                            TopicProperties properties, ByteBuffer buffer)
            {

                m_keyFields = keyFields;
                m_valueFields = valueFields;

                // Decoders are created once per iterator, not once per record; a null encoding
                // leaves its decoder null.
                m_iter = container.createIterator(buffer);
                m_keyDecoder = keyEncoding != null ? keyEncoding.createKeyDecoder(topic, m_keyFields, properties) : null;
                m_valueDecoder = valueEncoding == null ? null : valueEncoding.createValueDecoder(topic, m_valueFields, properties);
            }

            @Override
            public long getFirstId()
            {
                return m_iter.getFirstId();
            }

            @Override
            public boolean hasNext()
            {
                return m_iter.hasNext();
            }

            @Override
            public TopicRecord next() throws Decoder.DecodeException
            {
                // Checking hasNext first makes an exhausted iterator throw NoSuchElementException,
                // as the Iterator contract requires, whatever the container iterator would do.
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }

                ContainerRecord record = m_iter.next();

                Object[] key = decode(m_keyDecoder, record.getKey(), m_keyFields);
                Object[] value = decode(m_valueDecoder, record.getValue(), m_valueFields);

                return new TopicRecord(record.getId(), record.getTimestamp(), key, value);
            }

            private Object[] decode(Decoder decoder, ByteBuffer buffer, List<FieldDescription> fields)
                throws Decoder.DecodeException
            {
                // There are three cases. With no decoder the result is null. A record with no
                // buffer for this side gives an array of nulls sized to the field list, so three
                // value fields give {null, null, null}. Otherwise the decoder parses the bytes.
                return decoder == null ? null
                        : buffer == null ? new Object[fields.size()]    // null record
                        : decoder.decode(buffer);                       // data record
            }
        }

        //*******************************************************************************************
        //*******************************************************************************************
        private final static class InternalEncoder
            implements ContainerRecordEncoder
        {
            private final String m_topic;
            private final RecordsContainer.Builder m_builder;
            private Encoder m_keyEncoder;
            private Encoder m_valueEncoder;

            InternalEncoder(String topic, RecordsContainer container,
                            RecordEncoding keyEncoding, List<FieldDescription> keyFields,
                            RecordEncoding valueEncoding, List<FieldDescription> valueFields,
                            TopicProperties properties, long firstId)
            {
                m_topic = topic;
                // The builder is created once and kept, so every record added goes into one
                // container that starts at firstId.
                m_builder = container.builder(firstId);
                // Encoders are built through updateEncoders, so a later call can switch codecs
                // partway through a batch without a new builder.
                updateEncoders(keyEncoding, keyFields, valueEncoding, valueFields, properties);
            }

            @Override
            public ByteBuffer complete()
            {
                discard();
                return m_builder.build();
            }

            @Override
            public void discard()
            {
                // nothing
            }

            @Override
            public void updateEncoders(RecordEncoding keyEncoding, List<FieldDescription> keyFields,
                                       RecordEncoding valueEncoding, List<FieldDescription> valueFields,
                                       TopicProperties properties)
            {
                // A null encoding leaves that encoder null, so that side of every later record
                // reaches the builder as null bytes.
                m_keyEncoder = keyEncoding == null ? null : keyEncoding.createKeyEncoder(m_topic, keyFields, properties);
                m_valueEncoder = valueEncoding == null ? null : valueEncoding.createValueEncoder(m_topic, valueFields, properties);
            }

            @Override
            public void add(long timestamp, Object[] key, Object[] value)
                throws Encoder.EncodeException
            {
                // Both key and value are encoded before the builder is called, so an
                // EncodeException from either one means add is never called for this record.
                m_builder.add(timestamp, encode(m_keyEncoder, key), encode(m_valueEncoder, value));
            }

            private byte[] encode(Encoder encoder, Object[] objects)
                    throws Encoder.EncodeException
            {
                // Returns null without calling the encoder when there is no encoder or no objects.
                return encoder == null || objects == null ? null : encoder.encode(objects);
            }
        }
    }
}
