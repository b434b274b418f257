/*
 * Encodes and decodes a single FLOAT field as an eight-byte binary double. Both factory methods
 * reject any field list other than exactly one FLOAT field.
 */
package org.galdevo.e3.topics.encode;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.List;

import org.galdevo.VoltType;
import org.galdevo.e3.topics.TopicProperties;
import org.galdevo.serdes.EncodeFormat;
import org.galdevo.serdes.FieldDescription;

/**
 * Double encoded as a binary double
 */
class DoubleRecordEncoding implements RecordEncoding {

    @Override
    public String getName() {
        return EncodeFormat.DOUBLE.name();
    }

    @Override
    public Decoder createValueDecoder(String topic, List<FieldDescription> fields, TopicProperties properties) {
        if (fields.size() != 1 || fields.get(0).type() != VoltType.FLOAT) {
            throw new IllegalArgumentException("There must be one float decode field for DoubleRecordEncoding.");
        }
        return new Decoder() {
            @Override
            public Object[] decode(ByteBuffer data) throws DecodeException {
                try {
                    Object[] result = new Object[1];
                    // Reads eight bytes at the buffer's position in its byte order and advances
                    // it; extra bytes stay unread, and fewer than eight raise a DecodeException.
                    result[0] = data.getDouble();
                    return result;
                } catch (BufferUnderflowException e) {
                    throw new DecodeException("LongRecordEncoding decode error", e);
                }
            }
        };
    }

    @Override
    public Encoder createValueEncoder(String topic, List<FieldDescription> fields, TopicProperties properties) {
        if (fields.size() != 1 || fields.get(0).type() != VoltType.FLOAT) {
            throw new IllegalArgumentException("There must be one float encode field for DoubleRecordEncoding.");
        }
        return new Encoder() {
            @Override
            public byte[] encode(Object[] value) throws EncodeException {
                // A null row or a null value encodes to null.
                if (value == null || value[0] == null) {
                    return null;
                }

                // Only a boxed Double is accepted; a Float, a Long or any other type raises an
                // EncodeException.
                if (value[0] instanceof Double) {
                    // A newly allocated buffer is big-endian, so 1.0 encodes as the bytes 3F F0 00
                    // 00 00 00 00 00.
                    ByteBuffer buf = ByteBuffer.allocate(8);
                    buf.putDouble((double)value[0]);
                    return buf.array();
                }
                else {
                    throw new EncodeException("The value is not a long for LongRecordEncoding encode.");
                }
            }
        };
    }
}
