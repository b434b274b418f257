/*
 * Tracks one reader's position in an export stream's block queue and moves it forward as rows are
 * handed out and acknowledged. The constructor opens a queue reader at the coordinator's start
 * sequence number. poll then hands out the block that holds the first unpolled sequence number and
 * moves that cursor past the block. Acks from the local client (localAck) and from replicas
 * (onRemoteAck) both go through releaseBytes, which drops queue data, raises the released and
 * committed sequence numbers and can move the cursor forward. When a coordinated reader finds rows
 * missing before the next block, it records them in m_gap and reports the stream as blocked. The
 * gap is cleared by releaseGap, by onGapFillCompletion or on the next poll. Most state changes are
 * made under the instance monitor, and resumePolling is always called after that monitor is
 * released.
 */
package org.galdevo.e3;

import com.google_voltpatches.common.collect.DiscreteDomain;
import com.google_voltpatches.common.collect.Range;

import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.StringUtils;
import org.voltcore.logging.Level;
import org.voltcore.logging.VoltLogger;
import org.voltcore.utils.EstTime;
import org.voltcore.utils.Pair;
import org.voltcore.utils.RateLimitedLogger;
import org.galdevo.ExportStatsRow;
import org.galdevo.RuntimeContext;
import org.galdevo.GaldeVo;
import org.galdevo.GaldeVoInterface;
import org.galdevo.e3.consumer.E3TopicPartition;
import org.galdevo.e3.consumer.PollBlock;
import org.galdevo.e3.consumer.PollStatus;
import org.galdevo.e3.metrics.ExportMetricsRecorder;
import org.galdevo.export.ExportDataSource;
import org.galdevo.export.ExportSequenceNumberTracker;
import org.galdevo.export.StreamBlock;
import org.galdevo.snmp.SnmpTrapSender;
import org.galdevo.utils.BinaryDequeReader;
import org.galdevo.utils.DurableCursor;

/**
 * Reads blocks appended to an {@link E3StreamBlockQueue} and tracks
 * the polling and release progress of one reader.
 */
public class E3ExportDataSourceReader implements E3MessengerEndPoint, E3DataSink
{
    private static final VoltLogger exportLog = new VoltLogger("EXPORT");
    /**
     * Limited to one message per minute, so repeated polls while closed or not master do not flood
     * the log.
     */
    private final RateLimitedLogger exportLogLimitedDebug
            = new RateLimitedLogger(TimeUnit.MINUTES.toMillis(1), exportLog, Level.DEBUG);
    /**
     * Carries the blocked-gap warning from enterBlocked, at most once per minute.
     */
    private final RateLimitedLogger exportLogLimitedWarn
            = new RateLimitedLogger(TimeUnit.MINUTES.toMillis(1), exportLog, Level.WARN);
    private static final VoltLogger consoleLog = new VoltLogger("CONSOLE");
    /**
     * Console copy of the same blocked-gap warning, limited the same way.
     */
    private final RateLimitedLogger consoleLogLimited
            = new RateLimitedLogger(TimeUnit.MINUTES.toMillis(1), consoleLog, Level.WARN);

    /**
     * Read once from a JVM system property that must equal "true", ignoring case. When set,
     * enterBlocked skips the warning and releases each gap as soon as it is detected.
     */
    private static final boolean ENABLE_AUTO_GAP_RELEASE =
        Boolean.getBoolean("ENABLE_AUTO_GAP_RELEASE");

    private final String m_readerId;
    private final E3ExportDataSource m_eds;
    /**
     * Table name and partition id of the data source; also used as the key for this reader's
     * durable cursor slot.
     */
    private final E3TopicPartition m_topic;
    private final E3StreamBlockQueueReader m_sbqReader;
    /**
     * May be null, in which case onData and resumePolling do nothing.
     */
    private final E3DataSink m_clientDataSink;

