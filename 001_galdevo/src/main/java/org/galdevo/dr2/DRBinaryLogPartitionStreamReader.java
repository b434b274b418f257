/*
 * Streams one partition's DR buffers to one consumer cluster, reading them from a persistent
 * binary deque through its own named cursor. Buffers read from disk wait in m_toSend until
 * getToSend finds the stream resumed and reset, the consumer under its credit limit, and the head
 * buffer durable; the buffer then moves to m_sent. An ack discards buffers from both queues whose
 * end DR id is at or below it, records the last acked ids and round-trip time, and pulls one more
 * buffer from disk per buffer freed. resetToDRId moves unacked sent buffers back to the front of
 * m_toSend so they are sent again. Disk reads stop once in-memory bytes reach OVERFLOW_THRESHOLD,
 * and the compression callback resumes them.
 */
package org.galdevo.dr2;

import com.google_voltpatches.common.base.Preconditions;
import com.google_voltpatches.common.util.concurrent.FutureCallback;

import java.io.IOException;
import java.time.Clock;
import java.util.ArrayDeque;
import java.util.Iterator;

import org.voltcore.logging.Level;
import org.voltcore.logging.VoltLogger;
import org.voltcore.memory.DBBPool;
import org.voltcore.utils.Pair;
import org.galdevo.DRLogSegmentId;
import org.galdevo.dr2.metrics.DRProducerPartitionMetricRecorder;
import org.galdevo.iv2.UniqueIdGenerator;
import org.galdevo.utils.BinaryDeque;
import org.galdevo.utils.BinaryDequeReader;
import org.galdevo.utils.PersistentBinaryDeque;

class DRBinaryLogPartitionStreamReader implements DRPartitionStreamReader {
    private static final VoltLogger drLog = new VoltLogger("DR");

    // This tunable sets how much memory we will allow for how much data
    // in every stream before we stop pulling buffers from disk.
    //
    // By default each source partition for each consumer cluster may hold
    // 10MB in memory; DR_MEM_LIMIT overrides the number of megabytes.
    static int OVERFLOW_THRESHOLD = Integer.getInteger("DR_MEM_LIMIT", 10) * 1024 * 1024;

    /**
     * Identifies the consumer cluster, creation id and partition; used mostly in log messages.
     */
    private final SubscribeId m_subscribeId;
    private final DRProducerPartitionMetricRecorder drProducerPartitionMetricRecorder;
    private final int m_partitionId;
    private final byte m_consumerClusterId;
    /**
     * Replaced together with m_reader by setPersistentBinaryDeque; both queues keep their buffers
     * across the swap.
     */
    private PersistentBinaryDeque m_persistentStorage;
    private BinaryDequeReader m_reader;
    private final byte m_producerClusterId;
    private final DRBinaryLogPartitionStream m_partitionStream;
    private final FutureCallback<Integer> m_compressionCallback;

    // These InvocationBuffers are ones where we've begun sending messages but
    // they haven't been ACKed yet.
    ArrayDeque<InvocationBuffer> m_sent = new ArrayDeque<InvocationBuffer>();
    // These InvocationBuffers are ones where we haven't begun sending messages
    // yet.
    ArrayDeque<InvocationBuffer> m_toSend = new ArrayDeque<InvocationBuffer>();

    // Our current ACK point: all buffers with IDs <= this have been ack'd.
    long m_ackPoint = -1;
    // End DR id of the last buffer released by an ack.
    private long m_acked = -1;

    /**
     * PAUSED makes getToSend return nothing; resume() returns to NORMAL and zeroes both consumer
     * credit counters.
     */
    private Mode m_mode = Mode.NORMAL;
    // This flag signals whether the Stream can traverse to covering cases
    // or it's current sitting on a gap case
    private boolean m_covering = false;

