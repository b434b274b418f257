/*
 * Connects one partition's execution engine to the DR producer. init picks the binary-log
 * procedure name and header spacing for an SP or MP partition, then waits for the producer to
 * finish setting up the site. onBinaryDR receives each binary log buffer from the engine and,
 * while the producer is active, either turns it into an in-band event or prefixes it with a
 * serialized @ApplyBinaryLog invocation, then offers the resulting serializer to the producer. The
 * failure paths, and system procedures that end replication, push a poison-pill event into the
 * same producer queue, and onPoisonPill also switches replication off for the whole node.
 */
package org.galdevo.dr2;

import java.nio.ByteBuffer;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.voltcore.logging.VoltLogger;
import org.voltcore.memory.DBBPool;
import org.galdevo.DRLogSegmentId;
import org.galdevo.PartitionDRGateway;
import org.galdevo.ProducerDRGateway;
import org.galdevo.StartAction;
import org.galdevo.StoredProcedureInvocation;
import org.galdevo.SystemProcedureCatalog;
import org.galdevo.GaldeVo;
import org.galdevo.iv2.MpInitiator;
import org.galdevo.iv2.UniqueIdGenerator;
import org.galdevo.jni.ExecutionEngine;
import org.galdevo.utils.VoltTrace;

public class PartitionDRGatewayImpl extends PartitionDRGateway {
    private static final VoltLogger log = new VoltLogger("DR");

    /**
     * Bytes reserved at the start of each log container ahead of the invocation.
     */
    static final int DR_BLOCK_HEADER_SIZE = 8;

    /**
     * Offset of the binary log data in the containers the engine hands over; dumps and event
     * parsing start from it.
     */
    private final static int bufferOffset = 86;

    private final static String BINLOG_SP_NAME = "@ApplyBinaryLogSP";
    private final static String BINLOG_MP_NAME = "@ApplyBinaryLogMP";
    private DRProducer m_drProducer = null;
    int m_partitionId = -1;
    Object m_partitionParam = null;
    String m_binlogProcName = null;
    /**
     * Where the invocation is flattened inside the container; init raises it by 4 for the MP
     * partition.
     */
    int m_unusedHeaderSpace = DR_BLOCK_HEADER_SIZE;
    /**
     * Set after the first buffer so that the initial truncation handle is advanced only once.
     */
    private boolean m_hasDRBufferPushed = false;

    /**
     * Must run before any other callback, because every other method uses m_drProducer, which
     * stays null until now.
     */
    @Override
    protected void init(int partitionId, ProducerDRGateway gateway, StartAction startAction)
            throws ExecutionException, InterruptedException {
        log.debug("Initializing partition DR Gateway for P" + partitionId);

        m_partitionId = partitionId;

        // The MP invocation carries no partition parameter, so m_partitionParam stays null there
        // and 4 more header bytes are left unused, matching the 4-byte-shorter MP invocation noted
        // in InvocationBufferTruncator.
        if (m_partitionId == MpInitiator.MP_INIT_PID) {
            m_binlogProcName = BINLOG_MP_NAME;
            m_unusedHeaderSpace += 4;
        } else {
            m_binlogProcName = BINLOG_SP_NAME;
            m_partitionParam = m_partitionId;
        }

        m_drProducer = (DRProducer) gateway;

        // Blocks the caller until the producer has set up this site, if it returned a task.
        FutureTask<Boolean> initTask = m_drProducer.initForSite(partitionId);
        if (initTask != null) {
            initTask.get();
        }
    }

