package org.galdevo.e3;

/**
 * A gap fill message between the replicas of a stream partition. The messenger sets the HSId of
 * the sender when it delivers the message.
 */
public class GapFillMessage {
    private final byte m_type;
    private final String m_streamName;
    private final int m_partitionId;
    public long m_sourceHSId;

    protected GapFillMessage(byte type) {
        this(type, null, -1);
    }

    protected GapFillMessage(byte type, String streamName, int partitionId) {
        m_type = type;
        m_streamName = streamName;
        m_partitionId = partitionId;
    }

    public byte getType() {
        return m_type;
    }

    public String getStreamName() {
        return m_streamName;
    }

    public int getPartitionId() {
        return m_partitionId;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + m_streamName + ":" + m_partitionId + " from " + m_sourceHSId + "]";
    }
}
