package org.galdevo.dr2;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.voltcore.logging.VoltLogger;
import org.galdevo.DRConsumerDrIdTracker;
import org.galdevo.DRLogSegmentId;
import org.galdevo.ParameterSet;
import org.galdevo.PartitionDRGateway;
import org.galdevo.TheHashinator;
import org.galdevo.VoltTable;
import org.galdevo.VoltType;
import org.galdevo.catalog.Column;
import org.galdevo.iv2.MpInitiator;
import org.galdevo.iv2.UniqueIdGenerator;
import org.galdevo.utils.Encoder;

/**
 * Class that turns a partition invocation buffer into a list of logical log procedures
 *
 * Convert a single partition invocation involving more than one consumer partition
 * into multiple batched log procedures
 */
class DRBufferSplitter {
    private static final VoltLogger log = new VoltLogger("DRAGENT");

    static final String SP_PROC_NAME = "@ApplyBinaryLogSP";
    static final String MP_PROC_NAME = "@ApplyBinaryLogMP";
    static final String RESET_PROC_NAME = "@ResetDR";
    static final String ELASTIC_CHANGE_PROC_NAME = "@ApplyBinaryLogMP_Elastic";

    static class TransactionInfo {
        // transaction boundary in an invocation buffer: [m_beginPos, m_endPos)
        int m_beginPos;
        int m_endPos;

        // starting and ending sequence number of the transaction
        long m_beginSeqNum;
        long m_endSeqNum;

        // the source cluster's last used SP and MP uniqueId after this transaction apply/reject
        long m_lastSpUniqueId;
        long m_lastMpUniqueId;

        TransactionInfo(int beginPos, int endPos, long seqNum, long spUniqueId, long mpUniqueId) {
            m_beginPos = beginPos;
            m_endPos = endPos;
            m_endSeqNum = seqNum;
            m_beginSeqNum = seqNum;
            m_lastSpUniqueId = spUniqueId;
            m_lastMpUniqueId = mpUniqueId;
        }

        // return transaction size
        int getTxnSize() {
            return m_endPos - m_beginPos;
        }

        // try to append a new transaction to current one
        // returns true if the new transaction is successfully appended
        boolean appendTxn(int beginPos, int endPos, long seqNum, long spUniqueId, long mpUniqueId) {
            // Merging happens only when sequence numbers are consecutive. A skipped duplicate, or
            // a transaction routed to another partition in between, leaves a gap, so the next
            // transaction starts a new TransactionInfo. For example, 5 and 6 merge, but 8 after 6
            // does not.
            if (seqNum == m_endSeqNum + 1) {
                assert (beginPos == m_endPos);
                m_endPos = endPos;
                m_endSeqNum = seqNum;
                // Zero means "not set" for either uniqueId, so max keeps the largest real value
                // seen across the merged range.
                m_lastSpUniqueId = Math.max(m_lastSpUniqueId, spUniqueId);
                m_lastMpUniqueId = Math.max(m_lastMpUniqueId, mpUniqueId);
                return true;
            }
            return false;
        }
    }

    // A logical buffer destined for one consumer partition
    // list of transaction info and the total size of the transactions
    static class ConsumerPartitionInfo {
        final int m_consumerPartitionId;
        int m_totalSize;
        final LinkedList<TransactionInfo> m_txnInfoList;
        AbstractDRPartitionBufferReceiver.LSPType m_lspType;
        byte m_protocolVersion;

        ConsumerPartitionInfo(int partitionId) {
            m_consumerPartitionId = partitionId;
            m_totalSize = 0;
            m_txnInfoList = new LinkedList<>();
        }

        // append a new transaction
        void appendTxn(int beginPos, int endPos, long seqNum, long spUniqueId, long mpUniqueId,
                       AbstractDRPartitionBufferReceiver.LSPType type, byte version) {
            // The total counts every appended byte whether or not it merged, so it equals the sum
            // of all TransactionInfo sizes and sizes the split log exactly.
            m_totalSize += endPos - beginPos;
            // transaction is append to last if possible
            // create a new transaction and add to the list otherwise
            if (m_txnInfoList.isEmpty() || !m_txnInfoList.getLast().appendTxn(beginPos, endPos, seqNum, spUniqueId, mpUniqueId)) {
                m_txnInfoList.add(new TransactionInfo(beginPos, endPos, seqNum, spUniqueId, mpUniqueId));
            }
            // set transaction type
            m_lspType = type;

            // set protocol version
            m_protocolVersion = version;
        }
    }

