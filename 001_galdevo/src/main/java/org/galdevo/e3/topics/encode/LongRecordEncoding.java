/*
 * Converts a single BIGINT field to an 8-byte value and back. Both factory methods check the field
 * list before returning an anonymous decoder or encoder, so a schema that does not fit fails when
 * the coder is created rather than on each record. The returned coders keep no state of their own.
 */
package org.galdevo.e3.topics.encode;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.List;

import org.galdevo.VoltType;
import org.galdevo.e3.topics.TopicProperties;
import org.galdevo.serdes.EncodeFormat;
import org.galdevo.serdes.FieldDescription;

public class LongRecordEncoding
    implements RecordEncoding
{
    @Override
    public String getName()
    {
        // The manager's codec registry is keyed by this name, so it must equal the format name
        // requested for this encoding.
        return EncodeFormat.LONG.name();
    }

    @Override
    public Decoder createValueDecoder(String topic, List<FieldDescription> fields, TopicProperties properties)
    {
        // Exactly one field of type BIGINT is accepted; two fields, or one field of another type,
        // take the IllegalArgumentException branch.
        if (fields.size() == 1 && fields.get(0).type() == VoltType.BIGINT) {

            return new Decoder() {
                @Override
                public Object[] decode(ByteBuffer data) throws DecodeException
                {
                    try {
                        Object result[] = new Object[1];
                        // Reads 8 bytes from the current position in the buffer's own byte order
                        // and advances the position; any bytes after them are left unread.
                        result[0] = data.getLong();
                        return result;
                    }
                    catch(BufferUnderflowException bufe) {
                        throw new DecodeException("LongRecordEncoding decode error", bufe);
                    }
                }
            };

        } else {
            throw new IllegalArgumentException("There must be one long decode field for LongRecordEncoding.");
        }
    }

    @Override
    public Encoder createValueEncoder(String topic, List<FieldDescription> fields, TopicProperties properties)
    {
        if (fields.size() == 1 && fields.get(0).type() == VoltType.BIGINT) {

            return new Encoder() {
                @Override
                public byte[] encode(Object[] values) throws EncodeException
                {
                    // A null array or a null first value yields null instead of bytes, and
                    // InternalEncoder passes that null on to the builder unchanged.
                    if (values == null || values[0] == null) {
                        return null;
                    }
                    else if (values[0] instanceof Long) {
                        // A newly allocated ByteBuffer is big-endian, so 1L encodes as seven zero
                        // bytes followed by 0x01.
                        ByteBuffer buf = ByteBuffer.allocate(8);
                        buf.putLong((Long) values[0]);
                        return buf.array();
                    }
                    else {
                        throw new EncodeException("The value is not a long for LongRecordEncoding encode.");
                    }
                }
            };

        } else {
            throw new IllegalArgumentException("There must be one long encode field for LongRecordEncoding.");
        }
    }
}
