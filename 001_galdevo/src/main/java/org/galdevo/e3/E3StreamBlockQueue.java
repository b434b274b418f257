/*
 * Wraps a PersistentBinaryDeque holding the export blocks of one stream partition, with that
 * stream's catalog metadata stored as the deque's extra header. constructPBD builds the deque from
 * the current catalog, and truncation closes and rebuilds it the same way. Blocks are appended
 * through offer or a gap writer and read through E3StreamBlockQueueReader cursors opened by id.
 * Appends, reads, truncation, scanning and header changes synchronize on the queue, while
 * retention settings, segment deletion, entry updates and the gap writer go to the deque without
 * that lock. Block headers are read little-endian: start sequence number, a second long, a tuple
 * count and a unique id, followed by length-prefixed rows.
 */
package org.galdevo.e3;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.Executor;

import org.apache.commons.lang3.StringUtils;
import org.voltcore.logging.VoltLogger;
import org.voltcore.memory.DBBPool;
import org.galdevo.CatalogContext;
import org.galdevo.GaldeVo;
import org.galdevo.catalog.CatalogMap;
import org.galdevo.catalog.Table;
import org.galdevo.catalog.Topic;
import org.galdevo.export.ExportSequenceNumberTracker;
import org.galdevo.export.StreamBlock;
import org.galdevo.exportclient.ExportRowSchema;
import org.galdevo.exportclient.PersistedMetadata;
import org.galdevo.exportclient.PersistedMetadataSerializer;
import org.galdevo.iv2.UniqueIdGenerator;
import org.galdevo.utils.BinaryDeque;
import org.galdevo.utils.BinaryDequeGapWriter;
import org.galdevo.utils.BinaryDequeReader;
import org.galdevo.utils.PersistentBinaryDeque;

public class E3StreamBlockQueue {
    private static final VoltLogger exportLog = new VoltLogger("EXPORT");

    /**
     * Export buffer format version
     */
    public static final int EXPORT_BUFFER_VERSION = 1;

    /**
     * To disable compression of data you can set this System property to true
     */
    public static final String EXPORT_DISABLE_COMPRESSION_OPTION = "EXPORT_DISABLE_COMPRESSION";
    /**
     * Read once when the class loads, so the property must be set before then; when true, every
     * deque built here has compression turned off.
     */
    private static final boolean DISABLE_COMPRESSION = Boolean.getBoolean(EXPORT_DISABLE_COMPRESSION_OPTION);

    private BinaryDeque<PersistedMetadata> m_persistentDeque;
    private final String m_nonce;
    private final String m_path;
    private final String m_streamName;
    private final int m_partitionId;
    /**
     * Not final because setInitialGenerationId replaces it; it is handed to every reader opened
     * here and written into the persisted metadata.
     */
    private long m_initialGenerationId;

    public E3StreamBlockQueue(String path, String nonce, String streamName, int partitionId, long genId) throws IOException {
        this(path, nonce, streamName, partitionId, genId, false);
    }

    public E3StreamBlockQueue(String path, String nonce, String streamName, int partitionId, long genId, boolean create) throws IOException {
        m_path = path;
        m_nonce = nonce;
        m_streamName = streamName;
        m_partitionId = partitionId;
        m_initialGenerationId = genId;

        // At construction the same genId serves as both the current and the initial generation.
        constructPBD(genId, m_initialGenerationId, create);
    }

    void setUpDeferredDeleter(Executor deferredDeleter) {
        m_persistentDeque.registerDeferredDeleter(deferredDeleter);
    }

    synchronized void offer(StreamBlock streamBlock) throws IOException
    {
        m_persistentDeque.offer(
                streamBlock.asBBContainer(),
                streamBlock.startSequenceNumber(),
                streamBlock.lastSequenceNumber(),
                streamBlock.getTimestampMilliSeconds());
    }

    synchronized long getFirstSeqNo() throws IOException
    {
        return m_persistentDeque.getFirstId();
    }