    // A buffer splitter that splits invocation buffer into list of log procedures
    static class BufferSplitterListener extends DRBufferParser.Listener {
        // list of logical invocations extracted from invocation buffer
        private final Map<Integer, ConsumerPartitionInfo> m_invocationMap;
        private final List<AbstractDRPartitionBufferReceiver.LogicalStoredProcedure> m_lspList;
        // offset in the invocation buffer
        private int m_offset;

        // transaction start and end position in the invocation buffer
        private int m_beginPos;
        private int m_endPos;

        // the DR ID last seen
        private final DRConsumerDrIdTracker m_lastSeenTracker;

        // source invocation buffer
        private final ByteBuffer m_sourceBuf;

        // the type of the LSP we're buffering. Used to
        // keep track of LSP switches as we parse transactions.
        // We add the current list of LSPs in m_invocationMap
        // to m_lspList when we switch to a different procedure
        // type or see an MP transaction as we parse a buffer.
        private AbstractDRPartitionBufferReceiver.LSPType m_type;

        // Destination partition determination function.
        // This is used to determine which partition the transaction belongs to.
        // Given a transaction type and partition hash from TxnInfo event
        // return this transaction's destination partition id
        private final RouteFunction m_rerouteFunc;

        // whether we are still in the middle of a transaction
        private boolean m_inTxn;

        // whether we have seen at least one multipartition transaction
        private boolean m_hasMP = false;

        // sequence number of the most recently begun transaction
        private long m_lastBeganSequenceNumber;

        int m_producerClusterId;
        int m_producerPartitionId;
        int m_producerPartitionCount;

        // hashinator used at DR partition when producer is heterogeneous mode
        private final TheHashinator m_hashinator;

        // if upstream cluster is in heteronegeous mode
        private final boolean m_isHetMode;

        // receives the queued byte counts of the flushed invocations
        private final DRConsumerBufferTracker m_drConsumerBufferTracker;

        // overhead of the original InvocationBuffer
        private final long m_ibOverhead;

        // Used when partitioning to figure out what partition we are applying this binary log to
        interface RouteFunction {
            int getDestPartitionId(AbstractDRPartitionBufferReceiver.LSPType type, int partitionKeyHash);
        }