    /**
     * Set once by close; afterwards poll returns CLOSED and remote acks are ignored.
     */
    private volatile boolean m_isClosed = false;
    /**
     * When true, the reader polls only as coordinator master, treats gaps as blocking and forwards
     * committed acks to replicas.
     */
    private volatile boolean m_isCoordinated = false;
    // the gap blocking the stream, null when not blocked
    private Range<Long> m_gap = null;
    /**
     * Next sequence number poll will hand out. onData, toString and getFirstUnpolledSeqNo read it
     * without the monitor.
     */
    private final AtomicLong m_firstUnpolledSeqNo = new AtomicLong(1L);
    /**
     * releaseBytes ignores acks at or below this value, so acks only raise it. updateStartSeqNo
     * and seek reset it to one below the new cursor.
     */
    private volatile long m_lastReleasedSeqNo = 0L;
    /**
     * Last non-null committed seqNo seen in an ack; forwardLastCommittedSequenceNumber sends it to
     * replicas.
     */
    private volatile long m_lastCommittedSeqNo = 0L;
    /**
     * Slot in the durable cursor, looked up on first use and cleared on close.
     */
    private volatile Integer m_cursorSlot = null;
    /**
     * Only raised, through Math.max in handleExportAck, so an older ack timestamp never lowers it.
     */
    private long m_lastAckedTimestamp; // the latest acked timestamp
    /**
     * Fed one latency sample per local ack and summarized in getExportStatsRow.
     */
    private final ExportStatsCollector exportStatsCollector = new ExportStatsCollector();
    private final ExportMetricsRecorder exportMetricsRecorder;

    /**
     * Each reader gets its own read position on the queue. Example: a coordinator start of 101
     * gives a cursor of 101 and a last released value of 100, so releaseBytes ignores acks of 100
     * or less.
     */
    public E3ExportDataSourceReader(
            String readerId,
            String targetName,
            E3ExportDataSource eds,
            E3StreamBlockQueue sbq,
            boolean isCoordinated,
            E3DataSink clientDataSink
            ) throws IOException
    {
        m_readerId = readerId;
        m_eds = eds;
        m_topic = new E3TopicPartition(eds.getTableName(), eds.getPartitionId());
        m_clientDataSink = clientDataSink;

        // start polling from the coordinator's starting sequence number
        m_isCoordinated = isCoordinated;
        m_sbqReader = sbq.openForRead(readerId, m_eds.isTopic());
        m_firstUnpolledSeqNo.set(eds.getCoordinator().getStartSeqNo());
        // may be a quiescent white-space in SBQ
        // the first poll of block may not be the one directly after startSeqNo
        m_lastReleasedSeqNo = m_firstUnpolledSeqNo.get() - 1L;

        // create target's metrics recorder
        exportMetricsRecorder = ExportMetricsRecorder.create(targetName, this, m_eds);
    }

    public ExportMetricsRecorder getMetricsRecorder() {
        return exportMetricsRecorder;
    }

    E3StreamBlockQueueReader getSbqReader() {
        return m_sbqReader;
    }

    @Override
    public String getId() {
        return m_readerId;
    }

    public E3TopicPartition getTopic() {
        return m_topic;
    }

    @Override
    public int getPartitionId() {
        return m_eds.getPartitionId();
    }

    public long getFirstUnpolledSeqNo()
    {
        return m_firstUnpolledSeqNo.get();
    }

    /**
     * Move startSeqNo forward if a subscriber moved forward on a different node
     */
    public synchronized void updateStartSeqNo(long startSeqNo)
    {
        // The start only moves forward. Example: with the cursor at 50, a start of 40 or 50 is
        // ignored, while 60 moves the cursor to 60 and marks 59 as released.
        if (startSeqNo <= m_firstUnpolledSeqNo.get()) {
            if (exportLog.isDebugEnabled()) {
                exportLog.debug(this + " ignores startSeqNo: " + startSeqNo
                        + ", current: " + m_firstUnpolledSeqNo.get());
            }
            return;
        }

        if (exportLog.isDebugEnabled()) {
            exportLog.debug(this + " updates startSeqNo to: " + startSeqNo);
        }
        m_firstUnpolledSeqNo.set(startSeqNo);
        m_lastReleasedSeqNo = m_firstUnpolledSeqNo.get() - 1L;
        // Topics skip the durable cursor; other streams record 59 from the example as committed in
        // this partition's slot.
        if (!m_eds.isTopic()) {
            updateExportDurableCursor(m_lastReleasedSeqNo);
        }
    }

    public long getLastReleasedSeqNo()
    {
        return m_lastReleasedSeqNo;
    }

    public boolean isCoordinated()
    {
        return m_isCoordinated;
    }

    public void setCoordinated(boolean isCoordinated)
    {
        m_isCoordinated = isCoordinated;
    }

