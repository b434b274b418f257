/*
 * Base state for the DR consumer state machine: it wraps one DRStateMachine.State. By default it
 * rejects acks and incoming buffers with UnsupportedOperationException, reports -1 for DR ids, and
 * does nothing on cleanup.
 */
package org.galdevo.dr2;

import org.voltcore.logging.VoltLogger;

public class DRConsumerState {

    static final VoltLogger log = new VoltLogger("DRAGENT");

    final DRStateMachine.State m_state;

    public DRConsumerState(DRStateMachine.State state) {
        m_state = state;
    }

    public DRStateMachine.State getState() {
        return m_state;
    }

    /**
     * A state that accepts acknowledgements must override this. Otherwise every ack fails and
     * names the current state in the message.
     */
    public void ack(int partitionId, long ackDRId, long averageRowLatencyNanos, int consumerBufferUsed, int consumerBufferBytesUsed) {
        throw new UnsupportedOperationException("Should not be acking buffers in state " + m_state);
    }

    /**
     * The value -1 means this state tracks no acked DR id for any partition.
     */
    public long getLastAckedDRId(int partitionId) {
        return -1;
    }

    public long getLastSeenDRId(int partitionId) {
        return -1;
    }

    /**
     * Buffers offered to a state that does not override this are rejected, and the current state
     * is named in the exception.
     */
    public void offer(InvocationBuffer ib) {
        throw new UnsupportedOperationException("Should not be receiving buffers in state " + m_state);
    }

    public void cleanup() {

    }
}
