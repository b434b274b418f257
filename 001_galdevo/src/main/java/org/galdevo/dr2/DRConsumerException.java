package org.galdevo.dr2;

/**
 * A failure of the consumer side of replication. A fatal one stops replication from the producer
 * cluster instead of being retried.
 */
public class DRConsumerException extends Exception {
    private static final long serialVersionUID = 1L;

    private final boolean m_fatal;

    public DRConsumerException(String message) {
        this(message, false);
    }

    public DRConsumerException(String message, boolean fatal) {
        super(message);
        m_fatal = fatal;
    }

    public DRConsumerException(String message, Throwable cause) {
        super(message, cause);
        m_fatal = false;
    }

    public boolean isFatal() {
        return m_fatal;
    }
}