        /**
         * m_beginPos and m_endPos stay -1 until the first transaction begin.
         */
        BufferSplitterListener(int producerClusterId, int producerPartitionId, int producerPartitionCount,
                               boolean isUpstreamHeterogeneous, DRConsumerDrIdTracker lastSeenTracker,
                               long ibOverhead, ByteBuffer sourceBuf,
                               TheHashinator hashinator, DRConsumerBufferTracker drConsumerBufferTracker) {
            m_invocationMap = new HashMap<>();
            m_lspList = new LinkedList<>();
            m_producerClusterId = producerClusterId;
            m_producerPartitionId = producerPartitionId;
            m_producerPartitionCount = producerPartitionCount;
            m_offset = 0;
            m_beginPos = -1;
            m_endPos = -1;
            m_type = AbstractDRPartitionBufferReceiver.LSPType.SP_LSP;
            m_hashinator = hashinator;
            m_drConsumerBufferTracker = drConsumerBufferTracker;
            // For an MP producer partition, every transaction goes to the MP partition whatever
            // its type.
            if (m_producerPartitionId == MpInitiator.MP_INIT_PID) {
                // Fixed destination partition for MP, so no dependence on hashinator
                m_rerouteFunc = (type, partitionKeyHash) -> {
                    // The route function runs before appendExtractedTxn adds the current
                    // transaction, so the flush emits only earlier transactions. Because every MP
                    // transaction also flushes, each MP transaction ends up in its own LSP, and
                    // the order of m_lspList follows the order of type changes in the buffer.
                    if (type == AbstractDRPartitionBufferReceiver.LSPType.MP_LSP || m_type != type) {
                        flushInvocationsToLSPList(m_drConsumerBufferTracker);
                    }
                    m_type = type;
                    return MpInitiator.MP_INIT_PID;
                };
            } else if (isUpstreamHeterogeneous) {
                // Upstream single-partition, hashing to a single-partition Consumer
                m_rerouteFunc = (type, partitionKeyHash) -> {
                    int destPartitionId;
                    if (type == AbstractDRPartitionBufferReceiver.LSPType.SP_LSP) {
                        // Get the partition for this invocation partition hash
                        destPartitionId = m_hashinator.getPartitionFromHashedToken(partitionKeyHash);
                    } else {
                        destPartitionId = MpInitiator.MP_INIT_PID;
                    }
                    if (type == AbstractDRPartitionBufferReceiver.LSPType.MP_LSP || m_type != type) {
                        // message to a MP consumer partition or partition switch
                        flushInvocationsToLSPList(m_drConsumerBufferTracker);
                    }
                    m_type = type;
                    return destPartitionId;
                };
            } else {
                // straight up - Producer partition and Consumer partition are the same
                m_rerouteFunc = (type, partitionKeyHash) -> {
                    int destPartitionId;
                    if (type == AbstractDRPartitionBufferReceiver.LSPType.SP_LSP) {
                        // Use this producer's partition id as the destination
                        destPartitionId = m_producerPartitionId;
                    } else {
                        destPartitionId = MpInitiator.MP_INIT_PID;
                    }
                    if (type == AbstractDRPartitionBufferReceiver.LSPType.MP_LSP || m_type != type) {
                        // message to a MP consumer partition or partition switch
                        flushInvocationsToLSPList(m_drConsumerBufferTracker);
                    }
                    m_type = type;
                    return destPartitionId;
                };
            }
            m_inTxn = false;
            m_lastBeganSequenceNumber = -1;
            m_lastSeenTracker = lastSeenTracker;
            m_ibOverhead = ibOverhead;
            m_sourceBuf = sourceBuf;
            m_isHetMode = isUpstreamHeterogeneous;
        }

        List<AbstractDRPartitionBufferReceiver.LogicalStoredProcedure> getLSPList() {
            return m_lspList;
        }

        /**
         * Builds one LSP per destination partition from the transactions gathered since the last
         * flush, then empties the map. Calling it with an empty map adds nothing.
         */
        void flushInvocationsToLSPList(DRConsumerBufferTracker bufferTracker) {
            long ibOverhead = m_ibOverhead;
            for (ConsumerPartitionInfo cpi : m_invocationMap.values()) {
                // Allocated to exactly the sum of the transaction sizes, so the puts below fill it
                // completely.
                ByteBuffer splitLog = ByteBuffer.allocate(cpi.m_totalSize);
                splitLog.order(ByteOrder.LITTLE_ENDIAN);
                // producer dr id tracker
                DRConsumerDrIdTracker tracker = DRConsumerDrIdTracker.createBufferTracker(0, 0, m_producerPartitionId);

                for (TransactionInfo ti : cpi.m_txnInfoList) {
                    int offset = ti.m_beginPos;
                    int length = ti.getTxnSize();
                    // The offsets are positions in the backing array. This matches buffer
                    // positions only because splitNormalIB wraps the whole parameter array.
                    splitLog.put(m_sourceBuf.array(), offset, length);
                    tracker.append(DRLogSegmentId.makeDRIdFromComponents(m_producerClusterId, ti.m_beginSeqNum),
                                 DRLogSegmentId.makeDRIdFromComponents(m_producerClusterId, ti.m_endSeqNum),
                                 ti.m_lastSpUniqueId, ti.m_lastMpUniqueId);
                }
                splitLog.flip();
                boolean isMpTarget = cpi.m_consumerPartitionId == MpInitiator.MP_INIT_PID;
                String procName = isMpTarget ? MP_PROC_NAME : SP_PROC_NAME;
                assert (tracker.size() > 0);
                AbstractDRPartitionBufferReceiver.LogicalStoredProcedure lsp =
                        new AbstractDRPartitionBufferReceiver.LogicalStoredProcedure.Builder(procName)
                        .producerClusterId(m_producerClusterId)
                        .producerPartitionCount(m_producerPartitionCount)
                        .producerPartitionId(m_producerPartitionId)
                        .consumerPartitionId(cpi.m_consumerPartitionId)
                        .drIdTracker(tracker)
                        .binaryLog(splitLog)
                        .ibOverhead(ibOverhead)
                        .lspType(cpi.m_lspType)
                        .protocolVersion(cpi.m_protocolVersion)
                        .build();
                // The invocation buffer's overhead is charged to only the first LSP built in this
                // flush, so the queued byte count does not repeat it. HashMap order decides which
                // consumer partition that is.
                ibOverhead = 0;
                // Increment queued bytes for each of the split invocations
                bufferTracker.incrementBytesQueued(lsp.getTrackingSize());

                m_lspList.add(lsp);
            }
            m_invocationMap.clear();
        }

