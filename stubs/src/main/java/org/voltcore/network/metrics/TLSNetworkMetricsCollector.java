/* Stands in for the server core: the network layer's hooks for TLS message metrics. */
package org.voltcore.network.metrics;

public interface TLSNetworkMetricsCollector {
    void recordEncryptionMetrics(long connectionId, long messagesEncrypted, long encryptLatency);

    void recordDecryptionMetrics(long connectionId, long messagesDecrypted, long decryptLatency);
}
