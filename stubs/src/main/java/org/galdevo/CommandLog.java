/* Stands in for the server core: the command log (whether it runs and how it syncs). */
package org.galdevo;

public interface CommandLog {
    boolean isEnabled();

    /** Whether transactions wait for their log entry to be on disk. */
    boolean isSynchronous();
}