        private void appendExtractedTxn(int destPartitionId, int beginPos, int endPos, long seqNum, long spUniqueId, long mpUniqueId,
                                        AbstractDRPartitionBufferReceiver.LSPType type, byte version) {
            ConsumerPartitionInfo partitionInfo = m_invocationMap.get(destPartitionId);
            // we haven't encountered this destination partition yet, create a new ConsumerPartitionInfo
            if (partitionInfo == null) {
                partitionInfo = new ConsumerPartitionInfo(destPartitionId);
                m_invocationMap.put(destPartitionId, partitionInfo);
            }
            partitionInfo.appendTxn(beginPos, endPos, seqNum, spUniqueId, mpUniqueId, type, version);
        }

        /**
         * Handles one transaction begin: rejects nesting, drops transactions already seen,
         * classifies the rest and records their byte range for the chosen partition.
         */
        @Override
        public void event(DRBufferParser.Event e) throws DRConsumerException {
            try {
                // only transaction begin events are expected here
                assert(e.type == PartitionDRGateway.DRRecordType.BEGIN_TXN);
                long mpUniqueId = 0;
                long spUniqueId = 0;

                DRBufferParser.BeginTxn bt = (DRBufferParser.BeginTxn)e;
                // It is invalid to see a transaction begin inside another transaction
                if (m_inTxn) {
                    throw new DRConsumerException("DR found transaction begin inside a transaction from producer partition " +
                                                  m_producerPartitionId + ". Previous open transaction has DR sequence number " +
                                                  m_lastBeganSequenceNumber + ", current DR sequence number " + bt.sequenceNumber);
                }

                m_inTxn = true;
                m_lastBeganSequenceNumber = bt.sequenceNumber;
                m_beginPos = m_offset;
                // m_offset tracks how far the parser has consumed, which here is just past the
                // begin record.
                m_offset += bt.getSize();

                long drId = DRLogSegmentId.makeDRIdFromComponents(m_producerClusterId, bt.sequenceNumber);
                if (m_lastSeenTracker.contains(drId, drId)) {
                    // Only a transaction reusing the very last applied DR ID is checked. The same
                    // sequence number with a uniqueId that matches neither the last SP nor the
                    // last MP uniqueId means the producer's stream diverged from what was applied.
                    if (drId == m_lastSeenTracker.getLastDrId()) {
                        if (bt.uniqueId != m_lastSeenTracker.getLastSpUniqueId() &&
                            bt.uniqueId != m_lastSeenTracker.getLastMpUniqueId()) {
                            // check if partId is MP_partID
                            if (UniqueIdGenerator.getPartitionIdFromUniqueId(bt.uniqueId) == MpInitiator.MP_INIT_PID) {
                                // throw inconsistency exception with MP
                                DRIdempotencyFilter.throwInconsistentSequenceException(m_producerClusterId,
                                                                                 bt.sequenceNumber,
                                                                                 m_lastSeenTracker.getLastSpUniqueId(),
                                                                                 m_lastSeenTracker.getLastSpUniqueId(),
                                                                                 m_lastSeenTracker.getLastMpUniqueId(),
                                                                                 bt.uniqueId, drId, m_hasMP,
                                                                                 m_lastSeenTracker);
                            } else {
                                // throw inconsistency exception with SP
                                DRIdempotencyFilter.throwInconsistentSequenceException(m_producerClusterId,
                                                                                 bt.sequenceNumber,
                                                                                 m_lastSeenTracker.getLastSpUniqueId(),
                                                                                 bt.uniqueId,
                                                                                 m_lastSeenTracker.getLastMpUniqueId(),
                                                                                 m_lastSeenTracker.getLastMpUniqueId(),
                                                                                 drId, m_hasMP,
                                                                                 m_lastSeenTracker);
                            }
                        }
                    }
                    // A transaction already covered by the last-seen tracker is dropped. m_endPos
                    // must still be set so controlCallback can skip its body.
                    m_endPos = m_beginPos + bt.txnLength;
                    return;
                }
                long m_sequenceNumber = bt.sequenceNumber;
                // use bt's unique id for appendExtractedTxn
                if (UniqueIdGenerator.getPartitionIdFromUniqueId(bt.uniqueId) == MpInitiator.MP_INIT_PID) {
                    mpUniqueId = bt.uniqueId;
                } else {
                    spUniqueId = bt.uniqueId;
                }
                // combine begin and end position, so we don't need to buffer the entire transaction
                m_endPos = m_beginPos + bt.txnLength;

                // if upstream cluster is in hetero mode and the hash flag is MULTI
                // mark the transaction LSP type to MP
                boolean isSpTxn =
                        (!m_isHetMode || bt.hashFlag != PartitionDRGateway.DRTxnPartitionHashFlag.MULTI) && spUniqueId != 0;

                AbstractDRPartitionBufferReceiver.LSPType type;
                if (isSpTxn) {
                    type = AbstractDRPartitionBufferReceiver.LSPType.SP_LSP;
                } else if (spUniqueId == 0 && mpUniqueId != 0) {
                    type = AbstractDRPartitionBufferReceiver.LSPType.MP_LSP;
                    m_hasMP = true;
                } else if (spUniqueId != 0 && mpUniqueId == 0) {
                    type = AbstractDRPartitionBufferReceiver.LSPType.RUN_EVERYWHERE_LSP;
                } else {
                    throw new DRConsumerException("DR received a transaction that contains both non-empty spUniqueId "
                            + spUniqueId + " and mpUniqueId " + mpUniqueId);
                }

                appendExtractedTxn(m_rerouteFunc.getDestPartitionId(type, bt.parHash),
                                   m_beginPos, m_endPos, m_sequenceNumber, spUniqueId, mpUniqueId, type, e.version);
            } finally {
                // Discarded in finally, so the event is released on return, on skip and on throw.
                e.discard();
            }
        }

