/* Stands in for the server core: the network metrics hooks when metrics are off. */
package org.voltcore.network.metrics;

import java.nio.channels.Selector;

/**
 * Every hook has an empty body, so recording a metric stores nothing.
 */
public class NetworkMetricsCollectorNoop implements NetworkMetricsCollector {
    @Override public void initialize(Selector selector) { }
    @Override public void destroy() { }
    @Override public void clean(long connectionId) { }
    @Override public void identifyMetric(long connectionId, String hostName, boolean isAdmin) { }
    @Override public void recordMessageRead(long connectionId, long bytesRead, long dataAvailable, long messageRead) { }
    @Override public void recordReadError(long connectionId) { }
    @Override public void recordMessageWritten(long connectionId, long bytesWritten, long messagesWritten, int outstandingMessageCount) { }
    @Override public void handOffMetrics() { }
    @Override public void recordTransactionCompleted(long connectionId, String procedureName, long invocationTimeNanos, byte status) { }
    @Override public void recordEncryptionMetrics(long connectionId, long messagesEncrypted, long encryptLatency) { }
    @Override public void recordDecryptionMetrics(long connectionId, long messagesDecrypted, long decryptLatency) { }
}