    /**
     * Returns the producer's target row count for the partition, or -1 when the producer is
     * inactive and the buffer has been dropped.
     */
    @Override
    public long onBinaryDR(long lastCommittedSpHandle, int partitionId, long startSequenceNumber,
            long lastSequenceNumber, long lastSpUniqueId,
            long lastMpUniqueId, ExecutionEngine.EventType eventType, DBBPool.BBContainer logContainer) {
        final int clusterId = m_drProducer.getDRClusterId();

        if (!m_hasDRBufferPushed) {
            assert (lastCommittedSpHandle >= 0);
            // Need to subtract one for the time being to match the way spHandles works.
            transactionCommitted(lastCommittedSpHandle - 1);
            m_hasDRBufferPushed = true;
        }

        if (log.isTraceEnabled()) {
            DRBufferParser.debugLogBuffer(eventType, logContainer.b(), bufferOffset, m_drProducer.getSignatureToTableNames(), new DRBufferParser.LogWriter(log));
        }

        /*
         * The sequence number must fit into a DR ID
         */
        assert (lastSequenceNumber <= 36028797018963967L);
        // Both DR IDs combine this cluster's ID with the sequence numbers from the engine.
        final long startDRId = DRLogSegmentId.makeDRIdFromComponents(clusterId, startSequenceNumber);
        final long endDRId = DRLogSegmentId.makeDRIdFromComponents(clusterId, lastSequenceNumber);

        // Sets the position where the invocation will be flattened, before the inactive check, so
        // the debug path and both serializer paths see the same position.
        logContainer.b().position(m_unusedHeaderSpace);
        if (!m_drProducer.isActive()) {
            if (log.isDebugEnabled()) {
                log.debug(
                        String.format("Discarded IB from P%d: NORMAL IB cluster=%d, p=%d, start=%d, end=%d, spUnique=%s, mpUnique=%s",
                        m_partitionId,
                        DRLogSegmentId.getClusterIdFromDRId(startDRId),
                        m_partitionId,
                        DRLogSegmentId.getSentinelOrSeqNumFromDRId(startDRId),
                        DRLogSegmentId.getSentinelOrSeqNumFromDRId(endDRId),
                        UniqueIdGenerator.toShortString(lastSpUniqueId),
                        UniqueIdGenerator.toShortString(lastMpUniqueId) ));
            }
            // Nothing is queued while the producer is inactive, so the container is released here.
            logContainer.discard();
            return -1L;
        } else {
            final VoltTrace.TraceEventBatch traceLog = VoltTrace.log(VoltTrace.Category.DRPRODUCER);
            try {
                if (traceLog != null) {
                    traceLog.add(() -> VoltTrace.beginDuration("createBinLog",
                        "type", eventType,
                        "cluster", clusterId,
                        "partition", m_partitionId,
                        "lastCommittedSpHandle", lastCommittedSpHandle,
                        "startSeqNum", startSequenceNumber,
                        "endSeqNum", lastSequenceNumber,
                        "lastSpUniqueId", UniqueIdGenerator.toShortString(lastSpUniqueId),
                        "lastMpUniqueId", UniqueIdGenerator.toShortString(lastMpUniqueId)));
                }

                InvocationBuffer.InvocationBufferSerializer ds;
                // Depends on the enum order: CATALOG_UPDATE and every constant after it are
                // in-band events, and the types before it are normal transaction buffers.
                if (eventType.ordinal() >= ExecutionEngine.EventType.CATALOG_UPDATE.ordinal()) {
                    // inband event
                    ds = getSerializerForEvent(eventType, startDRId, endDRId, lastSpUniqueId, lastMpUniqueId,
                            logContainer);
                } else {
                    final ByteBuffer buf = logContainer.b();
                    final StoredProcedureInvocation spi = new StoredProcedureInvocation();
                    spi.setProcName(m_binlogProcName);
                    // The log parameter is an empty byte array, so its 4-byte length prefix is the
                    // last thing flattened; the real log already follows in the buffer.
                    spi.setParams(m_partitionParam, startDRId, endDRId, lastSpUniqueId, lastMpUniqueId, new byte[0]);
                    spi.flattenToBufferForOriginalVersion(buf);
                    // Overwrites that length prefix with the byte count left after the invocation,
                    // so the parameter spans the binary log in place without a copy.
                    buf.putInt(buf.position() - 4, buf.remaining());
                    // Rewinds to the start of the invocation so that the serializer covers the
                    // invocation and the log together.
                    buf.position(m_unusedHeaderSpace);

                    ds = InvocationBuffer.createInvocationBufferSerializer(lastCommittedSpHandle, m_partitionId,
                                startDRId, endDRId, lastSpUniqueId, lastMpUniqueId, logContainer);
                }

                if (log.isDebugEnabled()) {
                    log.debug("Created IB from P" + m_partitionId + ": " + ds.metadata().toString());
                }

                m_drProducer.offer(ds);
                if (log.isTraceEnabled()) {
                    log.trace("Logged binary invocation [" + startSequenceNumber + ", " + lastSequenceNumber + "]");
                }
                if (traceLog != null) {
                    traceLog.add(() -> VoltTrace.endDuration());
                }
            } catch (Exception e) {
                log.error("Unexpected error writing metadata for binary log", e);

                // Frees the container on failure before queuing a poison pill in its place.
                logContainer.discard();

                if (traceLog != null) {
                    traceLog.add(() -> VoltTrace.endDuration("status", "failed"));
                }
                createPoisonPill("Appending metadata to the DR binary log failed on the producer cluster");
            }
        }
        // This is also reached after a failure, since the catch does not return.
        return m_drProducer.getTargetRowCount(partitionId);
    }

    @Override
    public void onPoisonPill(int partitionId, String reason, DBBPool.BBContainer failedBufContainer) {
        // The buffer is dumped before the container is discarded, because the dump still reads it,
        // and a dump failure is only logged so that the pill and the shutdown still happen.
        m_debugDetectedPoisonPill = true;
        // The dump skips the reserved invocation area. The container is discarded only after the dump.
        try {
            dumpDRBuffer("The Producer DR subsystem is down but this cluster remains operational: " + reason, failedBufContainer.b(), bufferOffset);
        } catch(Throwable ex) {
            log.error("Dumping of DR buffer threw exception. Indicates bad DR buffer.", ex);
        }
        createPoisonPill("Buffer Serialization failed in DR Producer");
        failedBufContainer.discard();
        // Turns replication off for the whole node, not just this partition.
        GaldeVo.instance().setReplicationActive(false);
    }