    /**
     * Opens a transient cursor under a fixed id, polls only the first entry and converts the
     * unique id in its header to a timestamp scaled by 1000; an empty deque yields 0. The finally
     * releases the entry and closes the cursor on every path, including a failed read, and the
     * method lock keeps two calls from sharing the fixed cursor id.
     */
    synchronized long getFirstSeqNoTimestamp() throws IOException
    {
        long seqNoTimestamp = 0;
        BinaryDequeReader<PersistedMetadata> reader = m_persistentDeque.openForRead("seqno-ts-reader", true);
        BinaryDequeReader.Entry<PersistedMetadata> entry = null;
        try {
            entry = reader.pollEntry(PersistentBinaryDeque.UNSAFE_CONTAINER_FACTORY);
            if (entry != null) {
                ByteBuffer b = entry.getData();
                b.order(ByteOrder.LITTLE_ENDIAN);
                // Offset 20 skips the start sequence number (8 bytes), the second header long (8)
                // and the tuple count (4), landing on the unique id.
                seqNoTimestamp = UniqueIdGenerator.getTimestampFromUniqueId(b.getLong(20)) * 1000;
                return seqNoTimestamp;
            }
            else {
                return 0;
            }
        }
        finally {
            if (entry != null) {
                entry.release();
            }
            m_persistentDeque.closeCursor("seqno-ts-reader");
        }
    }

    synchronized long getBytesOnDisk() throws IOException
    {
        // The second element of the count/size pair is the byte size.
        return m_persistentDeque.getBufferCountAndSize().getSecond();
    }

    synchronized void updateSchema(PersistedMetadata metadata) throws IOException
    {
        m_persistentDeque.updateExtraHeader(metadata);
    }

    long getRetentionDeletionPoint() {
        return m_persistentDeque.getRetentionDeletionPoint();
    }

    synchronized E3StreamBlockQueueReader openForRead(String readerId) throws IOException
    {
        return openForRead(readerId, false);
    }

    /**
     * The transient flag is passed through to the deque cursor the reader opens.
     */
    synchronized E3StreamBlockQueueReader openForRead(String readerId, boolean isTransient) throws IOException
    {
        E3StreamBlockQueueReader reader = new E3StreamBlockQueueReader(
                readerId,
                m_initialGenerationId,
                m_persistentDeque,
                isTransient);
        if (exportLog.isTraceEnabled()) {
            String strTransient = isTransient ? "transient" : "";
            exportLog.trace("Opened " + strTransient + " E3StreamBlockQueueReader " + readerId);
        }
        return reader;
    }

    void setRetentionPolicy(BinaryDeque.RetentionPolicyType policyType, Object... params) {
        m_persistentDeque.setRetentionPolicy(policyType, params);
    }

    void startRetentionPolicyEnforcement() {
        m_persistentDeque.startRetentionPolicyEnforcement();
    }

    void stopRetentionPolicyEnforcement() {
        m_persistentDeque.stopRetentionPolicyEnforcement();
    }

    boolean isRetentionPolicyEnforced() {
        return m_persistentDeque.isRetentionPolicyEnforced();
    }

    synchronized void sync() throws IOException {
        m_persistentDeque.sync();
    }

    synchronized void close() throws IOException {
        sync();
        m_persistentDeque.close();
    }

    synchronized void closeAndDelete() throws IOException {
        m_persistentDeque.closeAndDelete();
    }