        @Override
        public boolean controlCallback(ByteBuffer buf) {
            // Skip the rest of the transaction body, which was never buffered. m_offset points
            // just past the BeginTxn record, so for a transaction starting at 100 with a 20-byte
            // begin record and txnLength 50 (m_offset 120, m_endPos 150), the position moves
            // forward 30 bytes and m_offset becomes 150.
            int newPtr = buf.position() + m_endPos - m_offset;
            buf.position(newPtr);
            m_offset = m_endPos;
            m_inTxn = false;
            return true;
        }
    }

    // Inspect the content of normal invocation buffer and break it into per partition messages.
    static List<AbstractDRPartitionBufferReceiver.LogicalStoredProcedure> splitNormalIB(DRConsumerDispatcher dispatcher,
                                                      InvocationBuffer ib, DRConsumerDrIdTracker lastSeenTracker,
                                                      DRNormalPartitionBufferReceiver partitionBufferReceiver) throws DRConsumerException {
        assert (ib.invocation().getProcName().startsWith("@ApplyBinaryLog"));
        assert (ib.isInvocationBuffer());
        // Parameter 5 of the invocation holds the binary log bytes.
        Object sourceBufArray = ib.invocation().getParams().getParam(5);
        ByteBuffer sourceBuf = ByteBuffer.wrap((byte [])sourceBufArray);
        sourceBuf.order(ByteOrder.LITTLE_ENDIAN);

        BufferSplitterListener splitter = new BufferSplitterListener(
                DRLogSegmentId.getClusterIdFromDRId(ib.endDRId()),
                ib.partitionId(),
                partitionBufferReceiver.getProducerPartitionCount(),
                partitionBufferReceiver.m_heterogeneousMode,
                lastSeenTracker,
                ib.size() - sourceBuf.limit(),
                sourceBuf,
                partitionBufferReceiver.getHashinator(),
                partitionBufferReceiver);
        try {
            DRBufferParser.parseByteBuffer(sourceBuf, splitter);
            splitter.flushInvocationsToLSPList(partitionBufferReceiver); }
        catch (Exception e) {
            log.error("Failed to parse invocation buffer: " + ib);
            dispatcher.unrecoverable(e); }

        // A buffer whose transactions were all already applied yields no LSPs and is treated as an
        // error.
        if (splitter.getLSPList().isEmpty()) {
            // log something to dr log
            log.error("Failed to find any transaction from invocation buffer: " + ib);
            throw new DRConsumerException("DR BufferSplitterListener expected to find at least one transaction retained");
        }
        // Recorded only after a successful split. The range covers the whole buffer, including any
        // transactions skipped as duplicates.
        lastSeenTracker.addRange(ib.startDRId(), ib.endDRId(), ib.endSpUniqueId(), ib.endMpUniqueId());
        return splitter.getLSPList();
    }

