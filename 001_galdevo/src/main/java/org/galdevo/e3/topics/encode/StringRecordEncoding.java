/*
 * Maps a single field to and from UTF-8 text, whatever type that field declares. The factories
 * check only the field count, and the returned coders keep no state.
 */
package org.galdevo.e3.topics.encode;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.galdevo.e3.topics.TopicProperties;
import org.galdevo.serdes.EncodeFormat;
import org.galdevo.serdes.FieldDescription;

public class StringRecordEncoding
    implements RecordEncoding
{
    @Override
    public String getName()
    {
        return EncodeFormat.STRING.name();
    }

    @Override
    public Decoder createValueDecoder(String topic, List<FieldDescription> fields, TopicProperties properties)
    {
        if (fields.size() != 1) {
            throw new IllegalArgumentException("There must be one decode field for StringRecordDecoding.");
        }

        return new Decoder() {
            @Override
            public Object[] decode(ByteBuffer data) throws DecodeException
            {
                Object result[] = new Object[1];
                // Decodes every remaining byte and leaves the buffer's position at its limit;
                // malformed input becomes replacement characters rather than a DecodeException.
                result[0] =  StandardCharsets.UTF_8.decode(data).toString();
                return result;
            }
        };
    }

    @Override
    public Encoder createValueEncoder(String topic, List<FieldDescription> fields, TopicProperties properties)
    {
        if (fields.size() != 1) {
            throw new IllegalArgumentException("There must be one encode field for StringRecordEncoding.");
        }

        return new Encoder() {
            @Override
            public byte[] encode(Object[] values) throws EncodeException
            {
                // A null array or a null first value gives a null payload instead of bytes.
                if (values == null || values[0] == null) {
                    return null;
                }

                // Any object is accepted through toString, so the Long 42 is stored as the two
                // UTF-8 bytes of "42".
                return values[0].toString().getBytes(StandardCharsets.UTF_8);
            }
        };
    }
}
