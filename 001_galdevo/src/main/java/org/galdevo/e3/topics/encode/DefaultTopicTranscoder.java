/*
 * Re-encodes blocks of exported rows into the Kafka container format, choosing which columns
 * become keys and which become values from the topic's consumer properties. Each transcode call
 * decodes a block with the export container encoding and adds every record to one result being
 * built; getResult finishes that result and reset drops it. When a block's schema generation
 * differs from the last one seen, the source decoding is fetched again and the result encoder is
 * created or switched to new key and value encodings, so rows already added stay in the result in
 * progress.
 */
package org.galdevo.e3.topics.encode;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.annotation_voltpatches.concurrent.NotThreadSafe;

import org.galdevo.VoltType;
import org.galdevo.e3.consumer.PollBlock;
import org.galdevo.e3.topics.TopicProperties;
import org.galdevo.exportclient.ExportRowSchema;
import org.galdevo.serdes.FieldDescription;

/**
 * TopicTranscoder implementation that dictates how topic record transcoding is accomplished
 * between generations.
 */
@NotThreadSafe
class DefaultTopicTranscoder implements TopicTranscoder {

    private final TopicEncodingManager m_manager;
    private final String m_topic;
    /**
     * Starts at -1 so that the first block with any other generation sets up m_source and
     * m_resultEncoder.
     */
    private long m_lastGeneration = -1;
    private ContainerRecordEncoding m_source;
    private ResultEncoder m_resultEncoder;