    /**
     * Unlike onPoisonPill, dumps from offset 0, and it neither discards the buffer nor stops
     * replication.
     */
    @Override
    public void onReportDRBuffer(int partitionId, String reason, ByteBuffer failedBuf) {
        try {
            dumpDRBuffer(reason, failedBuf, 0);
        } catch(Throwable ex) {
            log.error("Dumping of DR buffer threw exception. Indicates bad DR buffer.", ex);
        }
    }

    private void dumpDRBuffer(String reason, ByteBuffer failedBuf, int offset) {
        // Sends every line of the dump to the error level.
        DRBufferParser.LogWriter detailedLogger = new DRBufferParser.LogWriter(log) {
            @Override
            public void writeLog(String logMsg) {
                m_log.error(logMsg);
            }
        };
        detailedLogger.writeLog(reason);
        // Only the reason is logged when nothing lies past the offset, e.g. limit 0 with offset
        // 86.
        if (failedBuf.limit() > offset) {
            DRBufferParser.writeLogBuffer(failedBuf, offset, m_drProducer.getSignatureToTableNames(), detailedLogger);
        }
    }

    /**
     * Each event type reads its data from bufferOffset + 4, and SWAP_TABLE also skips a BeginTxn
     * header; the container is discarded once the event is built, so callers must not reuse it.
     */
    private InvocationBuffer.InvocationBufferSerializer getSerializerForEvent(ExecutionEngine.EventType eventType, long startDRId, long endDRId,
            long lastSpUniqueId, long lastMpUniqueId, DBBPool.BBContainer logContainer) {
        InvocationBuffer.InvocationBufferSerializer ds;
        DREvent event;
        switch (eventType) {
        case SWAP_TABLE:
            logContainer.b().position(DRBufferParser.BeginTxn.begingTrxHeaderSize() + bufferOffset + 4);
            event = new DRSwapTableEvent(logContainer.b());
            break;
        case CATALOG_UPDATE:
            logContainer.b().position(bufferOffset + 4);
            event = new DRCatalogUpdateEvent(logContainer.b());
            break;
        case DR_STREAM_START:
            logContainer.b().position(bufferOffset + 4);
            event = new DRStreamStartEvent(logContainer.b());
            break;
        case DR_STREAM_END:
            // A stream-end event carries no data, so no buffer position is set.
            event = new DRStreamEndEvent();
            break;
        case DR_ELASTIC_CHANGE:
            logContainer.b().position(bufferOffset + 4);
            event = new DRElasticChangeEvent(logContainer.b());
            break;
        case DR_ELASTIC_REBALANCE:
            logContainer.b().position(bufferOffset + 4);
            event = new DRElasticRebalanceEvent(logContainer.b());
            break;
        default:
            // Thrown before the discard below; the caller's catch then discards the container.
            throw new RuntimeException("Unrecognized event type");
        }
        ds = InvocationBuffer.createInbandEventBufferSerializer(m_partitionId, startDRId, endDRId, lastSpUniqueId,
                lastMpUniqueId, event);
        logContainer.discard();
        return ds;
    }

    /**
     * Only system procedures (names starting with "@") are checked, and a pill is queued only when
     * the producer has started and the catalog marks the procedure as ending replication.
     */
    @Override
    public void onSuccessfulProcedureCall(StoredProcedureInvocation spi) {
        // Quick bail out. onSuccessfulProcedureCall is called for every procedure
        // even if there is no DR or producer isn't running
        if (!m_drProducer.isActive()) {
            return;
        }

        String procName = spi.getProcName();
        if (!procName.startsWith("@")) {
            return;
        }
        SystemProcedureCatalog.Config sysproc = SystemProcedureCatalog.getProcedureConfig(procName);
        if (sysproc != null && m_drProducer.isStarted()) {
            if (sysproc.terminatesReplication) {
                createPoisonPill("Sys Proc " + procName + ", which is incompatible with DR, was invoked on the producer cluster");
            }
        }
    }

    /**
     * MP calls go through the same check as single-partition calls.
     */
    @Override
    public void onSuccessfulMPCall(StoredProcedureInvocation spi) {
        onSuccessfulProcedureCall(spi);
    }

    @Override
    public void lastUniqueIdsMadeDurable(long spUniqueId, long mpUniqueId) {
        m_drProducer.setCommandLoggedUniqueId(m_partitionId, spUniqueId, mpUniqueId);
    }

    @Override
    public void forceAllDRNodeBuffersToDisk(final boolean nofsync) {
        m_drProducer.forceAllBuffersToDisk(nofsync);
    }

    /**
     * The pill goes through the same producer queue as ordinary buffers and carries the reason.
     */
    void createPoisonPill(String reason) {
        InvocationBuffer.InvocationBufferSerializer eventBufferSerializer = InvocationBuffer.createEventBufferSerializer(m_partitionId,
                new DRPoisonPillEvent(reason));
        m_drProducer.offer(eventBufferSerializer);
    }

    /**
     * Ignored while the producer is inactive.
     */
    @Override
    public void transactionCommitted(long truncationHandle) {
        if(m_drProducer.isActive()) {
            m_drProducer.advanceTruncationHandle(m_partitionId, truncationHandle);
        }
    }

    @Override
    public boolean isActive(){
        return m_drProducer.isActive();
    }
}
