/*
 * Turns the .vpt table files of a sync snapshot into load-table invocations on one DR partition
 * stream. initialize supplies the file queue, snapshot ids and tracker bytes. startStreaming then
 * loads each file filtered to this reader's partition and skips tables of the wrong kind,
 * replicated or partitioned. Each chunk is copied behind a reserved header, and the header is
 * filled with a serialized @LoadVoltTableSP or @LoadVoltTableMP call before the buffer is
 * enqueued. A failure sets m_dontWant and breaks all replication, which leads to delete(); success
 * sets m_isConversionFinished, which doneStreaming reports.
 */
package org.galdevo.dr2.snapshot;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.voltcore.logging.VoltLogger;
import org.voltcore.memory.DBBPool;
import org.galdevo.DRLogSegmentId;
import org.galdevo.PrivateVoltTableFactory;
import org.galdevo.StoredProcedureInvocation;
import org.galdevo.VoltTable;
import org.galdevo.VoltType;
import org.galdevo.catalog.CatalogMap;
import org.galdevo.catalog.Table;
import org.galdevo.dr2.InvocationBuffer;
import org.galdevo.dr2.ProducerDRState;
import org.galdevo.iv2.MpInitiator;
import org.galdevo.sysprocs.saverestore.TableSaveFile;

public class SyncSnapshotStreamReader extends StreamingDRPartitionStreamReader {

    static final private VoltLogger log = new VoltLogger("DR");

    /**
     * Passed to TableSaveFile to cap how many chunks it materializes at once; defaults to 2.
     */
    static final int MAX_MATERIALIZED_CHUNKS = Integer.getInteger("DR_SNAPSHOT_MAX_MATERIALIZED_CHUNKS", 2);

    final ProducerDRState m_stateMachine;
    final CatalogMap<Table> m_tables;
    final AtomicBoolean m_dontWant;

    /**
     * Partition filter given to TableSaveFile: null for the replicated-table queue, else a
     * one-element array with this reader's partition id.
     */
    final Integer m_relevantPartition[];
    Queue<File> m_snapshotFiles = null;
    DRLogSegmentId m_snapshotIds = null;
    byte[] m_mergedTrackerBytes = null;
    /**
     * Written by the streaming thread and read through doneStreaming and getRowsConverted.
     */
    volatile boolean m_isConversionFinished = false;
    volatile long m_rowsConverted = 0l;

    /**
     * Pairs a TableSaveFile with a discard that releases whatever was opened for it.
     */
    abstract static class TableSaveFileWrapper {
        final TableSaveFile tsf;

        TableSaveFileWrapper(TableSaveFile tsf) {
            this.tsf = tsf;
        }

        abstract void discard();
    }

    public SyncSnapshotStreamReader(
            byte consumerClusterId,
            int partitionId,
            long consumerCreationId,
            ProducerDRState stateMachine,
            CatalogMap<Table> tables,
            AtomicBoolean dontWant) {
        super(consumerClusterId, consumerCreationId, partitionId);
        m_relevantPartition = isReplicatedBufferQueue() ? null : new Integer[]{ m_subscribeId.partitionId };
        m_stateMachine = stateMachine;
        m_tables = tables;
        m_dontWant = dontWant;
    }

    /**
     * Must run before startStreaming; the assert allows only one initialization.
     */
    void initialize(
            Queue<File> snapshotFiles,
            DRLogSegmentId snapshotIds,
            byte[] mergedTrackerBytes) {
        assert m_snapshotFiles == null;
        m_snapshotFiles = snapshotFiles;
        m_snapshotIds = snapshotIds;
        m_mergedTrackerBytes = mergedTrackerBytes;
    }

    @Override
    protected void startStreaming() {
        super.startStreaming();

        // Make a defensive copy so that elements can be deleted
        m_snapshotFiles = new ArrayDeque<>(m_snapshotFiles);

        File tableFile;
        // m_dontWant is checked before each file, so a cancel takes effect between files as well
        // as between chunks.
        while (!m_dontWant.get() && ((tableFile = m_snapshotFiles.poll()) != null)) {
            TableSaveFileWrapper wrapper = null;
            try {
                wrapper = loadTableFile(tableFile);
                convertTable(wrapper);
            } catch (Throwable e) {
                e.printStackTrace();
                log.error("Failed to convert sync snapshot for DR", e);
                // Setting the flag makes shouldTerminate true and sends control to delete() below.
                m_dontWant.set(true);
                m_stateMachine.breakAllReplication();
                break;
            } finally {
                if (wrapper != null) {
                    // Runs on both success and failure, so each opened file is closed.
                    wrapper.discard();
                }
            }
        }

        if (m_dontWant.get()) {
            delete();
        } else {
            m_isConversionFinished = true;
        }
    }

