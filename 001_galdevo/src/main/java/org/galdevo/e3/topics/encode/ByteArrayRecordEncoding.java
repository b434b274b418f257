/*
 * Passes a single VARBINARY column through as the whole record payload, both when decoding and
 * when encoding. Both factory methods reject any field list that is not exactly one VARBINARY
 * field, so the per-record code can assume a one-element row.
 */
package org.galdevo.e3.topics.encode;

import java.nio.ByteBuffer;
import java.util.List;

import org.galdevo.VoltType;
import org.galdevo.e3.topics.TopicProperties;
import org.galdevo.serdes.EncodeFormat;
import org.galdevo.serdes.FieldDescription;

/**
 * Encode/decode a single VARBINARY field as raw bytes.
 */
public class ByteArrayRecordEncoding implements RecordEncoding {

    @Override
    public String getName() {
        return EncodeFormat.BYTEARRAY.name();
    }

    @Override
    public Decoder createValueDecoder(
            String topic,
            List<FieldDescription> fields,
            TopicProperties properties)
    {
        if (fields.size() != 1 || fields.get(0).type() != VoltType.VARBINARY) {
            throw new IllegalArgumentException("The number of fields must be one byte[] for ByteArrayRecordEncoding decode.");
        }

        return new Decoder() {
            @Override
            public Object[] decode(ByteBuffer data) throws DecodeException {
                Object[] result = new Object[1];
                // Takes every remaining byte and moves the buffer to its limit; an empty buffer
                // yields a zero-length array, not null.
                byte[] arr = new byte[data.remaining()];
                data.get(arr);
                result[0] = arr;
                return result;
            }
        };
    }

    @Override
    public Encoder createValueEncoder(
            String topic,
            List<FieldDescription> fields,
            TopicProperties properties) {
        if (fields.size() != 1 || fields.get(0).type() != VoltType.VARBINARY) {
            throw new IllegalArgumentException("The number of fields must be one byte[] for ByteArrayRecordEncoding encode.");
        }

        return new Encoder() {
            @Override
            public byte[] encode(Object[] values) throws EncodeException {
                // A null row or a null single value encodes to null rather than to an empty array.
                if (values == null || values[0] == null) {
                    return null;
                }

                if (values[0] instanceof byte[]) {
                    // The caller's array itself is returned, so later changes to it show in the
                    // encoded bytes.
                    return (byte[])values[0];
                }

                if (values[0] instanceof ByteBuffer) {
                    ByteBuffer buf = (ByteBuffer)values[0];
                    // Copies from position to limit and moves the position to the limit, so
                    // encoding the same buffer again without rewinding yields an empty array.
                    byte[] arr = new byte[buf.remaining()];
                    buf.get(arr);
                    return arr;
                }

                throw new EncodeException("The value is not a byte[] or ByteBuffer for ByteArrayRecordEncoding encode.");
            }
        };
    }
}
