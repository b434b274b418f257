/* Stands in for the server core: a procedure (the abort its code throws). */
package org.galdevo;

public class VoltProcedure {

    /** Thrown by a procedure to abort its transaction with a message. */
    public static class VoltAbortException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public VoltAbortException(String message) {
            super(message);
        }

        public VoltAbortException(Throwable cause) {
            super(cause);
        }
    }
}
