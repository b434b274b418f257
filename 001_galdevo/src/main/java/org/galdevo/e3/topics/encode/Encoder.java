/*
 * Encoding failures surface as the checked EncodeException, which every caller of encode must
 * catch or declare.
 */
package org.galdevo.e3.topics.encode;

/**
 * Encodes the values of a record into bytes.
 */
@FunctionalInterface
public interface Encoder {

    /**
     * Implicitly public and static, being declared inside an interface.
     */
    class EncodeException extends Exception {
        private static final long serialVersionUID = 1L;

        public EncodeException(String message) {
            super(message);
        }

        public EncodeException(Throwable cause) {
            super(cause);
        }

        public EncodeException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    byte[] encode(Object[] values) throws EncodeException;
}
