package org.galdevo.metrics.v1.api;

/**
 * Represents a disposable resource from which it needs to releases its underlying resources when no longer required.
 */
public interface Disposable {
    /**
     * Releases the underlying resources once the holder no longer needs them.
     */
    void dispose();
}