    // Used to track the source(producer) and destination(consumer)
    // and the fine-grained statistics
    private final DRPartitionStreamStats.DRPartitionStreamReaderStats m_partitionStreamReaderStats;
    private final DRPartitionStreamStats m_partitionStreamStats;

    // Holds the last acked drId and the highest acked SpUniqueId and MpUniqueId.
    private final DRLogSegmentId.MutableBinaryLogInfo m_lastAckedSegmentId = new DRLogSegmentId.MutableBinaryLogInfo();
    /**
     * Volatile so the compression callback sees a close; once set, onSuccess reads nothing more
     * through the closed cursor.
     */
    private volatile boolean m_isClosed = false;
    /**
     * Consumer cluster 2, creation id 7 and partition 3 give "2_7_3", so each consumer
     * subscription keeps its own read position in the shared deque.
     */
    private final String m_cursorId;

    /**
     * Bytes the consumer reports as buffered; compared to m_consumerBufferBytesMax when permits
     * are off.
     */
    private int m_consumerBufferBytesUsed = 0;
    /**
     * Copied once at construction, so a later debugOverrideMemoryThreshold does not change this
     * limit for an existing reader.
     */
    private int m_consumerBufferBytesMax = OVERFLOW_THRESHOLD;

    // Used for consumer credits
    private int m_consumerBufferUsed = 0;
    /**
     * Buffer-count limit used only when m_usePermits is true; stays 256 until
     * setConsumerBufferLimitsConfig changes it.
     */
    private int m_consumerBufferMax = 256;
    private boolean m_usePermits = false;

    /**
     * Its millis() is the "now" of every round-trip time this reader computes.
     */
    private final Clock m_clock;
    private final DRRoundTripTimeTracker m_roundTripTimeTracker;

    DRBinaryLogPartitionStreamReader(byte producerClusterId, int partitionId, byte consumerClusterId,
            long consumerCreationId, DRBinaryLogPartitionStream partitionStream,
            PersistentBinaryDeque persistentStorage, DRProducerPartitionMetricRecorder drProducerPartitionMetricRecorder)
            throws IOException {
        m_clock = Clock.systemUTC();
        m_roundTripTimeTracker = new DRRoundTripTimeTracker(m_clock);
        m_subscribeId = new SubscribeId(consumerClusterId, consumerCreationId, partitionId);
        assert (consumerClusterId != -1);
        m_producerClusterId = producerClusterId;
        m_consumerClusterId = consumerClusterId;
        m_partitionId = partitionId;
        m_cursorId = consumerClusterId + "_" + consumerCreationId + "_" + partitionId;
        m_partitionStream = partitionStream;
        m_partitionStreamStats = partitionStream.getPartitionStreamStats();
        // Pulls one buffer per successful write; a negative byte count and a failure are both
        // ignored.
        m_compressionCallback = new FutureCallback<Integer>() {
            @Override
            public void onSuccess(Integer bytesWritten) {
                // If the ack point is 50 and the buffer just loaded ends at 40, the following
                // removal discards it at once, and it records no round-trip metric.
                if (!m_isClosed && bytesWritten >= 0 && fillSendQueueWithPersistentBuffer()) {
                    // A buffer was pulled from disk; drop whatever is already covered by the ack point.
                    removeBuffersBefore(m_ackPoint, false);
                }
            }

            @Override
            public void onFailure(Throwable t) {}
        };
        m_persistentStorage = persistentStorage;
        // Opened before initializeFromPBD, which polls this cursor through loadBufferFromDisk.
        m_reader = m_persistentStorage.openForRead(m_cursorId);
        // Registered before initializeFromPBD, which already updates these stats.
        m_partitionStreamReaderStats = m_partitionStreamStats.new DRPartitionStreamReaderStats(consumerClusterId);
        m_partitionStreamStats.addReaderStats(consumerClusterId, m_partitionStreamReaderStats);
        this.drProducerPartitionMetricRecorder = drProducerPartitionMetricRecorder;
        initializeFromPBD();
    }