    static List<AbstractDRPartitionBufferReceiver.LogicalStoredProcedure> convertNormalIB(
            InvocationBuffer ib, DRConsumerDrIdTracker lastSeenTracker, DRNormalPartitionBufferReceiver partitionBufferReceiver) {
        assert (ib.invocation().getProcName().startsWith("@ApplyBinaryLog"));
        assert (ib.isInvocationBuffer());

        List<AbstractDRPartitionBufferReceiver.LogicalStoredProcedure> logicalInvocations = new LinkedList<>();
        Object sourceBufArray = ib.invocation().getParams().getParam(5);
        ByteBuffer sourceBuf = ByteBuffer.wrap((byte[])sourceBufArray);
        sourceBuf.order(ByteOrder.LITTLE_ENDIAN);

        // the first byte of the binary log is the protocol version
        byte protocolVersion = sourceBuf.get();
        // get() advanced the position; it is reset so the LSP's binary log still starts with the
        // version byte.
        sourceBuf.position(0);

        // No splitting or duplicate filtering here: the whole buffer becomes one LSP for the same
        // partition as the producer.
        lastSeenTracker.append(ib.startDRId(), ib.endDRId(), ib.endSpUniqueId(), ib.endMpUniqueId());

        // producer dr id tracker
        DRConsumerDrIdTracker tracker = DRConsumerDrIdTracker.createBufferTracker(0, 0, ib.partitionId());
        tracker.append(ib.startDRId(), ib.endDRId(), ib.endSpUniqueId(), ib.endMpUniqueId());
        AbstractDRPartitionBufferReceiver.LogicalStoredProcedure lsp =
                new AbstractDRPartitionBufferReceiver.LogicalStoredProcedure.Builder(ib.invocation().getProcName())
                .producerClusterId(DRLogSegmentId.getClusterIdFromDRId(ib.startDRId()))
                .producerPartitionCount(partitionBufferReceiver.getProducerPartitionCount())
                .producerPartitionId(ib.partitionId())
                .consumerPartitionId(ib.partitionId())
                .drIdTracker(tracker)
                .binaryLog(sourceBuf)
                .ibOverhead(ib.size() - sourceBuf.limit())
                .protocolVersion(protocolVersion)
                .build();
        partitionBufferReceiver.incrementBytesQueued(lsp.getTrackingSize());
        logicalInvocations.add(lsp);
        return logicalInvocations;
    }

