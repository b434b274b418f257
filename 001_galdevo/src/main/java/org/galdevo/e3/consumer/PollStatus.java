package org.galdevo.e3.consumer;

/**
 * Any value other than OK makes PollPartitionResult report a negative result.
 */
public enum PollStatus {
    OK,
    CLOSED,
    NOT_MASTER,
    GAP,        // At least one partition has a gap
    CANT_SEEK,  // cant find seek point in log
}