    private void convertTable(TableSaveFileWrapper wrapper) throws Exception {
        // Replicated tables go only to the MP queue and partitioned ones only to partition queues;
        // mismatches are skipped.
        if (wrapper.tsf.isReplicated() != isReplicatedBufferQueue()) {
            return;
        }

        TableSaveFile tsf = wrapper.tsf;
        Table catTable = m_tables.get(tsf.getTableName());
        if (catTable == null) {
            throw new Exception(String.format(
                    "Unable to find target table \"%s\" while converting snapshot for DR", tsf.getTableName()));
        }

        // Bytes reserved in front of each chunk for the serialized invocation, so the table data
        // is copied only once. Example: padding 40 and chunk 1000 give a 1040-byte buffer with the
        // table at 40..1039.
        int paddingSize = StoredProcedureInvocation.getLoadVoltTablesMagicSeriazlizedSize(catTable, ! tsf.isReplicated());
        while (! m_dontWant.get() && tsf.hasMoreChunks()) {
            final DBBPool.BBContainer tsfCont = tsf.getNextChunk();
            if (tsfCont == null) {
                break;
            }

            DBBPool.BBContainer cont = null;
            try {
                int tableChunkSize;
                ByteBuffer chunk;
                try {
                    tableChunkSize = tsfCont.b().remaining();
                    cont = InvocationBuffer.getAllocator().allocate(paddingSize + tableChunkSize);
                    chunk = cont.b();
                    chunk.position(paddingSize);
                    chunk.put(tsfCont.b());
                    chunk.limit(chunk.position());
                } finally {
                    // The source chunk is released as soon as it has been copied, even if the copy
                    // fails.
                    tsfCont.discard();
                }

                chunk.position(paddingSize);
                final VoltTable vt = PrivateVoltTableFactory.createVoltTableFromBuffer(chunk.slice(), true);
                // Empty chunks produce no invocation; their buffer is released.
                if (vt.getRowCount() == 0) {
                    // Probably the last table chunk, release original buffer and move on
                    cont.discard();
                    continue;
                }

                // end is m_lastQueuedRow plus this chunk's rows and goes to enqueue with the
                // buffer.
                final long end = m_lastQueuedRow + vt.getRowCount();
                m_rowsConverted += vt.getRowCount();

                // Build stored procedure invocation
                StoredProcedureInvocation spi = new StoredProcedureInvocation();
                if (tsf.isReplicated()) {
                    spi.setProcName("@LoadVoltTableMP");
                    spi.setParams(tsf.getTableName(), null);
                } else {
                    spi.setProcName("@LoadVoltTableSP");
                    spi.setParams(m_subscribeId.partitionId, tsf.getTableName(), null);
                }
                // The header is the invocation with a null last parameter plus a 4-byte table
                // length.
                assert paddingSize == spi.getSerializedSizeForOriginalVersion() + 4;

                // Serialize stored proc invocation into the padding
                chunk.position(0);
                spi.flattenToBufferForOriginalVersion(chunk);

                // Fix up the parameter's type and the volt table's length
                chunk.put(paddingSize - 5, VoltType.VOLTTABLE.getValue());
                chunk.putInt(paddingSize - 4, tableChunkSize);
                chunk.position(0);

                // Do the enqueuing of a single IV2 invocation
                enqueue(end, cont);
            } catch (Throwable t) {
                // The buffer is released if anything fails before or during enqueue, then the
                // error is rethrown.
                if (cont != null) {
                    cont.discard();
                }
                throw t;
            }
        }
    }

    /**
     * If TableSaveFile construction fails, the stream is closed before rethrowing. Otherwise the
     * returned wrapper owns the stream, and discard closes the TableSaveFile first, then the
     * stream.
     */
    protected TableSaveFileWrapper loadTableFile(File tableFile) throws IOException {
        final FileInputStream fis = new FileInputStream(tableFile);
        try {
            final TableSaveFile tsf = new TableSaveFile(fis, MAX_MATERIALIZED_CHUNKS, m_relevantPartition);
            return new TableSaveFileWrapper(tsf) {
                @Override
                void discard() {
                    try {
                        tsf.close();
                    } catch (Exception e) {
                        log.error("Failed to close table file while converting snapshot for DR", e);
                    }
                    try {
                        fis.close();
                    } catch (Exception ignore) {
                    }
                }
            };
        } catch (IOException e) {
            try {
                fis.close();
            } catch (Exception ignore) {
            }
            throw e;
        }
    }

    // Partition id used for the replicated table buffer queue
    private boolean isReplicatedBufferQueue() {
        // The replicated-table queue is the one keyed by the MP initiator's partition id.
        return m_subscribeId.partitionId == MpInitiator.MP_INIT_PID;
    }

    @Override
    protected boolean shouldTerminate() {
        // The base class uses m_dontWant as its termination signal.
        return m_dontWant.get();
    }

    @Override
    protected boolean doneStreaming() {
        return m_isConversionFinished;
    }

    @Override
    protected DRLogSegmentId getProducerSnapshotInfo() {
        return m_snapshotIds;
    }

    @Override
    protected byte[] getSnapshotTrackers() {
        return m_mergedTrackerBytes;
    }

    @Override
    long getRowsConverted() {
        return m_rowsConverted;
    }
}