    /*
     * If some PBD exist on initialization we need to initialze the reader from the first segment.
     */
    private void initializeFromPBD() throws IOException {
        // Throws IllegalStateException while the partition stream still awaits its integrity
        // check, so no data is read from an unchecked deque.
        Preconditions.checkState(!m_partitionStream.isAwaitingIntegrityCheck(),
                "Integrity of PBD has not been checked");
        Pair<Integer, Long> countAndSize = m_persistentStorage.getBufferCountAndSize();

        // Nothing to load when the PBD is new and holds no buffers
        if (!m_persistentStorage.initializedFromExistingFiles() && countAndSize.getFirst() == 0) {
            return;
        }

        // Correct the usage stats here since the producer can't from the PBD layer.
        m_partitionStreamReaderStats.setOutOfDisk(
                m_partitionStreamStats.getBytesOnDisk() - countAndSize.getSecond().longValue(),
                m_partitionStreamStats.getBuffersOnDisk() - countAndSize.getFirst().intValue());

        // Loads until the memory threshold is reached or the cursor has nothing left.
        fillAllSendQueueWithPersistentBuffer();
    }

    /**
     * Get the callback that pulls buffers from disk once compression has written them
     */
    FutureCallback<Integer> getCompressionCallback() {
        return m_compressionCallback;
    }

    // Remove all buffers
    @Override
    public void clear() {
        // Drops every buffer and resets stats but keeps the cursor open.
        clear(false);
    }

    @Override
    public void discard() {
        // Like delete(), closes the cursor as well.
        clear(true);
    }

    @Override
    public void delete() {
        clear(true);
    }

    /**
     * Discards every buffer in both queues and resets stats and the last acked ids; with close set
     * it also closes the cursor and marks the reader closed.
     */
    private void clear(boolean close) {
        for (InvocationBuffer ib : m_sent) {
            ib.discard();
        }
        m_sent.clear();
        for (InvocationBuffer ib : m_toSend) {
            ib.discard();
        }
        m_toSend.clear();
        m_partitionStreamReaderStats.clear();
        m_lastAckedSegmentId.reset();
        m_partitionStreamReaderStats.discard();
        if (close) {
            m_persistentStorage.closeCursor(m_cursorId, true);
            m_isClosed = true;
        }
    }

    /*
     * Read a single Invocation from disk
     */
    private InvocationBuffer loadBufferFromDisk() {
        // Returns null when the cursor has nothing left or when the read fails; a failure is only
        // logged.
        InvocationBuffer buf = null;
        try {
            DBBPool.BBContainer bufContainer = m_reader.poll(PersistentBinaryDeque.UNSAFE_CONTAINER_FACTORY);
            if (bufContainer != null) {
                assert (bufContainer.b() != null);
                buf = new InvocationBuffer(bufContainer, true);
                if (drLog.isTraceEnabled()) {
                    drLog.trace("Buffer read from disk for " + m_subscribeId + ": " + buf);
                }
            }
        } catch (IOException e) {
            drLog.error("Error retrieving invocation buffer from disk", e);
        }

        return buf;
    }

    /*
     * Read a single Invocation from disk if memory policy allows it
     */
    boolean fillSendQueueWithPersistentBuffer() {
        if (drLog.isTraceEnabled()) {
            drLog.trace(m_subscribeId + " fillSendQueueWithPersistentBuffer called " + "(bytesInMemory="
                    + m_partitionStreamReaderStats.getTotalBytesInMem() + " bytesOnDisk="
                    + m_partitionStreamReaderStats.getBytesOnlyOnDisk() + ") " + "durabilityState is "
                    + "(SpUniqueId " + UniqueIdGenerator.toShortString(m_partitionStream.getLastDurableSpUniqueId())
                    + " MpUniqueId " + UniqueIdGenerator.toShortString(m_partitionStream.getLastDurableMpUniqueId())
                    + ")");
        }
        if (m_partitionStreamReaderStats.getTotalBytesInMem() >= OVERFLOW_THRESHOLD) {
            return false;
        }
        InvocationBuffer buf = loadBufferFromDisk();
        if (buf != null) {
            m_toSend.offer(buf);
            // Moves the buffer's size from the out-of-disk count to the in-memory count.
            m_partitionStreamReaderStats.incInMemAndOutOfDisk(buf.size());
            return true;
        }
        return false;
    }