    /**
     * A second call only logs a warning. The flag, queue reader and metrics recorder are handled
     * under the monitor, and removal from the data source happens after the monitor is released.
     */
    public void close() throws IOException
    {
        synchronized (this) {
            if (m_isClosed) {
                exportLog.warn(this + " is already closed");
                return;
            }

            // deterministic close
            m_isClosed = true;
            m_sbqReader.close();
            // Clearing the slot makes updateExportDurableCursor look it up again if it is called
            // later.
            m_cursorSlot = null;

            // close the metrics recorder
            exportMetricsRecorder.close();
        }

        // tell the EDS to remove the recently closed reader
        m_eds.removeReader(m_readerId);
    }

    // return TRUE if this reader is actively exporting, FALSE otherwise
    public String getExportingRole(boolean isTargetEnabled, boolean isBlocked) {
        // Mastership is read from the coordinator whether or not this reader is coordinated. TRUE
        // also needs no gap and a non-empty target name.
        if (m_eds.getCoordinator().isMaster() && !isBlocked && isTargetEnabled) return "TRUE";
        else return "FALSE";
    }

    public synchronized ExportStatsRow getExportStatsRow(boolean interval, String targetName)
    {
        assert (!m_eds.isTopic()) : this + " cannot be queried for EXPORT stats";

        // get the latency statistics
        ExportStatsCollector.ExportStatsSummary summary =
                exportStatsCollector.aggregateStatsAndReturnSummary(interval);

        long tupleCount = m_eds.getTupleCount();
        // Pending rows are tuples written minus the last released seqNo, e.g. 1000 tuples with 940
        // released gives 60.
        int tPend = (int) (tupleCount - m_lastReleasedSeqNo);
        boolean isTargetEnabled = !StringUtils.isEmpty(targetName);
        boolean isBlocked = isBlocked();
        String exportingRole = getExportingRole(isTargetEnabled, isBlocked);
        // A gap overrides whatever status the data source reports.
        E3ExportDataSource.StreamStatus status = isBlocked() ?
                E3ExportDataSource.StreamStatus.BLOCKED : m_eds.getStatus();
        long gapQueue = 0L;
        if (isBlocked()) {
            assert(m_gap != null);
            // The +1 counts both ends, taking end as the last missing seqNo: a gap from 41 through
            // 50 gives 50 - 41 + 1 = 10.
            gapQueue = ExportSequenceNumberTracker.end(m_gap) - ExportSequenceNumberTracker.start(m_gap) + 1;
        }
        return new ExportStatsRow(
                m_eds.getPartitionId(), m_eds.getSiteId(),
                m_eds.getTableName(), targetName, exportingRole,
                tupleCount, tPend,
                m_eds.getLastQueuedTimestamp(),           // "Q_TIME"
                m_lastAckedTimestamp,                       // "A_TIME"
                summary.getAverageLatency(),
                summary.getMaxLatency(),
                gapQueue,
                status.toString());
    }

    public synchronized Pair<PollStatus, PollBlock> poll() throws IOException
    {
        // No size limit is passed to the queue iterator.
        return poll(Integer.MAX_VALUE);
    }

