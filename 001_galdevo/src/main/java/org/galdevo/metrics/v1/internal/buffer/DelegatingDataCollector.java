/*
 * A DataCollector that passes each drained message straight to a handler supplied at construction,
 * so callers can consume ring buffer messages without subclassing.
 */
package org.galdevo.metrics.v1.internal.buffer;

import org.galdevo.metrics.recorder.RingBufferMetricsRecorder;

public class DelegatingDataCollector extends DataCollector {

    private final BufferMassageHandler handler;

    public DelegatingDataCollector(int capacity, RingBufferMetricsRecorder ringBufferMetricsRecorder, BufferMassageHandler handler) {
        super(capacity, ringBufferMetricsRecorder);
        this.handler = handler;
    }

    @Override
    protected void onMessage(int msgIdentifier, BufferReader reader) {
        // The handler receives the shared reader already positioned on the message window and must
        // not keep it after returning.
        handler.onMessage(msgIdentifier, reader);
    }

    @FunctionalInterface
    public interface BufferMassageHandler {
        void onMessage(int msgIdentifier, BufferReader reader);
    }

}