    @Override
    public SubscribeId getSubscribeId() {
        return m_subscribeId;
    }

    @Override
    public long debugGetOldestAvailable() {
        // Sent buffers are older than those still to send, so m_sent is checked first; 0 means
        // both queues are empty.
        if (m_sent.size() > 0) {
            return m_sent.peekFirst().startDRId();
        }
        if (m_toSend.size() > 0) {
            return m_toSend.peekFirst().startDRId();
        }
        return 0;
    }

    @Override
    public void ack(long drId, boolean isRejoin) {
        // The ack point never moves back: ack(30) after ack(50) leaves 50.
        m_ackPoint = Math.max(m_ackPoint, drId);
        // Buffers are released only for the first ack or one past the last released end id. Acks
        // from resetToDRId pass isRejoin, so they record no round-trip metrics.
        if (DRLogSegmentId.isEmptyDRId(m_acked) || m_acked < drId) {
            if (drLog.isTraceEnabled() && m_sent.size() > 0) {
                drLog.trace("LAST SENT: " + m_sent.peekLast().toString());
            }
            if (drLog.isDebugEnabled()) {
                drLog.debug("Acking " + m_subscribeId + " with " + DRLogSegmentId.getDebugStringFromDRId(drId));
            }
            removeBuffersBefore(drId, !isRejoin);
        }
    }

    /**
     * Remove all buffers equal or lower than the ack point
     * and retrieve a buffer from disk if necessary and add to the toSend queue
     * @param drId
     */
    private void removeBuffersBefore(long drId, boolean recordMetrics) {
        // m_sent first because getToSend moves buffers from the head of m_toSend to the tail of
        // m_sent, so m_sent holds the lower DR ids.
        removeBuffersBefore(m_sent, drId, recordMetrics);
        removeBuffersBefore(m_toSend, drId, recordMetrics);
    }

    //Remove Buffers before the given drId
    private void removeBuffersBefore(ArrayDeque<InvocationBuffer> que, long drId, boolean recordMetrics) {
        // One timestamp is shared by every buffer released in this pass.
        long currentTime = m_clock.millis();
        InvocationBuffer ib;
        // Only the head is checked, so removal depends on each queue being ordered by DR id and
        // stops at the first buffer ending past drId.
        while (((ib = que.peekFirst()) != null) && ib.endDRId() <= drId) {
            que.pollFirst();
            m_partitionStreamReaderStats.decInMem(ib.size());
            // Read before discard() so the ack info does not come from a discarded buffer.
            long endDRId = ib.endDRId(), endSpUniqueId = ib.endSpUniqueId(), endMpUniqueId = ib.endMpUniqueId();
            ib.discard();

            // Each released buffer frees memory, so try to pull the next one from disk.
            fillSendQueueWithPersistentBuffer();

            m_lastAckedSegmentId.drId = endDRId;
            // drId takes the latest end id, while the unique ids keep their highest value seen.
            m_lastAckedSegmentId.spUniqueId = Math.max(m_lastAckedSegmentId.spUniqueId, endSpUniqueId);
            m_lastAckedSegmentId.mpUniqueId = Math.max(m_lastAckedSegmentId.mpUniqueId, endMpUniqueId);
            m_acked = endDRId;
            if (recordMetrics) {
                recordRTTMetrics(currentTime);
            }
        }
    }