    static List<AbstractDRPartitionBufferReceiver.LogicalStoredProcedure> convertEventIB(
            InvocationBuffer ib, int protocolVersion, DRConsumerDrIdTracker lastSeenTracker,
            DRNormalPartitionBufferReceiver partitionBufferReceiver) {
        assert(ib.isEventBuffer());
        String procedureName;
        lastSeenTracker.append(ib.startDRId(), ib.endDRId(), ib.endSpUniqueId(), ib.endMpUniqueId());
        // producer dr id tracker
        DRConsumerDrIdTracker tracker = DRConsumerDrIdTracker.createBufferTracker(0, 0, ib.partitionId());
        tracker.append(ib.startDRId(), ib.endDRId(), ib.endSpUniqueId(), ib.endMpUniqueId());

        // Event has empty log
        ByteBuffer emptyLog = ByteBuffer.allocate(0);

        boolean isSpEvent = ib.endSpUniqueId() != 0;
        int partitionCount = partitionBufferReceiver.getProducerPartitionCount();
        // extra procedure parameters
        byte extraOption = 0;
        byte[] extraParameters = null;
        switch (ib.event().m_type) {
            case DR_STREAM_END:
                procedureName = RESET_PROC_NAME;
                break;
            case DR_ELASTIC_CHANGE:
                procedureName = ELASTIC_CHANGE_PROC_NAME;
                extraOption = 1;
                // encode partition counts into extra parameters
                ByteBuffer extraParametersBuffer = ByteBuffer.allocate(8);
                DRElasticChangeEvent event = (DRElasticChangeEvent)ib.event();
                extraParametersBuffer.putInt(event.getNewPartitionCount());
                extraParametersBuffer.putInt(event.getOldPartitionCount());
                extraParameters = extraParametersBuffer.array();
                break;
            case DR_ELASTIC_REBALANCE:
                // fixed producer partition count for a rebalance event
                partitionCount = 2;
                procedureName = MP_PROC_NAME;
                break;
            case CATALOG_UPDATE:
                assert(!isSpEvent);
                procedureName = MP_PROC_NAME;
                extraOption = 2;
                extraParameters = Encoder.base64Decode(((DRCatalogUpdateEvent)ib.event()).serializedCatalogCommands());
                break;
            case DR_STREAM_START:
                DRStreamStartEvent streamStartEvent = (DRStreamStartEvent) ib.event();
                // A stream start overrides the SP/MP decision and then takes the default procedure
                // choice.
                isSpEvent = streamStartEvent.isNewStreamForElasticAdd();
                // falls through
            default:
                procedureName = (isSpEvent) ? SP_PROC_NAME : MP_PROC_NAME;
                break;
        }

        AbstractDRPartitionBufferReceiver.LogicalStoredProcedure lsp =
                new AbstractDRPartitionBufferReceiver.LogicalStoredProcedure.Builder(procedureName)
                .producerClusterId(DRLogSegmentId.getClusterIdFromDRId(ib.startDRId()))
                .producerPartitionCount(partitionCount)
                .producerPartitionId(ib.partitionId())
                .consumerPartitionId(isSpEvent ? partitionBufferReceiver.getLastSpLSPConsumerPartitionId() : MpInitiator.MP_INIT_PID)
                .drIdTracker(tracker)
                .protocolVersion((byte)protocolVersion)
                .lspType(isSpEvent ? AbstractDRPartitionBufferReceiver.LSPType.SP_LSP : AbstractDRPartitionBufferReceiver.LSPType.MP_LSP)
                .binaryLog(emptyLog)
                .build();
        // Only elastic change and catalog update set extra parameters. Other events keep the
        // builder defaults.
        if (extraParameters != null) {
            lsp.setExtraOption(extraOption);
            lsp.setExtraParameters(extraParameters);
        }
        List<AbstractDRPartitionBufferReceiver.LogicalStoredProcedure> logicalInvocations = new LinkedList<>();
        logicalInvocations.add(lsp);
        return logicalInvocations;
    }

