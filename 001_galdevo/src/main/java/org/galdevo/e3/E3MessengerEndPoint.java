package org.galdevo.e3;

/**
 * A reader that receives the acks its replicas forward through the E3Messenger.
 */
public interface E3MessengerEndPoint {

    /** The reader id, the same on every replica of a stream partition and target. */
    String getId();

    int getPartitionId();

    void onRemoteAck(long generation, long seqNo, long ackedTimestamp);
}