    // Gather some ingredients, gives to the functions to compute and bookmark the DR round trip time
    private void recordRTTMetrics(long currentTime) {
        // Round-trip time is now minus the later of the two timestamps: with now 10000 and
        // timestamps 9700 and 9200 it is 300.
        long timestampOfTheLastSPTxnFromSegment = UniqueIdGenerator
                .getTimestampFromUniqueId(m_lastAckedSegmentId.spUniqueId);
        long timestampOfTheLastMPTxnFromSegment = UniqueIdGenerator
                .getTimestampFromUniqueId(m_lastAckedSegmentId.mpUniqueId);
        long time = computeDRRoundTripTime(timestampOfTheLastSPTxnFromSegment,
                timestampOfTheLastMPTxnFromSegment, currentTime);
        m_roundTripTimeTracker.recordTime(time, currentTime);
        drProducerPartitionMetricRecorder.recordRoundTripTime(time, m_producerClusterId, m_consumerClusterId,
                m_partitionId);
    }

    // Computes the DRRoundTripTime
    private long computeDRRoundTripTime(long timestampOfTheLastSPTxnFromSegment,
            long timestampOfTheLastMPTxnFromSegment, long currentTime) {
        return currentTime - Math.max(timestampOfTheLastSPTxnFromSegment, timestampOfTheLastMPTxnFromSegment);
    }

    /**
     * Stops when memory is full or the cursor is drained.
     */
    void fillAllSendQueueWithPersistentBuffer() {
        while (fillSendQueueWithPersistentBuffer())
            ;
    }

    @Override
    public void notifyOfUpdatedLastCommandLoggedUniqueIds() {
        fillAllSendQueueWithPersistentBuffer();
    }

    @Override
    public void resetToDRId(long drId, boolean is_switching) {
        if (drLog.isDebugEnabled()) {
            drLog.debug("Resetting " + m_subscribeId + " to " + DRLogSegmentId.getDebugStringFromDRId(drId));
        }
        m_covering = true;
        if (is_switching) {
            m_consumerBufferUsed = 0;
            m_consumerBufferBytesUsed = 0;
        }
        // For an initial-ack or empty id every sent buffer goes back. Otherwise only those past
        // drId do: with sent buffers ending at 10, 20 and 30 and drId 20, only 30 moves back, and
        // the ack below then releases 10 and 20.
        boolean isAckRealBuffer = !DRLogSegmentId.isInitialAckDRId(drId, m_producerClusterId)
                && !DRLogSegmentId.isEmptyDRId(drId);
        while (m_sent.size() > 0 && (!isAckRealBuffer || m_sent.peekLast().endDRId() > drId)) {
            InvocationBuffer buf = m_sent.pollLast();
            if (buf == null) {
                break;
            }
            if (drLog.isTraceEnabled()) {
                drLog.trace("Resetting " + m_subscribeId
                        + " caused buffer to be moved from Sent Queue back to ToSend Queue: " + buf);
            }
            // Taking from the tail and adding at the head keeps m_toSend in DR id order.
            m_toSend.offerFirst(buf);
        }
        // Only a real id with a non-negative sequence number is acked.
        if (isAckRealBuffer && DRLogSegmentId.getSequenceNumberFromDRId(drId) >= 0) {
            ack(drId, true);
        }
    }

