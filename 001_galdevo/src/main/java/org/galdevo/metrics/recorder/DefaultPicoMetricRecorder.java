/*
 * Records network I/O metrics for one connection. init must run before any record call, since the
 * observer and tags stay null until then. init creates a thread-local observer whose callback
 * wakes the selector, and builds the connection's tag set. The read and write methods feed that
 * observer, handOffMetrics polls it, and destroy expires the tags and disposes it. TLS encryption
 * and decryption figures go instead to a separate thread-safe observer, under the same tags.
 */
package org.galdevo.metrics.recorder;

import com.google.common.annotations.VisibleForTesting;

import java.nio.channels.Selector;

import org.galdevo.metrics.v1.api.Observer;
import org.galdevo.metrics.v1.api.ObserverCreator;
import org.galdevo.metrics.v1.api.Tags;
import org.galdevo.metrics.v1.api.VoltMetric;
import org.galdevo.metrics.v1.api.VoltTag;

/**
 * Implements {@link PicoMetricRecorder} to capture network stream stats.
 */
public class DefaultPicoMetricRecorder implements PicoMetricRecorder {
    /**
     * Created per instance at construction and used only by the encryption and decryption methods.
     */
    private final Observer nonNetworkThreadObserver = ObserverCreator.get().threadSafe();
    private final Selector selector;
    private final String hostDisplayName;
    /**
     * Null until init. It is replaced on each init call.
     */
    private Observer observer;
    private Tags tags;

    DefaultPicoMetricRecorder(Selector selector, String hostDisplayName) {
        this.selector = selector;
        this.hostDisplayName = hostDisplayName;
    }

    @VisibleForTesting
    Tags getTags() {
        return tags;
    }

    @Override
    public void init(long connectionId) {
        // Selector.wakeup makes a blocked select call return at once. That is the action the
        // observer triggers through this callback.
        observer = ObserverCreator.get().threadLocal(this::wakeUpForMetricCollection);
        // CONNECTION_ORIGIN is fixed to INTERNAL for every connection this class records.
        tags = observer.tags(
                    )
                    .with(VoltTag.CONNECTION_ID, connectionId)
                    .with(VoltTag.CONNECTION_HOSTNAME, hostDisplayName)
                    .with(VoltTag.CONNECTION_ORIGIN, "INTERNAL")
                    .create();
    }

    @Override
    public void handOffMetrics() {
        observer.poll();
    }

    @Override
    public void recordBytesRead(int bytesRead) {
        observer.increment(VoltMetric.IO_NETWORK_READ, bytesRead, tags);
    }

    @Override
    public void recordMessageHandled(int dataAvailable) {
        observer.increment(VoltMetric.IO_MESSAGE_HANDLED, tags);
        // Outstanding bytes use record rather than increment, unlike the counters around them.
        observer.record(VoltMetric.IO_NETWORK_OUTSTANDING_REQUEST_BYTES, dataAvailable, tags);
    }

    @Override
    public void recordMessageHandled(int bytesRead, int messagesRead, int dataAvailable) {
        // The batch form adds messagesRead to the handled count. For example, three messages in
        // one read add 3, where the single-message overload adds 1.
        recordBytesRead(bytesRead);
        observer.increment(VoltMetric.IO_MESSAGE_HANDLED, messagesRead, tags);
        observer.record(VoltMetric.IO_NETWORK_OUTSTANDING_REQUEST_BYTES, dataAvailable, tags);
    }

    @Override
    public void recordBadMessageError() {
        observer.increment(VoltMetric.IO_NETWORK_READ_ERROR, tags);
    }

    @Override
    public void recordWriteMessage(int bytesWritten, long messagesWritten) {
        observer.increment(VoltMetric.IO_NETWORK_WRITE, bytesWritten, tags);
        observer.increment(VoltMetric.IO_MESSAGE_WRITTEN, messagesWritten, tags);
    }

    @Override
    public void destroy() {
        if (tags != null) {
            observer.expireTags(tags);
        }
        observer.dispose();
    }

    private void wakeUpForMetricCollection() {
        this.selector.wakeup();
    }

    @Override
    public void recordEncryptionMetrics(long connectionId, long messagesEncrypted, long encryptLatency) {
        // Uses the tags built in init, so init must have run for these figures to carry the
        // connection tags.
        nonNetworkThreadObserver.increment(VoltMetric.IO_TLS_MESSAGES_ENCRYPTED, messagesEncrypted, tags);
        nonNetworkThreadObserver.recordTime(VoltMetric.IO_TLS_ENCRYPTION_LATENCY, encryptLatency, tags);
    }

    @Override
    public void recordDecryptionMetrics(long connectionId, long messagesDecrypted, long decryptLatency) {
        nonNetworkThreadObserver.increment(VoltMetric.IO_TLS_MESSAGES_DECRYPTED, messagesDecrypted, tags);
        nonNetworkThreadObserver.recordTime(VoltMetric.IO_TLS_DECRYPTION_LATENCY, decryptLatency, tags);
    }
}
