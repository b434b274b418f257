/* Stands in for the server core: the time-to-live manager's constants. */
package org.galdevo;

public class TTLManager {
    /** Timeout of the nibble-delete procedures, in milliseconds. */
    public static final int NT_PROC_TIMEOUT = 30_000;
}
