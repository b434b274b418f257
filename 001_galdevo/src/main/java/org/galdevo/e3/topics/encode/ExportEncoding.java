/*
 * Converts between a binary row format and topic records: decode walks a little-endian buffer of
 * length-prefixed rows and turns each into a TopicRecord, while encoder builds the same row layout
 * with a FastSerializer. Each row is an int byte count, an int that decode skips and encode sets
 * to -1, an int column count, a null bitmask and then the non-null column values in field order.
 * Encoded rows carry six internal columns before the caller's values, among them a microsecond
 * timestamp and the record id. Keys are not supported, so the factory drops the key field list.
 */
package org.galdevo.e3.topics.encode;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.galdevo.ParameterConverter;
import org.galdevo.VoltType;
import org.galdevo.e3.topics.TopicProperties;
import org.galdevo.exportclient.ExportEncoder;
import org.galdevo.exportclient.ExportRow;
import org.galdevo.messaging.FastSerializer;
import org.galdevo.serdes.FieldDescription;
import org.galdevo.types.GeographyPointValue;
import org.galdevo.types.GeographyValue;
import org.galdevo.types.TimestampType;

/**
 * Encoding for previously Export Encoded data.
 */
class ExportEncoding implements ContainerRecordEncoding {

    static final String NAME = "EXPORT";

    /**
     * Only the value field types reach the encoding; the key field list is ignored.
     */
    static final ContainerRecordEncodingFactory FACTORY = new ContainerRecordEncodingFactory() {

        @Override
        public String getName() {
            return NAME;
        }

        @Override
        public ExportEncoding create(String topic, List<FieldDescription> keyFields, List<FieldDescription> valueFields, TopicProperties properties) {
            return new ExportEncoding(topic, valueFields, properties);
        }
    };

    final String m_topic;
    /**
     * Column types in field order; they fix how many columns a row must have and how each value is
     * read or written.
     */
    final List<VoltType> m_types;
    final TopicProperties m_topicProperties;
    private final boolean m_skipInternals;


    private ExportEncoding(String topic, List<FieldDescription> fields, TopicProperties properties) {
        m_topic = topic;
        m_types = fields.stream().map(FieldDescription::type).collect(Collectors.toList());
        m_topicProperties = properties;
        // When set, decoded records omit the first six columns of each row.
        m_skipInternals = m_topicProperties.get(TopicProperties.Key.CONSUMER_SKIP_INTERNALS);
    }

    @Override
    public boolean supportsKeys() {
        return false;
    }

    /**
     * Returns an iterator that reads rows from the buffer's current position up to its limit,
     * consuming the buffer as it goes; the byte order is changed on the caller's buffer itself.
     */
    @Override
    public DecodedIterator decode(ByteBuffer buffer) throws Decoder.DecodeException {
        // Export encoded data is written in LE byte order.
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        return new DecodedIterator() {

            // Decoded eagerly while the iterator is built, so firstId is known before iteration;
            // m_first is still null here, so hasNext only checks the buffer. An empty buffer gives
            // no first record and a first id of -1, and a bad first row makes decode itself throw.
            private TopicRecord m_first = hasNext() ? next() : null;
            private final long firstId = m_first == null ? -1 : m_first.getId();


            @Override
            public boolean hasNext() {
                // A pending first record counts as an element even after the buffer is drained.
                return m_first != null || buffer.hasRemaining();
            }

            @Override
            public TopicRecord next() throws Decoder.DecodeException {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                if (m_first != null) {
                    TopicRecord result = m_first;
                    m_first = null;
                    return result;
                }
                try {
                    // The stored length counts the bytes after the length field, so adding
                    // Integer.BYTES gives where the row should end; e.g. length 40 read at
                    // position 0 ends at 44.
                    int finalPosition = buffer.position() + buffer.getInt() + Integer.BYTES;
                    buffer.getInt();
                    int columnCount = buffer.getInt();
                    // Any count that differs from the configured types is rejected; like every
                    // failure in this block it reaches the caller wrapped in a further
                    // DecodeException.
                    if (columnCount != m_types.size()) {
                        throw new Decoder.DecodeException(String.format("Schema missmatch: %s found %d columns expected %s (%d)",
                                m_topic, columnCount, m_types, m_types.size()));
                    }

                    boolean[] nulls = ExportRow.extractNullFlags(buffer, columnCount);

                    Object[] values = new Object[columnCount];
                    int i = 0;
                    for (VoltType type: m_types) {
                        // Null columns have no bytes in the row, so only non-null values advance
                        // the buffer.
                        values[i] = nulls[i] ? null : type.decodeValue(buffer);
                        ++i;
                    }

                    // Checked only when assertions are enabled; otherwise decoding carries on from
                    // the actual position, not finalPosition.
                    assert finalPosition == buffer.position() : "Expected buffer to be at position " + finalPosition + " but it is: " + buffer;

                    // Column 2 becomes the record id and column 1, in microseconds, the timestamp
                    // in milliseconds; e.g. 1500000 µs gives 1500 ms. With skipping set, the
                    // returned values start at column 6.
                    return new TopicRecord((long)values[2], TimeUnit.MICROSECONDS.toMillis((long)values[1]), null,
                            Arrays.copyOfRange(values, m_skipInternals ? 6 : 0, values.length));

                } catch (Exception e) {
                    throw new Decoder.DecodeException(e);
                }
            }

            @Override
            public long getFirstId() {
                return firstId;
            }

        };
    }

