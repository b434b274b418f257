package org.galdevo.e3.topics.encode;

import java.nio.ByteBuffer;
import java.util.List;

import javax.annotation_voltpatches.concurrent.NotThreadSafe;
import javax.annotation_voltpatches.concurrent.ThreadSafe;

import org.galdevo.e3.topics.TopicProperties;
import org.galdevo.serdes.FieldDescription;

/**
 * Business object that knows how to decode / encode records from/to a topic of
 * a particular format.
 */
@ThreadSafe
public interface ContainerRecordEncoding {

    /**
     * @return true if this container format supports keys
     */
    boolean supportsKeys();

    /**
     * Decode container into a list of (key, value) pairs as specified by
     * the fields.
     * @throws Decoder.DecodeException
     */
    DecodedIterator decode(ByteBuffer data) throws Decoder.DecodeException;

    /**
     * Create an encoder to build up results
     */
    ContainerRecordEncoder encoder(long id);

    /**
     * Optional method to add new record formats to the encoder.
     * Implementations must be thread safe for multiple encoders.
     */
    default void updateRecordEncodings(
            RecordEncoding keyFormat,
            List<FieldDescription> keySchema,
            RecordEncoding valueFormat,
            List<FieldDescription> valueSchema,
            TopicProperties properties) throws UnsupportedOperationException
    {
        // By default updates are rejected. Only encodings that override this can change record
        // formats after creation.
        throw new UnsupportedOperationException();
    }

    /**
     * Iterates over one decoded container and must stay on one thread.
     */
    @NotThreadSafe
    public interface DecodedIterator {
        /**
         * @return true if there's more, call next to get the next one
         */
        boolean hasNext();

        /**
         * Get the next (key, value) pair
         * @throws Decoder.DecodeException
         */
        TopicRecord next() throws Decoder.DecodeException;

        long getFirstId();
    }

    /**
     * Build up an encoded result.
     */
    @NotThreadSafe
    public interface ContainerRecordEncoder {
        /**
         * Add a row at a time
         * @param timestamp of the row
         * @throws Encoder.EncodeException
         */
        void add(long timestamp, Object[] keys, Object[] values) throws Encoder.EncodeException;

        /**
         * Finish encoding and reset.
         */
        ByteBuffer complete();

        /**
         * Drops everything added so far without producing a result; this is the alternative to
         * complete.
         */
        void discard();

        /**
         * Optional method to add new record formats to the encoder after add calls are made.
         */
        default void updateEncoders(
                RecordEncoding keyEncoder,
                List<FieldDescription> keySchema,
                RecordEncoding valueEncoding,
                List<FieldDescription> valueSchema,
                TopicProperties properties) {
            // By default formats cannot change while a result is being built.
            throw new UnsupportedOperationException();
        }
    }
}
