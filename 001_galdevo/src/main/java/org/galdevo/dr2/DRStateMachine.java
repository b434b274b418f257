package org.galdevo.dr2;

/**
 * The states a consumer dispatcher goes through for one producer cluster: it connects
 * (INITIALIZE), copies the producer's snapshot (SYNC), applies the binary logs (RECEIVE), and
 * stops (DISABLE).
 */
public interface DRStateMachine {

    enum State {
        INITIALIZE, SYNC, RECEIVE, DISABLE
    }

    State getState();

    /** True while the given state object is the current one. */
    boolean checkState(DRConsumerState state);

    /** Stops replication from the producer cluster after a failure it cannot recover from. */
    void unrecoverable(Throwable t);

    /** Moves to the destination state, now or through the dispatcher's task queue. */
    void transition(State destination, boolean executeDirect);
}
