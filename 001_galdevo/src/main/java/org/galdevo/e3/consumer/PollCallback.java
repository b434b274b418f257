package org.galdevo.e3.consumer;

/**
 * Receives the result of a ConsumerProxy poll. Blocked and resumed notices are optional.
 */
public interface PollCallback {

    void onPollCompleted(PollResult result, Throwable t);

    /** The poll is blocked, e.g. on a gap. */
    default void onPollBlocked() {
    }

    /** A blocked poll may resume. */
    default void onPollResume() {
    }
}
