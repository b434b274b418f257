/* Stands in for the server core: the network layer's hooks for connection metrics, called from the selector thread. */
package org.voltcore.network.metrics;

import java.nio.channels.Selector;

public interface NetworkMetricsCollector extends TLSNetworkMetricsCollector {
    void initialize(Selector selector);

    void destroy();

    void clean(long connectionId);

    void identifyMetric(long connectionId, String hostName, boolean isAdmin);

    void recordMessageRead(long connectionId, long bytesRead, long dataAvailable, long messageRead);

    void recordReadError(long connectionId);

    void recordMessageWritten(long connectionId, long bytesWritten, long messagesWritten, int outstandingMessageCount);

    void handOffMetrics();

    void recordTransactionCompleted(long connectionId, String procedureName, long invocationTimeNanos, byte status);
}
