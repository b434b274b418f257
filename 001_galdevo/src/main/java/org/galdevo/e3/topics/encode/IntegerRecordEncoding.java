/*
 * Handles topic values made of a single INTEGER field as a raw four-byte int. Both factory methods
 * check the field list when called and throw IllegalArgumentException for anything but exactly one
 * INTEGER field, so a mismatch surfaces at setup rather than per record.
 */
package org.galdevo.e3.topics.encode;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.List;

import org.galdevo.VoltType;
import org.galdevo.e3.topics.TopicProperties;
import org.galdevo.serdes.EncodeFormat;
import org.galdevo.serdes.FieldDescription;

public class IntegerRecordEncoding implements RecordEncoding {

    @Override
    public String getName() {
        return EncodeFormat.INT.name();
    }

    @Override
    public Decoder createValueDecoder(String topic, List<FieldDescription> fields, TopicProperties properties) {

        if (fields.size() == 1 && fields.get(0).type() == VoltType.INTEGER) {
            return new Decoder() {
                @Override
                public Object[] decode(ByteBuffer data) throws DecodeException {
                    try {
                        // Reads four bytes at the buffer's current position in the buffer's own
                        // byte order; fewer than four remaining bytes becomes a DecodeException.
                        return new Object[]{data.getInt()};
                    } catch (BufferUnderflowException bue) {
                        throw new DecodeException("IntegerRecordEncoding decode error", bue);
                    }
                }
            };
        } else {
            throw new IllegalArgumentException("There must be one integer decode field for IntegerRecordEncoding.");
        }
    }

    @Override
    public Encoder createValueEncoder(String topic, List<FieldDescription> fields,TopicProperties properties) {

        if (fields.size() == 1 && fields.get(0).type() == VoltType.INTEGER) {
            return new Encoder() {
                @Override
                public byte[] encode(Object[] values) throws Encoder.EncodeException {
                    // A null array or null first value encodes to null rather than bytes; only the
                    // first element is looked at, so extra values are ignored, and an empty array
                    // throws ArrayIndexOutOfBoundsException.
                    if (values == null || values[0] == null) {
                        return null;
                    } else if (values[0] instanceof Integer) {
                        // A freshly allocated buffer is big-endian, e.g. 258 becomes 00 00 01 02.
                        ByteBuffer buf = ByteBuffer.allocate(4);
                        buf.putInt((Integer) values[0]);
                        return buf.array();
                    } else {
                        throw new Encoder.EncodeException("The value is not an integer for IntegerRecordEncoding encode.");
                    }
                }
            };
        } else {
            throw new IllegalArgumentException("There must be one integer encode field for IntegerRecordEncoding.");
        }
    }
}