    public synchronized Pair<PollStatus, PollBlock> poll(int maxSize) throws IOException
    {
        // Returns CLOSED or NOT_MASTER without touching the queue. Otherwise it returns GAP, or OK
        // with either the block that holds the cursor or null when no such block is ready. maxSize
        // is passed to the queue iterator.
        assert (m_eds.isLocalPartition()) : this + " should not poll an orphaned topic/partition";

        // guard against gap released after being blocked
        boolean wasBlocked = isBlocked();
        // this is a non-blocking operation
        m_gap = null;

        if (m_isClosed) {
            if (exportLog.isDebugEnabled()) {
                exportLogLimitedDebug.log(this + " polled when closed", EstTime.currentTimeMillis());
            }
            return new Pair<>(PollStatus.CLOSED, null);
        }

        // This local copy may move past empty blocks during the scan, but it is stored back only
        // when a block is returned.
        long firstUnpolledSeqNo = m_firstUnpolledSeqNo.get();
        // Readers that are not coordinated poll whether or not they are master.
        if (m_isCoordinated && !isMaster()) {
            if (exportLog.isDebugEnabled()) {
                exportLogLimitedDebug.log(this + " is not master for " + firstUnpolledSeqNo,
                                          EstTime.currentTimeMillis());
            }
            return new Pair<>(PollStatus.NOT_MASTER, null);
        }

        try {
            StreamBlock unpolledBlock = null;
            Iterator<StreamBlock> iter = m_sbqReader.iterator(maxSize);
            while (iter.hasNext()) {
                StreamBlock block = iter.next();

                // The cursor lies inside this block.
                if (firstUnpolledSeqNo >= block.startSequenceNumber() &&
                    firstUnpolledSeqNo <= block.lastSequenceNumber()) {

                    // if an empty block is seen, somehow the polling sequence number cursor skipped the block.
                    // Fix the polling cursor and continue.
                    if (block.totalSize() <= 0) {
                        // Example: cursor 20 in an empty block [20, 25] moves the local cursor to
                        // 26, and the scan goes on with the next block.
                        firstUnpolledSeqNo = block.lastSequenceNumber() + 1L;
                        continue;
                    }
                    unpolledBlock = block;
                    break;
                }
                else if (firstUnpolledSeqNo > block.lastSequenceNumber()) {
                    // The whole block is below the cursor: it was handed out earlier and still
                    // waits for the ack that releases it.
                    continue;
                }
                // found a gap
                if (m_isCoordinated) {
                    m_gap = Range
                            .closed(firstUnpolledSeqNo, block.startSequenceNumber() - 1L)
                            .canonical(DiscreteDomain.longs());
                    if (exportLog.isDebugEnabled()) {
                        exportLog.debug(this + " blocked on gap: " + m_gap);
                    }
                    // send at most once
                    if (!wasBlocked) {
                        // Runs while this monitor is held; with auto release it can already clear
                        // m_gap and move the cursor, yet this call still returns GAP.
                        enterBlocked();
                    }
                    return new Pair<>(PollStatus.GAP, null);
                }
                else {
                    // TODO: Fix scalar export statistics when gap happens
                    Range<Long> gap = Range
                            .closed(firstUnpolledSeqNo, block.startSequenceNumber() - 1L)
                            .canonical(DiscreteDomain.longs());
                    exportLog.info(this + " ignoring gap: " + gap +
                             ", those rows should be provided by another node in the cluster");
                    // Readers that are not coordinated hand out the later block anyway, and the
                    // cursor then jumps past the skipped rows.
                    unpolledBlock = block;
                    break;
                }
            }

            // No block holds or follows the cursor, so there is nothing to hand out yet.
            if (unpolledBlock == null) {
                return new Pair<>(PollStatus.OK, null);
            }

            PollBlock pb =  new PollBlock(unpolledBlock);
            // The cursor moves past the whole block, e.g. [36, 40] leaves it at 41. Blocks below
            // the cursor stay visible to later scans until releaseBytes skips past them.
            m_firstUnpolledSeqNo.set(unpolledBlock.lastSequenceNumber() + 1L);
            return new Pair<>(PollStatus.OK, pb);
        }
        // wrapped IO errors from the queue
        catch (RuntimeException e) {
            // Wrapped IO errors from the queue crash the local node; any other runtime error is
            // rethrown to the caller.
            if (e.getCause() instanceof IOException) {
                GaldeVo.crashLocalGaldeVo("Error attempting to find unpolled export data on " + this, true, e);
            }
            else {
                throw e;
            }
        }
        // impossible
        return null;
    }

    /**
     * Runs only from poll, on the first poll that finds a given gap.
     */
    private void enterBlocked()
    {
        GaldeVoInterface galdevo = GaldeVo.instance();
        // it is possible to see a gap during rebalance
        // need a check here to be safe
        if (!galdevo.isClusterComplete()) return;

        if (ENABLE_AUTO_GAP_RELEASE) {
            // releaseGap re-enters this monitor, clears the gap and moves the cursor to the next
            // block's start.
            releaseGap();
            return;
        }

        // topics do not report blocked gaps
        if (!m_eds.isTopic()) {
            String adminScriptName = RuntimeContext.getInstance().getAdminScriptName();
            String warnMsg = "Export is blocked, missing rows " + m_gap
                    + " from " + m_eds.toString() + ". If no other replica for this partition is currently"
                    + " ACTIVE, please rejoin any nodes missing from the cluster or use the '"
                    + adminScriptName  +" export release' command to skip the missing data.";
            exportLogLimitedWarn.log(warnMsg, EstTime.currentTimeMillis());
            consoleLogLimited.log(warnMsg, EstTime.currentTimeMillis());
            // The trap is sent only when a trap sender is configured.
            SnmpTrapSender snmp = GaldeVo.instance().getSnmpTrapSender();
            if (snmp != null) {
                snmp.streamBlocked(warnMsg);
            }
        }
    }