    /**
     * Pairs each schema column name with its type by position; the list is sized by the types, so
     * names must be at least as long.
     */
    private static List<FieldDescription> getFields(PollBlock block) {
        ExportRowSchema schema = block.getSchema();
        List<String> names = schema.names;
        List<VoltType> types = schema.types;
        int size = types.size();
        List<FieldDescription> fields = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            fields.add(new FieldDescription(names.get(i), types.get(i)));
        }
        return fields;
    }

    DefaultTopicTranscoder(TopicEncodingManager manager, String topic) {
        m_manager = manager;
        m_topic = topic;
    }

    @Override
    public void transcode(PollBlock block) throws Encoder.EncodeException, Decoder.DecodeException {

        try {
            // Setup runs only when the generation changes, so blocks sharing a schema reuse the
            // decoding and column mapping of the first of them.
            if (block.getSchema().generation != m_lastGeneration) {
                List<FieldDescription> fields = getFields(block);
                // No key schema is given; decoded records carry every column in their values, and
                // ResultEncoder splits them into key and value.
                m_source = m_manager.getEncoding("EXPORT", m_topic, null, fields, block.getTopicProperties());
                if (m_resultEncoder == null) {
                    m_resultEncoder = ResultEncoder.create(m_manager, block, fields, m_topic);
                }
                else {
                    // The existing encoder is updated rather than replaced, so a result holding
                    // rows from an earlier generation can keep growing.
                    m_resultEncoder.update(m_manager, block, fields);
                }
                // Set only after setup succeeds, so a failure during setup leaves the old
                // generation and setup is tried again on the next block.
                m_lastGeneration = block.getSchema().generation;
            }
            ContainerRecordEncoding.DecodedIterator source = m_source.decode(block.b());
            while (source.hasNext()) {
                m_resultEncoder.add(source.next());
            }
        }
        // Discard any partially encoded result before propagating the failure
        catch (Throwable e) {
            // Null when the failure happened before the first result encoder was created.
            if (m_resultEncoder != null) {
                m_resultEncoder.reset();
            }
            throw e;
        }
    }

    @Override
    public ByteBuffer getResult() {
        // Null before any block has been set up, and also when no record was added since the last
        // completion.
        return m_resultEncoder == null ? null : m_resultEncoder.complete();
    }

    @Override
    public void reset() {
        if (m_resultEncoder != null) {
            m_resultEncoder.reset();
        }
    }

    private static class ResultEncoder {
        private final ContainerRecordEncoding m_resultEncoding;
        private int[] m_keyColumnIndexes;
        private int[] m_valueColumnIndexes;
        private ContainerRecordEncoding.ContainerRecordEncoder m_encoder;

        /**
         * Splits the columns into key and value columns using the consumer key, value and
         * skip-internals properties, then gets the Kafka container encoding for those two field
         * lists.
         */
        static ResultEncoder create(
                TopicEncodingManager manager,
                PollBlock block,
                List<FieldDescription> allValueFields,
                String topic)
        {
            TopicProperties properties = block.getTopicProperties();
            TranscoderColumnInfo info = new TranscoderColumnInfo(
                    allValueFields,
                    properties.get(TopicProperties.Key.CONSUMER_KEY),
                    properties.get(TopicProperties.Key.CONSUMER_VALUE),
                    properties.get(TopicProperties.Key.CONSUMER_SKIP_INTERNALS));

            ContainerRecordEncoding encoding = manager.getConsumerEncoding(
                    EncodingUtils.CONTAINER_KAFKA,
                    topic,
                    info.getKeyFields(),
                    info.getValueFields(),
                    properties);

            return new ResultEncoder(info.getKeyColumnIndexes(), info.getValueColumnIndexes(), encoding);
        }

        private ResultEncoder(int[] keyColumns, int[] valueColumns, ContainerRecordEncoding encoding) {
            m_keyColumnIndexes = keyColumns;
            m_valueColumnIndexes = valueColumns;
            m_resultEncoding = encoding;
        }

        void update(
                TopicEncodingManager manager,
                PollBlock block,
                List<FieldDescription> allValueFields)
        {
            TopicProperties properties = block.getTopicProperties();
            TranscoderColumnInfo info = new TranscoderColumnInfo(
                    allValueFields,
                    properties.get(TopicProperties.Key.CONSUMER_KEY),
                    properties.get(TopicProperties.Key.CONSUMER_VALUE),
                    properties.get(TopicProperties.Key.CONSUMER_SKIP_INTERNALS));

            RecordEncoding keyEncoding = manager.getConsumerKeyEncoding(
                    info.getKeyFields(),
                    properties);

            RecordEncoding valueEncoding = manager.getConsumerValueEncoding(
                    info.getValueFields(),
                    properties);

            // The container encoding kept from create must accept new record encodings, since the
            // interface default throws UnsupportedOperationException.
            m_resultEncoding.updateRecordEncodings(
                    keyEncoding,
                    info.getKeyFields(),
                    valueEncoding,
                    info.getValueFields(),
                    properties);

            // An encoder already holding rows switches encodings in place; with none, the next add
            // creates one from the updated container encoding.
            if (m_encoder != null) {
                m_encoder.updateEncoders(
                        keyEncoding,
                        info.getKeyFields(),
                        valueEncoding,
                        info.getValueFields(),
                        properties);
            }
            m_keyColumnIndexes = info.getKeyColumnIndexes();
            m_valueColumnIndexes = info.getValueColumnIndexes();
        }

        /**
         * Clearing m_encoder makes the next add start a new result.
         */
        ByteBuffer complete() {
            ByteBuffer buffer = null;
            if (m_encoder != null) {
                buffer = m_encoder.complete();
                m_encoder = null;
            }
            return buffer;
        }

        /*
         * TopicRecord has values for all the columns. We filter here
         */
        void add(TopicRecord record) throws Encoder.EncodeException {
            if (m_encoder == null) {
                // A result takes its id from the first record added to it.
                m_encoder = m_resultEncoding.encoder(record.getId());
            }

            Object[] row = record.getValue();
            m_encoder.add(
                    record.getTimestamp(),
                    filter(row, m_keyColumnIndexes),
                    filter(row, m_valueColumnIndexes));
        }

        void reset() {
            if (m_encoder != null) {
                m_encoder.discard();
                m_encoder = null;
            }
        }

        /**
         * Null indexes pass the whole row through as the same array, and an empty index list
         * yields null. Otherwise columns are picked in index order: row [a, b, c] with indexes {2,
         * 0} gives [c, a].
         */
        private Object[] filter(Object[] recordValues, int[] columnIndexes) {
            if (columnIndexes == null) {
                return recordValues;
            }

            if (columnIndexes.length == 0) {
                return null;
            }

            Object[] result = new Object[columnIndexes.length];
            int resultIndex = 0;
            for (int columnIndex : columnIndexes) {
                result[resultIndex++] = recordValues[columnIndex];
            }

            return result;
        }
    }
}