    @Override
    public InvocationBuffer getToSend() {
        // Null until resetToDRId has run at least once, and while paused.
        if (m_mode == Mode.PAUSED || !m_covering) {
            return null;
        } else {
            if (m_toSend.size() == 0) {
                return null; // Nothing to do
            }
            InvocationBuffer buf = m_toSend.peekFirst();
            if (drLog.isTraceEnabled()) {
                drLog.trace("getToSend for " + m_subscribeId + " Durable SpUniqueId="
                        + UniqueIdGenerator.toShortString(m_partitionStream.getLastDurableSpUniqueId())
                        + " Durable MpUniqueId="
                        + UniqueIdGenerator.toShortString(m_partitionStream.getLastDurableMpUniqueId()) + " Head "
                        + buf);
            }
            // Only normal buffers are held back by consumer credits; other kinds pass this check.
            if (buf.isNormalBuffer() && isConsumerOverwhelmed()) {
                if (drLog.isDebugEnabled()) {
                    drLog.debug("Consumer for cluster " + m_subscribeId + " is overwhelmed ");
                }
                return null;
            }
            // Only send non-event buffers once they are durable and within the truncation handle
            if (!buf.isEventBuffer() && (
                    buf.endSpUniqueId() > m_partitionStream.getLastDurableSpUniqueId() ||
                    buf.endMpUniqueId() > m_partitionStream.getLastDurableMpUniqueId() ||
                    (m_partitionStream.getLastTruncationHandle() != -1
                            && buf.lastCommittedSpHandle() > m_partitionStream.getLastTruncationHandle())
                    )
                ) {
                return null;
            }
            // getToSend changes no credit counter; those come only from setConsumerBufferLimits
            // and resets.
            m_sent.offer(buf);
            m_toSend.poll();
            return buf;
        }
    }

    @Override
    public void pause() {
        m_mode = Mode.PAUSED;
    }

    @Override
    public void resume() {
        m_consumerBufferUsed = 0;
        m_consumerBufferBytesUsed = 0;
        m_mode = Mode.NORMAL;
    }

    @Override
    public boolean isEmpty() throws IOException {
        // Unread data on the cursor counts as non-empty even when both queues are empty.
        if (m_persistentStorage != null && !m_reader.isEmpty()) {
            return false;
        }
        return m_toSend.isEmpty() && m_sent.isEmpty();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Sent:\n");
        for (InvocationBuffer ib : m_sent) {
            sb.append("  ").append(ib.toString()).append("\n");
        }
        sb.append("To Send:\n");
        for (InvocationBuffer ib : m_toSend) {
            sb.append("  ").append(ib.toString()).append("\n");
        }
        return sb.toString();
    }

    @Override
    public long getNextDrId() {
        // Each loop returns on its first element: the start id of the oldest sent buffer, else of
        // the oldest unsent one, else Long.MAX_VALUE.
        for (InvocationBuffer ib : m_sent) {
            return ib.startDRId();
        }
        for (InvocationBuffer ib : m_toSend) {
            return ib.startDRId();
        }
        return Long.MAX_VALUE;
    }

    @Override
    public long getAcked() {
        // The highest id ever passed to ack, not the end id of the last buffer released.
        return m_ackPoint;
    }

    @Override
    public boolean isSynced() {
        return true;
    }

    @Override
    public Mode getMode() {
        return m_mode;
    }

    @Override
    public long getTotalBytesInMem() {
        return m_partitionStreamReaderStats.getTotalBytesInMem();
    }

    @Override
    public long getTotalBytes() {
        return m_partitionStreamReaderStats.getTotalBytes();
    }

    @Override
    public long getTotalBuffers() {
        return m_partitionStreamReaderStats.getTotalBuffers();
    }

    @Override
    public int getConsumerBufferBytesUsed() {
        return m_consumerBufferBytesUsed;
    }

    @Override
    public int getConsumerBufferBytesMax() {
        return m_consumerBufferBytesMax;
    }

    @Override
    public int getConsumerBufferBytesAvailable() {
        // Negative when the reported usage is above the maximum.
        return getConsumerBufferBytesMax() - getConsumerBufferBytesUsed();
    }