    /**
     * seq is the highest exported seqNo and commit is either a committed seqNo or the null marker.
     * startTimestamp must come from the same nanoTime-based clock as nowMs, or the measured
     * latency means nothing.
     */
    public synchronized void localAck(long seq, long commit, long ackedTimestamp, long commitTxnId, long startTimestamp)
    {
        assert (!m_eds.isTopic()) : this + " should not handle a local ack";

        // A seq of zero or less means nothing was exported; it is dropped before any latency is
        // recorded.
        if (seq <= 0) {
            return;
        }

        try {
            assert(startTimestamp != 0);
            // we already checked seq > 0
            long elapsedMS = nowMs() - startTimestamp;
            // update the internal stats collector
            exportStatsCollector.onAckReceived(elapsedMS);
            // update the export metrics recorder
            exportMetricsRecorder.onAckReceived(elapsedMS);

            // Releases queue data and updates the cursor, timestamp and coordinator, but only if
            // seq is above the last released value.
            handleExportAck(seq, commit, ackedTimestamp);

            // forward the ack to replicas if it carries a committed seqNo
            if (m_isCoordinated && commit != ExportDataSource.NULL_COMMITTED_SEQNO) {
                // Tagged with the data source generation, which onRemoteAck on the replicas checks
                // against their own generation.
                E3ExportManager.getMessenger().forwardAck(this, commit, ackedTimestamp, m_eds.getGeneration());
            }
            // Runs only when both a positive transaction id and a deleter are present.
            if (commitTxnId > 0 && m_eds.getMigrateRowsDeleter() != null) {
                m_eds.getMigrateRowsDeleter().delete(commitTxnId);
            }
        } catch (IOException e) {
            // for now just crash
            GaldeVo.crashLocalGaldeVo("IO Error attempting to release export bytes on " + this,
                                    true, e);
        } catch (Exception e) {
            // Other failures are logged and the ack is dropped; a later higher ack still releases
            // everything, because releaseBytes only compares against the last released seqNo.
            exportLog.error("Error attempting to release export bytes on " + this, e);
        }
    }

    private void handleExportAck(long seq, long commit, long ackedTimestamp) throws IOException
    {
        // Shared by local and remote acks. Duplicate or stale acks make releaseBytes return false,
        // so they change nothing here.
        if (releaseBytes(seq, commit)) {
            // update the durable cursor only if ack moved forward
            updateExportDurableCursor(commit);
            m_lastAckedTimestamp = Math.max(m_lastAckedTimestamp, ackedTimestamp);
            if (m_isCoordinated) {
                m_eds.getCoordinator().onReleasedSeqNo(seq);
            }
        }
    }

    @Override
    public void onRemoteAck(long generation, long seqNo, long ackedTimestamp)
    {
        assert (!m_eds.isTopic()) : this + " should not handle a remote ack";
        // Drops acks from generations older than the one in which this data source was created.
        if (generation < m_eds.getGenerationIdCreated()) {
            if (exportLog.isDebugEnabled()) {
                exportLog.debug("Ignored stale remote ack for " + m_eds.toString() + " , sequence number: "
                        + seqNo + ", generationIdCreated: " + generation);
            }
            return;
        }

        // Read before the release so the check below compares against the old value. Example: last
        // released 100 and a remote ack of 100 triggers the mastership check even though nothing
        // is released.
        long lastReleasedSeqNo = m_lastReleasedSeqNo;
        onRemoteAckImpl(seqNo, ackedTimestamp);

        // ugly but will always let master move forward from the start
        if (seqNo >= lastReleasedSeqNo) {
            handleMastershipTransition();
        }
    }

    // Releases up to an ack received from another replica.
    private synchronized void onRemoteAckImpl(long seqNo, long ackedTimestamp)
    {
        // Acks that arrive after close are ignored.
        if (m_isClosed) {
            if (exportLog.isDebugEnabled()) {
                exportLog.debug(this + " is closed and ignores a remote ack to " + seqNo);
            }
            return;
        }

        if (exportLog.isDebugEnabled()) {
            exportLog.debug(this + " received remote ack to " + seqNo);
        }

        try {
            // A remote ack carries only one sequence number, which is used as both the release
            // point and the committed seqNo.
            handleExportAck(seqNo, seqNo, ackedTimestamp);
        } catch (IOException e) {
            // for now just crash
            GaldeVo.crashLocalGaldeVo("IO Error attempting to release export bytes on " + this,
                    true, e);
        } catch (Exception e) {
            exportLog.error("Error attempting to release export bytes on " + this, e);
        }
    }

