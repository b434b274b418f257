package org.galdevo.e3;

/**
 * Raised when the export manager cannot be set up, e.g. its overflow directory cannot be cleaned.
 */
public class SetupException extends Exception {
    private static final long serialVersionUID = 1L;

    public SetupException(String msg) {
        super(msg);
    }

    public SetupException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
