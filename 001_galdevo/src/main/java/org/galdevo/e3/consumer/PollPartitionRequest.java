package org.galdevo.e3.consumer;

/**
 * Poll parameters of one topic partition: the sequence number to poll from (-1 for the current
 * position) and the most bytes to return.
 */
public class PollPartitionRequest {
    private long m_pollSeqNo;
    private int m_maxBytes;

    public PollPartitionRequest(long pollSeqNo, int maxBytes) {
        m_pollSeqNo = pollSeqNo;
        m_maxBytes = maxBytes;
    }

    public long getPollSeqNo() {
        return m_pollSeqNo;
    }

    public PollPartitionRequest setPollSeqNo(long pollSeqNo) {
        m_pollSeqNo = pollSeqNo;
        return this;
    }

    public int getMaxBytes() {
        return m_maxBytes;
    }

    public PollPartitionRequest setMaxBytes(int maxBytes) {
        m_maxBytes = maxBytes;
        return this;
    }

    @Override
    public String toString() {
        return "[" + m_pollSeqNo + ", " + m_maxBytes + "]";
    }
}