    /**
     * If this reader is a coordinated master, resume polling.
     */
    private void handleMastershipTransition()
    {
        // Mastership is read under the monitor; resumePolling runs after the monitor is released.
        boolean isMaster = false;

        synchronized(this) {
            isMaster = m_isCoordinated && isMaster();
        }

        if (isMaster) {
            resumePolling();
        }
    }

    /**
     * A subscriber can be disconnected and the rewind cursor must be
     * specifiable before other blocks are released and removed from the sbq.
     * If the rewind dereferences a released or discarded block, adjust to start at a known good spot.
     */
    public synchronized void rewind(long seq) {
        // Rewinds only backward, and keeps the result inside data that is still retained and
        // unreleased. Example: cursor 80, last released 50 and first block starting at 41 turn
        // rewind(30) into 41 and then 51.
        long firstUnpolledSeqNo = m_firstUnpolledSeqNo.get();
        if (seq >= firstUnpolledSeqNo) {
            // just let poll drain out the blocks
            if (exportLog.isTraceEnabled()) {
                exportLog.debug(this + " ignores rewind to " + seq
                          + " (current: " + firstUnpolledSeqNo + ")");
            }
            return;
        }

        try {
            Iterator<StreamBlock> iter = m_sbqReader.iterator();
            if (iter.hasNext()) {
                long firstSeqNo = iter.next().startSequenceNumber();
                if (seq < firstSeqNo) {
                    if (exportLog.isDebugEnabled()) {
                        exportLog.debug(this + " adjusts rewind to " + firstSeqNo + " instead of " +seq);
                    }
                    seq = firstSeqNo;
                }
            }
            // Never rewinds into rows that are already released.
            if (seq <= m_lastReleasedSeqNo) {
                seq = m_lastReleasedSeqNo + 1L;
                if (exportLog.isDebugEnabled()) {
                    exportLog.debug(this + " adjusts rewind of last released seqNo to " + m_lastReleasedSeqNo);
                }
            }

            m_firstUnpolledSeqNo.set(seq);
            if (exportLog.isDebugEnabled()) {
                exportLog.debug(this + " rewinds to " + seq);
            }
        }
        catch (Exception e) {
            exportLog.error(this + " failed to rewind to " + seq
                    + " (current: " + firstUnpolledSeqNo + ")", e);
        }
    }

    // seek and rewind are using different cursors, thus should not overlap
    public synchronized boolean seek(long seq)
    {
        // Moves the queue reader and the cursor to seq, and marks everything below seq as
        // released. It is refused for values below the coordinator's start.
        assert (m_eds.isTopic()) : this + " should not handle a seek";

        try {
            // can only seek upward beyond the starting seqNo
            if (seq < m_eds.getCoordinator().getStartSeqNo()) {
                if (exportLog.isDebugEnabled()) {
                    exportLog.debug(this + " cannot seek to " + seq
                                    + ", below starting sequence number: "
                                    + m_eds.getCoordinator().getStartSeqNo());
                }
                return false;
            }
            // One past the last tuple, e.g. 1001 with 1000 tuples, positions the queue reader at
            // 1000, while the cursor still becomes 1001.
            long seekSeq = (seq == m_eds.getTupleCount() + 1L) ? seq - 1L : seq;
            m_sbqReader.seek(seekSeq);
            m_firstUnpolledSeqNo.set(seq);
            m_lastReleasedSeqNo = m_firstUnpolledSeqNo.get() - 1L;
            if (exportLog.isDebugEnabled()) {
                exportLog.debug("Seek to " + seq + " on " + this);
            }
            return true;
        }
        catch (BinaryDequeReader.NoSuchOffsetException e) {
            exportLog.warn(this + " failed to seek to " + seq
                    + " (current: " + m_firstUnpolledSeqNo.get() + ")");
        }
        catch (Exception e) {
            exportLog.error(this + " failed to seek to " + seq
                    + " (current: " + m_firstUnpolledSeqNo.get() + ")", e);
        }
        return false;
    }

    // forward the last committed seqNo to replicas
    public synchronized void forwardLastCommittedSequenceNumber()
    {
        assert (!m_eds.isTopic()) : this + " should not forward acks to other replicas";
        // Sends the queue reader's initial generation id, not the data source generation that
        // localAck uses. Only coordinated readers forward, and any error is logged.
        try {
            if (m_isCoordinated) {
                E3ExportManager.getMessenger()
                    .forwardAck(this, m_lastCommittedSeqNo, m_lastAckedTimestamp,
                                m_sbqReader.getInitialGenerationId());
            }
        }
        catch (Exception e) {
            exportLog.error("Error attempting to forward last committed seqNo" + this, e);
        }
    }

