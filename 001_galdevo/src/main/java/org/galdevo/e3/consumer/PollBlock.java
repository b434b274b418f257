/*
 * Wraps one stream block for a poll, sharing its buffer container and adding poll bookkeeping.
 * That bookkeeping is a start time in milliseconds and a committed transaction id, both set by
 * callers. Sequence numbers, timestamp, schema and topic properties are read through to the stream
 * block on each call.
 */
package org.galdevo.e3.consumer;

import java.util.concurrent.TimeUnit;

import org.voltcore.memory.DBBPool;
import org.galdevo.e3.topics.TopicProperties;
import org.galdevo.export.StreamBlock;
import org.galdevo.exportclient.ExportRowSchema;

public class PollBlock extends DBBPool.DBBDelegateContainer {

    final StreamBlock m_streamBlock;

    long m_startTime = 0;
    long m_commitTxnId = 0;

    public PollBlock(StreamBlock streamBlock) {
        super(streamBlock.unreleasedContainer());
        m_streamBlock = streamBlock;
    }

    public TopicProperties getTopicProperties() {
        // A new TopicProperties is built from the block metadata on every call, so each caller
        // gets its own object.
        return new TopicProperties(m_streamBlock.getMetadata().getTopicProperties());
    }

    public void updateStartTime() {
        // The value comes from System.nanoTime converted to milliseconds. It only serves to
        // measure elapsed time between two readings and is not a wall-clock time.
        m_startTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
    }

    public long getStartTime() {
        return m_startTime;
    }

    public long getStartSeqNo() {
        return m_streamBlock.startSequenceNumber();
    }

    public long getLastSeqNo() {
        return m_streamBlock.lastSequenceNumber();
    }

    public long getCommittedSeqNo() {
        return m_streamBlock.committedSequenceNumber();
    }

    public long lastTimestamp() {
        return m_streamBlock.getTimestampMicroSeconds();
    }

    public long getTupleCount() {
        // Sequence numbers are inclusive at both ends: start 10 and last 14 give 5 tuples. A last
        // number below the start gives 0 rather than a negative count.
        return (m_streamBlock.lastSequenceNumber() >= m_streamBlock.startSequenceNumber()) ?
                (m_streamBlock.lastSequenceNumber() - m_streamBlock.startSequenceNumber() + 1) : 0;
    }

    public ExportRowSchema getSchema() {
        return m_streamBlock.getSchema();
    }

    public void setCommittedTxnId(long txnId) {
        m_commitTxnId = txnId;
    }

    public long getCommittedTxnId() {
        return m_commitTxnId;
    }

    public StreamBlock getStreamBlock() {
        return m_streamBlock;
    }

    public int getByteCount() {
        // The byte count is the limit of the container's buffer, not its capacity.
        return b().limit();
    }

    @Override
    public String toString() {
        // Prints as [start, last, committed - startTime, commitTxnId].
        return new StringBuilder("[")
            .append(m_streamBlock.startSequenceNumber()).append(", ")
            .append(m_streamBlock.lastSequenceNumber()).append(", ")
            .append(m_streamBlock.committedSequenceNumber())
            .append(" - ")
            .append(m_startTime).append(", ")
            .append(m_commitTxnId)
            .append("]")
            .toString();
    }
}
