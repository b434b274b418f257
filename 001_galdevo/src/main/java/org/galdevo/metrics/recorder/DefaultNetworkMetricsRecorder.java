package org.galdevo.metrics.recorder;

import com.google.common.annotations.VisibleForTesting;

import java.nio.channels.Selector;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.galdevo.metrics.v1.api.Observer;
import org.galdevo.metrics.v1.api.ObserverCreator;
import org.galdevo.metrics.v1.api.Tags;
import org.galdevo.metrics.v1.api.VoltMetric;
import org.galdevo.metrics.v1.api.VoltTag;
import org.galdevo.metrics.v1.internal.DeregisterOnDestroyObserver;

/**
 * The default implementation of {@code NetworkMetricRecorder} that captures the network IO metrics.
 *
 */
public class DefaultNetworkMetricsRecorder implements NetworkMetricRecorder {

    // To capture the metrics from non-network IO threads, like Task executor service threads which executes task asynchronously.
    private final Observer nonNetworkThreadObserver = ObserverCreator.get().threadSafe();

    private static final String ORIGIN = "EXTERNAL";

    /**
     * Null until initialize is called; every method that records or polls needs it set.
     */
    private Observer observer;

    /**
     * A concurrent map, written from the selector thread and also read from non-network threads.
     */
    private final Map<Long, ConnectionMetrics> metricsForHandler = new ConcurrentHashMap<>();

    private final InitiatorMetricsRecorder initiatorMetricsRecorder;

    DefaultNetworkMetricsRecorder(final InitiatorMetricsRecorder initiatorMetricsRecorder) {
        this.initiatorMetricsRecorder = initiatorMetricsRecorder;
    }

    @Override
    public void initialize(final Selector selector) {
        // A thread-local observer for the selector thread; the wakeup callback makes the selector
        // return so the thread can poll the handed-off metrics.
        this.observer = ObserverCreator.get().threadLocal(selector::wakeup);
        // The initiator recorder shares this observer, so it must also be called from the selector
        // thread.
        this.initiatorMetricsRecorder.setObserver(this.observer);
    }

    @Override
    public void destroy() {
        this.observer.dispose();
    }

    @Override
    public void clean(final long connectionId) {
        // Initiator procedure tags are released before the connection tags they were built from.
        this.initiatorMetricsRecorder.onDroppedConnection(connectionId);
        // removeAndGet returns null for a connection that was never identified, so null is passed
        // to expireTags.
        observer.expireTags(removeAndGet(connectionId));
    }

    @Override
    public void identifyMetric(
            final long connectionId,
            final String hostName,
            final boolean isAdmin) {
        // The first call wins; calling it again for the same id keeps the original host name and
        // mode.
        this.metricsForHandler
                .computeIfAbsent(connectionId, key -> createForConnection(connectionId, hostName, isAdmin));
    }

    @Override
    public void recordMessageRead(
            final long connectionId,
            final long bytesRead,
            final long dataAvailable,
            final long messageRead) {

        // Lookup tags again and again is expensive, so after the tags are created for a connection
        // then these tags can be cached and reused along with it, as the tags associated with a
        // connection will never change.
        final ConnectionMetrics connectionMetrics = getConnectionMetrics(connectionId);
        // Messages read raise the outstanding count, and messages written lower it.
        connectionMetrics.incrementMessagesAwaiting(messageRead);
        final Tags tags = connectionMetrics.tags;
        observer.increment(VoltMetric.IO_NETWORK_READ, bytesRead, tags);
        observer.increment(VoltMetric.IO_MESSAGE_HANDLED, messageRead, tags);
        // A gauge-style record of the bytes still buffered, not a running total.
        observer.record(VoltMetric.IO_NETWORK_OUTSTANDING_REQUEST_BYTES, dataAvailable, tags);
    }

    @Override
    public void recordReadError(long connectionId) {
        final Tags tags = getTags(connectionId);
        observer.increment(VoltMetric.IO_NETWORK_READ_ERROR, tags);
    }

    @Override
    public void recordMessageWritten(
            final long connectionId,
            final long bytesWritten,
            final long messagesWritten,
            final int outstandingMessageCount) {

        final ConnectionMetrics connectionMetrics = getConnectionMetrics(connectionId);
        connectionMetrics.decrementMessagesAwaiting(messagesWritten);
        final Tags tags = connectionMetrics.tags;
        observer.increment(VoltMetric.IO_NETWORK_WRITE, bytesWritten, tags);
        observer.increment(VoltMetric.IO_MESSAGE_WRITTEN, messagesWritten, tags);
        observer.record(VoltMetric.IO_OUTSTANDING_RESPONSE_MESSAGES, outstandingMessageCount, tags);
    }