    private void updateExportDurableCursor(long lastCommittedSeqNo)
    {
        // The null marker and partitions that are not local leave the durable cursor untouched.
        if (lastCommittedSeqNo == ExportDataSource.NULL_COMMITTED_SEQNO || !m_eds.isLocalPartition()) return;

        DurableCursor durableCursor = ((E3ExportManager)GaldeVo.getExportManager()).getCurrentCursor();
        // durableCursor can be null in tests
        if (durableCursor != null) {
            if (m_cursorSlot == null) {
                // Looked up once and then reused until close clears it.
                m_cursorSlot = durableCursor.slotForBlockId(m_topic.partition(), m_topic.topic());
            }
            durableCursor.updateCursor(m_cursorSlot, lastCommittedSeqNo);
        }
    }

    /**
     * Returns whether the release moved forward. Example: last released 40 and release(60, 55)
     * make the reader skip past 60, set last released to 60 and committed to 55, and set the
     * cursor to max(cursor, 61).
     */
    public synchronized boolean releaseBytes(long releaseSeqNo, long committedSeqNo)
            throws IOException
    {
        // ack from client can be 0 when there is no committed
        if (releaseSeqNo <= m_lastReleasedSeqNo) return false;

        m_sbqReader.skipPast(releaseSeqNo);

        m_lastReleasedSeqNo = releaseSeqNo;
        if (committedSeqNo != ExportDataSource.NULL_COMMITTED_SEQNO) {
            m_lastCommittedSeqNo = committedSeqNo;
        }

        // advance to releasedSeqNo if client move on
        m_firstUnpolledSeqNo.set(Math.max(m_firstUnpolledSeqNo.get(), releaseSeqNo + 1L));

        if (exportLog.isDebugEnabled()) {
            exportLog.debug(this + " is released to " + releaseSeqNo + ", committed to "
                        + m_lastCommittedSeqNo + ", m_sbqReader.isEmpty() " + m_sbqReader.isEmpty());
        }

        return true;
    }

    @Override
    public String toString()
    {
        return "Reader " + m_readerId
            + " (coordinated: " + m_isCoordinated
                + ", polling: " + m_firstUnpolledSeqNo.get() + ")";
    }

    public synchronized boolean isBlocked()
    {
        return m_gap != null;
    }

    public synchronized Range<Long> getGap() {
        return m_gap;
    }

    public synchronized long getLastAckedTimestamp() {
        return m_lastAckedTimestamp;
    }

    /*
     * The reader releases the gap internally by repositioning its
     * first unpolled sequence number, then resumes polling.
     */
    public void releaseGap() {
        // isGapReleased runs under the monitor; polling is resumed only after it returns true.
        if (isGapReleased()) {
            resumePolling();
            return;
        }
        exportLog.infoFmt("reader %s did not release gap", this);
    }

    /**
     * Called if the gap fill task for this reader has completed. If the reader
     * is master and no longer blocked, it will resume polling. If the reader
     * is not master, it will check for gaps in case a mastership change might
     * create an incomplete gap fill.
     */
    void onGapFillCompletion() {
        // A master with no gap has nothing to check. Otherwise the queue is positioned at the
        // cursor, and a master still facing a later block gets its gap narrowed and stays blocked.
        // Every other path ends unblocked.
        boolean isMaster;
        synchronized (this) {
            if (m_isClosed) {
                if (exportLog.isDebugEnabled()) {
                    exportLog.debug(this + ": reader closed before gap fill was completed");
                }
                return;
            }

            isMaster = isMaster();
            if (isMaster && m_gap == null) return;
            long firstUnpolledSeqNo = m_firstUnpolledSeqNo.get();
            try {
                m_sbqReader.seek(firstUnpolledSeqNo);
                if (isMaster) {
                    StreamBlock block = m_sbqReader.peek();
                    if (block.startSequenceNumber() > firstUnpolledSeqNo) {
                        // Example: cursor 30 and next block [33, 40] leave the gap [30, 33).
                        m_gap = Range.closedOpen(firstUnpolledSeqNo, block.startSequenceNumber())
                                .canonical(DiscreteDomain.longs());
                        if (exportLog.isDebugEnabled()) {
                            exportLog.debug(this + ": gap still exists: " + m_gap);
                        }
                        return;
                    }
                }
            }
            catch (BinaryDequeReader.NoSuchOffsetException e) {
                // A cursor beyond the end of the stream counts as having no gap.
                exportLog.debug(this + ": firstUnpolledSeqNo is beyond end of stream: " +
                        firstUnpolledSeqNo);
            }
            catch (IOException e) {
                GaldeVo.crashLocalGaldeVo(this + ": Error attempting to reevalute gap", true, e);
            }
            m_gap = null;
        }

        // Resumes after the monitor is released, and only for a master.
        if (isMaster) {
            resumePolling();
        }
    }

