/*
 * Placeholder consumer state: ack and offer do nothing, so acks and buffers arriving while it is
 * active are discarded.
 */
package org.galdevo.dr2;

public class DRConsumerDummyState extends DRConsumerState {
    public DRConsumerDummyState(DRStateMachine.State state) {
        super(state);
    }

    @Override
    public void ack(final int partitionId, final long lastReceivedDRId, final long averageRowLatencyNanos,
            final int consumerBufferUsed, final int consumerBufferBytesUsed) {
    }

    @Override
    public void offer(InvocationBuffer ib) {
    }
}