    @Override
    public void handOffMetrics() {
        // Must run on the selector thread, because the observer is thread-local.
        observer.poll();
    }

    @Override
    public void recordTransactionCompleted(
            final long connectionId,
            final String procedureName,
            final long invocationTimeNanos,
            final byte status) {
        // Passing getTags makes procedure tags extend the connection tags; an unidentified
        // connection throws when its procedure tags are first created.
        this.initiatorMetricsRecorder.recordInvocation(
                connectionId,
                procedureName,
                invocationTimeNanos,
                status,
                this::getTags);
    }

    private Tags removeAndGet(final long connectionId) {
        // Removing here also drops the only reference to the connection's outstanding-messages
        // gauge holder.
        final ConnectionMetrics removed = this.metricsForHandler.remove(connectionId);
        if (removed != null) {
            return removed.tags;
        }
        return null;
    }

    private ConnectionMetrics createForConnection(
            final long connectionId,
            final String hostName,
            final boolean isAdmin) {

        final Tags tags = observer
                .tags()
                .with(VoltTag.CONNECTION_ID, connectionId)
                .with(VoltTag.CONNECTION_HOSTNAME, hostName)
                .with(VoltTag.CONNECTION_ORIGIN, ORIGIN)
                .with(VoltTag.CONNECTION_MODE, isAdmin ? "ADMIN" : "CLIENT")
                .create();
        final ConnectionMetrics connectionMetrics = new ConnectionMetrics(tags);
        // The gauge reads the live counter, so the value reflects reads and writes since the last
        // sample.
        observer.register(VoltMetric.IO_OUTSTANDING_MESSAGES, connectionMetrics::getOutstandingMessages, tags);
        return connectionMetrics;
    }

    @VisibleForTesting
    Tags getTags(final long connectionId) {
        final ConnectionMetrics connectionMetrics = getConnectionMetrics(connectionId);
        return connectionMetrics.tags;
    }

    private ConnectionMetrics getConnectionMetrics(final long connectionId) {
        // Throws NullPointerException for any connection id not yet identified or already cleaned.
        return Objects.requireNonNull(this.metricsForHandler.get(connectionId),
                "Tags are required, maybe #identifyMetric() method was not called?");
    }

    @VisibleForTesting
    Runnable getOnTickAction() {
        // Throws ClassCastException unless the observer from initialize is a
        // DeregisterOnDestroyObserver.
        return ((DeregisterOnDestroyObserver) this.observer).getOnTickAction();
    }

    @Override
    public void recordEncryptionMetrics(long connectionId, long messagesEncrypted, long encryptLatency) {
        // The lookup goes through the concurrent map, while recording uses the thread-safe observer,
        // because these calls come from non-network threads.
        final Tags tags = getTags(connectionId);
        nonNetworkThreadObserver.increment(VoltMetric.IO_TLS_MESSAGES_ENCRYPTED, messagesEncrypted, tags);
        nonNetworkThreadObserver.recordTime(VoltMetric.IO_TLS_ENCRYPTION_LATENCY, encryptLatency, tags);
    }

    @Override
    public void recordDecryptionMetrics(long connectionId, long messagesDecrypted, long decryptLatency) {
        final Tags tags = getTags(connectionId);
        nonNetworkThreadObserver.increment(VoltMetric.IO_TLS_MESSAGES_DECRYPTED, messagesDecrypted, tags);
        nonNetworkThreadObserver.recordTime(VoltMetric.IO_TLS_DECRYPTION_LATENCY, decryptLatency, tags);

    }

    /**
     * Encapsulates metrics data related to a connection.
     */
    private static class ConnectionMetrics {

        private final Tags tags;
        /**
         * Starts at zero and can go negative when writes are counted before their reads, for
         * example 3 read and 5 written gives -2.
         */
        private long outstandingMessages = 0;

        private ConnectionMetrics(final Tags tags) {
            this.tags = tags;
        }

        void incrementMessagesAwaiting(final long messagesRead) {
            outstandingMessages += messagesRead;
        }

        void decrementMessagesAwaiting(final long messagesWritten) {
            outstandingMessages -= messagesWritten;
        }

        long getOutstandingMessages() {
            // TODO: with the readSelector and writeSelector, there can be an outstanding messages count issue.
            // once the messages are read by any of the selector thread it would incorrectly show up as
            // Incorrectly showing the outstanding messages > 0 on one thread and 0 on another.
            // The count need to be checked and fixed across the selector threads
            // For now the count is clamped so it never goes negative.
            return Math.max(0, outstandingMessages);
        }
    }
}
