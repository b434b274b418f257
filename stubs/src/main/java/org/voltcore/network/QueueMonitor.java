/* Stands in for the server core: QueueMonitor. */
package org.voltcore.network;

public interface QueueMonitor {
}