    /**
     * The parser sees each entry in turn: an entry starting after truncationSeqNo is dropped
     * whole, one ending at or before it is kept, and the one that straddles it is cut after its
     * last row at or below it. Example: start 100 with 10 tuples ends at 109; truncating at 104
     * keeps rows 100..104, rewrites the tuple count to 5 and reports 104 as the last sequence
     * number. The deque is then closed and rebuilt with the catalog's current generation id and
     * the unchanged initial one.
     */
    synchronized void truncateToSequenceNumber(final long truncationSeqNo) throws IOException {
        assert m_persistentDeque.countCursors() == 0 : m_nonce + " PBD is being truncated with open readers";
        m_persistentDeque.parseAndTruncate(new BinaryDeque.BinaryDequeTruncator() {
            @Override
            public BinaryDeque.TruncatorResponse parse(DBBPool.BBContainer bbc) {
                ByteBuffer b = bbc.b();
                ByteOrder endianness = b.order();
                b.order(ByteOrder.LITTLE_ENDIAN);
                try {

                    long startSequenceNumber = b.getLong();

                    if (startSequenceNumber > truncationSeqNo) {
                        return PersistentBinaryDeque.fullTruncateResponse();
                    }

                    b.getLong(); //Skip the second header field
                    // The position of the tuple count is kept so it can be overwritten in place
                    // once the cut point is known.
                    int tupleCountPos = b.position();
                    int tupleCount = b.getInt();
                    long lastSequenceNumber = startSequenceNumber + tupleCount - 1;
                    if (lastSequenceNumber <= truncationSeqNo) {
                        return new BinaryDeque.TruncatorResponse(
                                BinaryDeque.TruncatorResponse.Status.NO_TRUNCATE,
                                lastSequenceNumber);
                    }

                    b.getLong(); //Skip the unique id
                    int offset = 0;
                    while (b.hasRemaining()) {
                        // offset counts rows already kept, so startSequenceNumber + offset is the
                        // sequence number of the row at the current position.
                        if (startSequenceNumber + offset > truncationSeqNo) {
                            // The limit is placed at the start of the first row past the cut, and
                            // the absolute putInt rewrites the tuple count without moving the
                            // position.
                            b.limit(b.position());
                            b.putInt(tupleCountPos, offset);

                            //Reset position to 0 so the whole truncated buffer is kept.
                            b.position(0);
                            return new PersistentBinaryDeque.ByteBufferTruncatorResponse(b,
                                    startSequenceNumber + offset - 1);
                        }
                        offset++;
                        int rowLength = b.getInt();
                        b.position(b.position() + rowLength);
                    }
                    // Reached when rows run out before any exceeds truncationSeqNo, so the entry
                    // is kept whole.
                    return new BinaryDeque.TruncatorResponse(
                            BinaryDeque.TruncatorResponse.Status.NO_TRUNCATE,
                            lastSequenceNumber);
                } finally {
                    // The deque owns this buffer, so its byte order is restored on every exit,
                    // including the early returns.
                    b.order(endianness);
                }
            }
        });

        m_persistentDeque.close();

        CatalogContext catalogContext = GaldeVo.instance().getCatalogContext();
        constructPBD(catalogContext.m_genId, m_initialGenerationId, false);
    }

    /* update the initial generation ID and the persisted metadata */
    synchronized void setInitialGenerationId(long initialGenId) throws IOException {
        if (exportLog.isDebugEnabled()) {
            exportLog.debugFmt("E3SBQ updated the initial generation id from %d to %d", m_initialGenerationId, initialGenId);
        }

        // Here the topic is looked up by the stream name only, whereas constructPBD first tries
        // the table's topic name.
        m_initialGenerationId = initialGenId;

        CatalogContext catalog = GaldeVo.instance().getCatalogContext();
        Table streamTable = catalog.database.getTables().get(m_streamName);
        Topic topic = catalog.database.getTopics().get(m_streamName);
        PersistedMetadata metadata = new PersistedMetadata(
                streamTable, topic, m_partitionId, initialGenId, catalog.m_genId);
        m_persistentDeque.updateExtraHeader(metadata);
    }

    /**
     * Each entry's header gives its range as start through start + tupleCount - 1, and every range
     * is added to the tracker; sequence numbers covered by no entry are absent from it. Example:
     * start 50 with 20 tuples adds 50..69 and returns 69 to the scanner.
     */
    synchronized ExportSequenceNumberTracker scanForGap() throws IOException {
        ExportSequenceNumberTracker tracker = new ExportSequenceNumberTracker();
        m_persistentDeque.scanEntries(new BinaryDeque.BinaryDequeScanner() {

            @Override
            public long scan(final DBBPool.BBContainer bbc) {
                ByteBuffer b = bbc.b();
                ByteOrder endianness = b.order();
                b.order(ByteOrder.LITTLE_ENDIAN);
                long startSequenceNumber = b.getLong();
                b.getLong();//Skip the second header field
                int tupleCount = b.getInt();
                long endSequenceNumber = startSequenceNumber + tupleCount - 1;

                b.order(endianness);
                tracker.addRange(startSequenceNumber, endSequenceNumber);

                return endSequenceNumber;
            }

        });

        return tracker;
    }

