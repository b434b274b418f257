/*
 * Decoding failures surface as the checked DecodeException, so every caller of decode must catch
 * or declare it.
 */
package org.galdevo.e3.topics.encode;

import java.nio.ByteBuffer;

/**
 * Decodes the bytes of a record into its values.
 */
@FunctionalInterface
public interface Decoder {

    /**
     * As a member of an interface it is implicitly public and static.
     */
    class DecodeException extends Exception {
        private static final long serialVersionUID = 1L;

        public DecodeException(String message) {
            super(message);
        }

        public DecodeException(Throwable cause) {
            super(cause);
        }

        public DecodeException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    Object[] decode(ByteBuffer data) throws DecodeException;
}
