/* Stands in for the server core: told how many bytes a connection's write queue grows or shrinks by. */
package org.voltcore.network;

public interface QueueMonitor {
    /** @return true when the queue is over its limit */
    boolean queue(int bytes);
}