    // Inspect the content of snapshot invocation buffer and break it into per partition messages.
    static List<AbstractDRPartitionBufferReceiver.LogicalStoredProcedure> splitSnapshotIB(DRConsumerDispatcher dispatcher, InvocationBuffer ib) {
        assert (ib.invocation().getProcName().startsWith("@LoadVoltTable"));
        assert(ib.isSnapshotSyncBuffer());
        ParameterSet params = ib.invocation().getParams();

        // MP buffers are converted into a single MP LSP
        if (ib.partitionId() == MpInitiator.MP_INIT_PID) {
            return convertSnapshotIB(ib);
        }

        assert(ib.invocation().getProcName().startsWith("@LoadVoltTableSP"));
        String tableName = (String) params.getParam(1);
        VoltTable vt = (VoltTable) params.getParam(2);

        // Enough room up for all partitions, but mimimize memory allocations.
        VoltTable perPartitionTables[] = new VoltTable[dispatcher.getConsumerPartitionCount()];
        DRConsumerDrIdTracker perPartitionTrackers[] = new DRConsumerDrIdTracker[dispatcher.getConsumerPartitionCount()];

        // Fetch the partition column for hash bucketing
        Column partitionColumn = dispatcher.m_drTablePartitionColumns.get(tableName);
        // The counter is incremented before use, so rows get DR IDs from startDRId + 1. For
        // example, startDRId 100 with 3 rows gives 101, 102 and 103. This matches the start used
        // in convertSnapshotIB.
        long rowCounter = ib.startDRId();
        while (vt.advanceRow()) {
            rowCounter++;
            Object partitionColumnValue = vt.get(partitionColumn.getIndex(), VoltType.get((byte) partitionColumn.getType()));
            int consumerPartition = TheHashinator.getPartitionForParameter(partitionColumn.getType(), partitionColumnValue);
            if (perPartitionTables[consumerPartition] == null) {
                perPartitionTables[consumerPartition] = new VoltTable(vt.getTableSchema());
                perPartitionTrackers[consumerPartition] = DRConsumerDrIdTracker.createBufferTracker(0, 0, ib.partitionId());
            }
            // Adds the current row of vt to the table of its partition.
            perPartitionTables[consumerPartition].add(vt);
            perPartitionTrackers[consumerPartition].addRange(rowCounter, rowCounter);
        }

        // Fill in the logical invocations for partitions with tables with data
        List<AbstractDRPartitionBufferReceiver.LogicalStoredProcedure> logicalInvocations = new ArrayList<>();
        // Partitions with no rows get no LSP; the rest are emitted in ascending partition order.
        for (int ii = 0; ii < perPartitionTables.length; ii++) {
            if (perPartitionTables[ii] != null){
                AbstractDRPartitionBufferReceiver.LogicalStoredProcedure lsp =
                        new AbstractDRPartitionBufferReceiver.LogicalStoredProcedure.Builder(ib.invocation().getProcName())
                        .producerPartitionId(ib.partitionId())
                        .consumerPartitionId(ii)
                        .drIdTracker(perPartitionTrackers[ii])
                        .voltTable(perPartitionTables[ii])
                        .tableName(tableName)
                        .build();
                logicalInvocations.add(lsp);
            }
        }
        return logicalInvocations;
    }

    /**
     * The whole snapshot buffer becomes one LSP for the producer's own partition.
     */
    static List<AbstractDRPartitionBufferReceiver.LogicalStoredProcedure> convertSnapshotIB(InvocationBuffer ib) {
        assert (ib.invocation().getProcName().startsWith("@LoadVoltTable"));
        assert(ib.isSnapshotSyncBuffer());
        ParameterSet params = ib.invocation().getParams();

        String tableName;
        VoltTable vt;
        if (ib.partitionId() == MpInitiator.MP_INIT_PID) {
            // MP buffers carry the table name and table in the first two parameters
            tableName = (String)params.getParam(0);
            vt = (VoltTable) params.getParam(1);
        } else {
            // SP buffers carry the table name and table in the second and third parameters.
            tableName = (String)params.getParam(1);
            vt = (VoltTable) params.getParam(2);
        }

        List<AbstractDRPartitionBufferReceiver.LogicalStoredProcedure> logicalInvocations = new LinkedList<>();
        DRConsumerDrIdTracker tracker = DRConsumerDrIdTracker.createBufferTracker(0, 0, ib.partitionId());
        tracker.append(ib.startDRId() + 1, ib.endDRId(), ib.endSpUniqueId(), ib.endMpUniqueId());
        AbstractDRPartitionBufferReceiver.LogicalStoredProcedure lsp =
                new AbstractDRPartitionBufferReceiver.LogicalStoredProcedure.Builder(ib.invocation().getProcName())
                .producerClusterId(DRLogSegmentId.getClusterIdFromDRId(ib.startDRId()))
                .producerPartitionId(ib.partitionId())
                .consumerPartitionId(ib.partitionId())     // sync stream must have partitionId
                .drIdTracker(tracker)
                .voltTable(vt)
                .tableName(tableName)
                .build();

        logicalInvocations.add(lsp);
        return logicalInvocations;
    }
}
