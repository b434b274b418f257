package org.galdevo.elastic;

/** The recorded elastic operation state could not be read, parsed or written. */
public class ElasticOperationStateException extends Exception {
    private static final long serialVersionUID = 1L;

    public ElasticOperationStateException(String message, Throwable cause) {
        super(message, cause);
    }
}