    /**
     * Each encoder appends rows to its own serializer and numbers them consecutively from firstId;
     * nullsOffset (12) is where the bitmask starts, after the length, the -1 word and the column
     * count.
     */
    @Override
    public ContainerRecordEncoder encoder(long firstId) {
        int nullsOffset = Integer.BYTES*3;
        return new ContainerRecordEncoder () {

            private final FastSerializer m_serializer = new FastSerializer(false, false);
            private long m_currentId = firstId;

            // Returns the rows added since the last complete or discard, then resets the
            // serializer for the next batch.
            @Override
            public ByteBuffer complete() {
                ByteBuffer result = m_serializer.getBuffer();
                discard();
                return result;
            }

            // Appends one row and ignores the key. Room for the length and the bitmask is skipped
            // first and both are written back at the end, because neither is known until every
            // value has been converted.
            @Override
            public void add(long timestamp, Object[] key, Object[] values) throws Encoder.EncodeException {
                // Values must match the configured types one for one, checked before any bytes are
                // written.
                if (values.length != m_types.size()) {
                    throw new Encoder.EncodeException(String.format("Expected %d values but got %d: expected types %s got %s",
                            m_types.size(), values.length, m_types, Arrays.toString(values)));
                }

                // The bitmask has one bit per column, caller values plus six internal ones,
                // rounded up to whole bytes: 3 values need 9 bits, so (3 + 7 + 6) / 8 = 2 bytes.
                try {
                    // This is sized for m_type.size plus 6 internal fields.
                    byte[] nulls = new byte[(values.length + Byte.SIZE - 1 + 6)/Byte.SIZE];
                    // 0x98 marks the first, fourth and fifth internal fields as null.
                    nulls[0] = (byte) 0x98;

                    int startPosition = m_serializer.getPosition();
                    // Leave space for the record length
                    m_serializer.setPosition(startPosition + Integer.BYTES);
                    m_serializer.writeInt(-1);
                    // The column count written includes the six internal columns.
                    m_serializer.writeInt(m_types.size() + 6);
                    // skip past the nulls bit mask
                    m_serializer.setPosition(startPosition + nullsOffset + nulls.length);

                    // Of the internal columns only the timestamp in microseconds, the id and the
                    // one-byte operation are written, matching the three zero bits at positions 1,
                    // 2 and 5 of 0x98; the others are null and take no bytes.
                    m_serializer.writeLong(TimeUnit.MILLISECONDS.toMicros(timestamp));
                    // The id advances on every add, so rows from one encoder get consecutive ids.
                    m_serializer.writeLong(m_currentId++);
                    m_serializer.write(1); // export operation insert.

                    for (int i = 0; i < values.length; ++i) {
                        VoltType type = m_types.get(i);
                        // Values are first coerced to the column's Java class, so the casts below
                        // see that class.
                        Object value = ParameterConverter.tryToMakeCompatible(type.classFromType(), values[i]);
                        if (VoltType.isVoltNullValue(value)) {
                            // Caller value i is column i + 6, with bits set most significant
                            // first: i = 0 gives byte 0, mask 0x80 >> 6 = 0x02; i = 3 gives byte
                            // 1, mask 0x80 >> 1 = 0x40.
                            int index = (i+6)/Byte.SIZE;
                            int bitShift = (i+6)%Byte.SIZE;
                            nulls[index] |= (0x80 >> bitShift);
                        }
                        else {
                            switch(type) {
                            case TINYINT:
                                m_serializer.write(((Byte)value).byteValue());
                                break;
                            case SMALLINT:
                                m_serializer.writeShort(((Short)value).shortValue());
                                break;
                            case INTEGER:
                                m_serializer.writeInt(((Integer)value).intValue());
                                break;
                            case BIGINT:
                                m_serializer.writeLong(((Long)value).longValue());
                                break;
                            case FLOAT:
                                m_serializer.writeDouble(((Double)value).doubleValue());
                                break;
                            case DECIMAL: {
                                BigDecimal bd = (BigDecimal)value;
                                byte[] bytes = bd.unscaledValue().toByteArray();
                                // Scale and length are each written as one byte, so the unscaled
                                // two's-complement bytes are capped at 127; e.g. 12.34 writes
                                // scale 2, length 2, then the two bytes of 1234.
                                if (bytes.length > 127) {
                                    throw new Encoder.EncodeException("Cannot serialize DECIMAL value: " + bd);
                                }
                                m_serializer.write(bd.scale());
                                m_serializer.write(bytes.length);
                                m_serializer.write(bytes);
                                break;
                            }
                            case TIMESTAMP:
                                ExportEncoder.encodeTimestamp(m_serializer, (TimestampType)value);
                                break;
                            case STRING:
                                m_serializer.writeString((String)value);
                                break;
                            case VARBINARY:
                                m_serializer.writeArray((byte[])value);
                                break;
                            case GEOGRAPHY_POINT:
                                ((GeographyPointValue) value).serialize(m_serializer);
                                break;
                            case GEOGRAPHY: {
                                // The geography value is prefixed with its byte length, which is
                                // only known after serializing, so four bytes are reserved and
                                // filled in afterwards.
                                int lenPosition = m_serializer.getPosition();
                                // reserve 4 bytes for the length of the buffer
                                m_serializer.setPosition(lenPosition + 4);
                                // write the geography value
                                ((GeographyValue) value).serialize(m_serializer);
                                int endPosition = m_serializer.getPosition();
                                m_serializer.setPosition(lenPosition);
                                m_serializer.writeInt(endPosition - lenPosition - 4);
                                m_serializer.setPosition(endPosition);
                                break;
                            }
                            default:
                                throw new Encoder.EncodeException("Unsupported type: " + type);
                            }
                        }
                    }

                    // Back-fill the row length, which excludes its own four bytes to match decode,
                    // then the finished bitmask, and return to the row end for the next add.
                    int endPosition = m_serializer.getPosition();
                    m_serializer.setPosition(startPosition);
                    m_serializer.writeInt(endPosition - startPosition - Integer.BYTES);
                    m_serializer.setPosition(startPosition + nullsOffset);
                    m_serializer.write(nulls);
                    m_serializer.setPosition(endPosition);
                }
                catch (Encoder.EncodeException e) {
                    // Encoding errors pass through unchanged; any other exception, such as a
                    // failed cast, is wrapped.
                    throw e;
                }
                catch (Exception e) {
                    throw new Encoder.EncodeException(e);
                }
            }

            // Drops everything written since the last complete; the id counter keeps its value.
            @Override
            public void discard() {
                m_serializer.discard();
            }
        };
    }
}