    void deleteToEntryId(long entryId) throws IOException {
        // Delete PBD segments up to the given entry id
        m_persistentDeque.deleteSegmentsToEntryId(entryId);
    }

    /**
     * Segments whose header schema has an initial generation id below generationId are deleted,
     * for example a segment from generation 5 when 7 is passed. The result is whatever the deque
     * reports about whether anything was removed.
     */
    boolean deleteStaleBlocks(long generationId) throws IOException {
        final boolean didCleanup = m_persistentDeque.deletePBDSegment(new BinaryDeque.BinaryDequeValidator<PersistedMetadata>() {
            @Override
            public boolean isStale(PersistedMetadata metadata) {
                assert metadata != null;
                ExportRowSchema schema = metadata.getSchema();

                boolean fromOlderGeneration = schema.initialGenerationId < generationId;

                if (fromOlderGeneration) {
                    exportLog.info("Delete PBD segments of " + schema.tableName + "_" +
                                   schema.partitionId + " with generation ID " + generationId +
                                   " from older generation " + schema.initialGenerationId);
                }
                return fromOlderGeneration;
            }
        });

        return didCleanup;
    }

    long getGenerationIdCreated() {
        return m_initialGenerationId;
    }

    void updateEntries(BinaryDeque.EntryUpdater<? super PersistedMetadata> updater) throws IOException {
        m_persistentDeque.updateEntries(updater);
    }

    long newEligibleUpdateBlocks() {
        return m_persistentDeque.newEligibleUpdateEntries();
    }

    /**
     * The deque's gap writer is opened when the returned object is created; blocks are forwarded
     * with the same sequence range and timestamp as offer, and the caller must close it.
     */
    E3GapWriter openGapWriter() throws IOException {
        return new E3GapWriter() {
            private final BinaryDequeGapWriter<PersistedMetadata> m_gapWriter = m_persistentDeque.openGapWriter();
            @Override
            public void updateMetadata(PersistedMetadata metadata) throws IOException {
                m_gapWriter.updateGapHeader(metadata);
            }
            @Override
            public void offer(StreamBlock block) throws IOException {
                m_gapWriter.offer(
                        block.asBBContainer(),
                        block.startSequenceNumber(),
                        block.lastSequenceNumber(),
                        block.getTimestampMilliSeconds());
            }
            @Override
            public void close() throws IOException {
                m_gapWriter.close();
            }
        };
    }

    void setSegmentRollTimeLimit(long limit) {
        m_persistentDeque.setSegmentRollTimeLimit(limit);
    }

    /**
     * If the stream table exists and names a non-blank topic, that topic is used; otherwise the
     * topic is looked up by the stream name. The resulting metadata becomes the deque's initial
     * extra header, and create=true makes the builder delete any existing deque files under this
     * nonce and path.
     */
    private void constructPBD(long curGenId, long initialGenId, boolean create) throws IOException {
        PersistedMetadata metadata = null;
        PersistedMetadataSerializer serializer = new PersistedMetadataSerializer();
        CatalogMap<Topic> topics = GaldeVo.instance().getCatalogContext().database.getTopics();
        Table streamTable = GaldeVo.instance().getCatalogContext().database.getTables().get(m_streamName);
        Topic topic = (streamTable != null && !StringUtils.isBlank(streamTable.getTopicname()))
                ? topics.get(streamTable.getTopicname()) : topics.get(m_streamName);
        metadata = new PersistedMetadata(streamTable, topic, m_partitionId, initialGenId, curGenId);
        m_persistentDeque = PersistentBinaryDeque.builder(m_nonce, new File(m_path), exportLog)
                                                 .initialExtraHeader(metadata, serializer)
                                                 .compression(!DISABLE_COMPRESSION)
                                                 .deleteExisting(create)
                                                 .requiresId(true)
                                                 .build();
    }
}