    /**
     * Permits mode compares buffer counts, otherwise byte counts; reaching the maximum counts as
     * overwhelmed, and the warning is rate limited.
     */
    private boolean isConsumerOverwhelmed() {
        if (m_mode == Mode.PAUSED) {
            return false;
        }
        boolean ret;
        if (m_usePermits) {
            ret = m_consumerBufferUsed >= m_consumerBufferMax;
            if (ret) {
                drLog.rateLimitedLog(120, Level.WARN, null,
                        "Consumer for cluster %d is overwhelmed " + "max=%d used=%d", (int) m_subscribeId.clusterId,
                        m_consumerBufferMax, m_consumerBufferUsed);
            }
        } else {
            ret = m_consumerBufferBytesUsed >= m_consumerBufferBytesMax;
            if (ret) {
                drLog.rateLimitedLog(120, Level.WARN, null,
                        "Consumer for cluster %d is overwhelmed " + "max=%d used=%d", (int) m_subscribeId.clusterId,
                        m_consumerBufferBytesMax, m_consumerBufferBytesUsed);
            }
        }
        return ret;
    }

    @Override
    public boolean isPermitsUsed() {
        return m_usePermits;
    }

    @Override
    public int getConsumerBufferMax() {
        return m_consumerBufferMax;
    }

    @Override
    public int getConsumerBufferUsed() {
        return m_consumerBufferUsed;
    }

    @Override
    public int getConsumerBufferAvailable() {
        return getConsumerBufferMax() - getConsumerBufferUsed();
    }

    /**
     * These are the counters isConsumerOverwhelmed compares against the maxima.
     */
    @Override
    public void setConsumerBufferLimits(int consumerBufferUsed, int consumerBufferBytesUsed) {
        m_consumerBufferUsed = consumerBufferUsed;
        m_consumerBufferBytesUsed = consumerBufferBytesUsed;
    }

    @Override
    public void setConsumerBufferLimitsConfig(boolean usePermits, int consumerBufferMax, int consumerBufferBytesMax) {
        m_usePermits = usePermits;
        m_consumerBufferMax = consumerBufferMax;
        m_consumerBufferBytesMax = consumerBufferBytesMax;
    }

    // Returns the Last considered Acked DRId out of this reader
    @Override
    public long getLastAckedDRId() {
        // The field is final and set at construction, so the drId branch is the one taken.
        if (m_lastAckedSegmentId != null) {
            return m_lastAckedSegmentId.drId;
        } else {
            return -1L;
        }
    }

    /*
     * Get the latest semantic timestamp (as encoded in a uniqueid) among all of the ACKed data
     */
    @Override
    public long getTimestampFromLastAckedUniqueId() {
        // The later of the two timestamps decoded from the last acked SP and MP unique ids.
        long lastAckedSpTimestamp = UniqueIdGenerator.getTimestampFromUniqueId(m_lastAckedSegmentId.spUniqueId);
        long lastAckedMpTimestamp = UniqueIdGenerator.getTimestampFromUniqueId(m_lastAckedSegmentId.mpUniqueId);
        return Math.max(lastAckedSpTimestamp, lastAckedMpTimestamp);
    }

    /**
     * Static, so every reader's disk-read threshold changes at once.
     */
    static void debugOverrideMemoryThreshold(int newMemThreshold) {
        OVERFLOW_THRESHOLD = newMemThreshold;
    }

    static int debugGetMemoryThreshold() {
        return OVERFLOW_THRESHOLD;
    }

    @Override
    public long getDelayNanos() {
        // Always -1.
        return -1;
    }

    public int getProducerClusterId() {
        return m_producerClusterId;
    }

    /**
     * Opens a fresh cursor with the same id on the new deque; the in-memory queues are left as
     * they are.
     */
    void setPersistentBinaryDeque(PersistentBinaryDeque pbd) throws IOException {
        m_persistentStorage = pbd;
        m_reader = m_persistentStorage.openForRead(m_cursorId);
    }

    public BinaryDeque getPersistentBinaryDeque() {
        return m_persistentStorage;
    }


    /**
     * Fed by recordRTTMetrics each time an ack releases a buffer outside a reset.
     */
    public DRRoundTripTimeStats getDRRoundTripTimeStats() {
        return m_roundTripTimeTracker.getStats();
    }
}