    private synchronized boolean isGapReleased()
    {
        // The gap is cleared before the coordination, mastership and block checks, so a refused
        // release still leaves the reader unblocked until the next poll finds the gap again.
        if (m_gap == null) {
            exportLog.warn(this + " is not blocked on a gap, ignoring gap release.");
            return false;
        }
        m_gap = null;

        if (!m_isCoordinated) {
            exportLog.warn(this + " is not coordinated, ignoring gap release.");
            return false;
        }

        E3ExportCoordinator coordinator = m_eds.getCoordinator();
        if (coordinator == null || !coordinator.isMaster()) {
            exportLog.warn(this + " is not master, ignoring gap release.");
            return false;
        }

        long firstUnpolledSeqNo = m_firstUnpolledSeqNo.get();
        try {
            Iterator<StreamBlock> iter = m_sbqReader.iterator();
            if (!iter.hasNext()) {
                exportLog.warn(this + " has no blocks, ignoring gap release, "
                        + "first unpolled seqNo: " + firstUnpolledSeqNo);
                return false;
            }
            StreamBlock block = iter.next();
            // Blocks wholly before the cursor were polled and still wait for their ack, as in poll.
            while (firstUnpolledSeqNo > block.lastSequenceNumber() && iter.hasNext()) {
                block = iter.next();
            }
            // Example: cursor 30 with blocks [20, 29] and [36, 40] stops at [36, 40], and 30 < 36
            // moves the cursor to 36, skipping rows 30 to 35. If the loop runs out of blocks, the
            // last block ends below the cursor and no gap is reported.
            if (firstUnpolledSeqNo >= block.startSequenceNumber()) {
                exportLog.warn(this + " had no gap, ignoring gap release,"
                        + " first unpolled seqNo: " + firstUnpolledSeqNo
                        + ", first unpolled block: [" + block.startSequenceNumber()
                        + ", " + block.lastSequenceNumber() + "]");
                return false;
            }
            m_firstUnpolledSeqNo.set(block.startSequenceNumber());
            exportLog.info(this + " Skipping over gap [" + firstUnpolledSeqNo
                + '-' + m_firstUnpolledSeqNo.get()
                + "]  in export queue for table " + m_eds.getTableName() + ", partition "
                + m_eds.getPartitionId());
        } catch (RuntimeException e) {
            if (e.getCause() instanceof IOException) {
                GaldeVo.crashLocalGaldeVo("Error attempting to find unpolled export data on "
                                        + this, true, e);
                return false;
            }
            else {
                throw e;
            }
        }

        return true;
    }

    @Override
    public void onData(long startSeqNo, long lastSeqNo) {
        if (m_clientDataSink == null) return;

        long firstUnpolledSeqNo = m_firstUnpolledSeqNo.get();
        // Notifies the client only when the new range holds the cursor: with cursor 41, [41, 50]
        // notifies and [51, 60] does not.
        if (startSeqNo <= firstUnpolledSeqNo && firstUnpolledSeqNo <= lastSeqNo) {
            m_clientDataSink.onData(startSeqNo, lastSeqNo);
        }
        else if (exportLog.isTraceEnabled()) {
            exportLog.trace(this + " has no data to notify for [" + startSeqNo
                    + ", " + lastSeqNo + "]");
        }
    }

    /*
     * Forwards the resume request to the client data sink, if any.
     */
    @Override
    public void resumePolling()
    {
        if (m_clientDataSink == null) return;

        m_clientDataSink.resumePolling();
    }

    private boolean isMaster() {
        return m_eds.getCoordinator().isMaster();
    }

    /**
     * Monotonic clock in milliseconds; its values mean something only as differences, as in
     * localAck.
     */
    private static long nowMs() {
        return TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
    }
}
