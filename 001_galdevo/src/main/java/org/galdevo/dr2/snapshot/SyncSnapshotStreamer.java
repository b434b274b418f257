package org.galdevo.dr2.snapshot;

import com.google_voltpatches.common.collect.ImmutableMap;
import com.google_voltpatches.common.collect.ImmutableSet;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.voltcore.logging.VoltLogger;
import org.voltcore.utils.CoreUtils;
import org.galdevo.DRLogSegmentId;
import org.galdevo.ExtensibleSnapshotDigestData;
import org.galdevo.GaldeVo;
import org.galdevo.catalog.CatalogMap;
import org.galdevo.catalog.Table;
import org.galdevo.compiler.deploymentfile.DrRoleType;
import org.galdevo.dr2.DRPartitionStream;
import org.galdevo.dr2.DRPartitionStreamReader;
import org.galdevo.dr2.DRProducer;
import org.galdevo.dr2.ProducerDRState;
import org.galdevo.dr2.StreamingDRPartitionStream;
import org.galdevo.sysprocs.saverestore.TableSaveFile;

/**
 * Stores sync snapshot results in the appropriate form to stream to DR consumers
 */
class SyncSnapshotStreamer {
    private static final VoltLogger log = new VoltLogger("DR");

    /**
     * Core and maximum are both 4, so the pool stays at four threads and the keep-alive never
     * applies; the queue is unbounded, so submissions are not rejected before shutdown.
     */
    private final ExecutorService m_es = new ThreadPoolExecutor(4, 4, 10L, TimeUnit.SECONDS,
            new LinkedBlockingDeque<>(), CoreUtils.getThreadFactory("Sync Snapshot streaming thread pool", "Sync Snapshot streamer"));

    private final ImmutableSet<Integer> m_partitionIds;
    private final byte m_consumerClusterId;
    private final int m_consumerClusterPartitionCount;

    private final Map<Byte, DRProducer.ClusterStreamReaders> m_snapshotClusterStreamReaders = new TreeMap<>();
    private final Map<Integer, DRPartitionStream> m_partitionStreams = new HashMap<>();
    private final Queue<File> m_snapshotFiles = new ArrayDeque<>();

    /**
     * This is a concurrent queue because readers can be offered before initialize() runs; they
     * wait here until stream() can drain them.
     */
    private final Queue<SyncSnapshotStreamReader> m_readersToStream = new ConcurrentLinkedQueue<>();

    /**
     * These three fields are written by initialize() and read by stream() and its tasks, so they
     * are volatile.
     */
    private volatile ImmutableMap<Integer, DRLogSegmentId> m_partitionSnapshotIds = null;
    private volatile byte[] m_mergedTrackerBytes = null;
    private volatile boolean m_initialized = false;

    /**
     * Construct a SyncSnapshotStreamer with data from a sync snapshot operation
     * @param partitionIds the set of local partition ids on this cluster
     * @param consumerClusterId the source cluster id provided by the snapshot operation
     * @param consumerClusterPartitionCount the partition count of the source cluster
     */
    SyncSnapshotStreamer(ProducerDRState stateMachine, ImmutableSet<Integer> partitionIds, AtomicBoolean dontWant, byte consumerClusterId, int consumerClusterPartitionCount) {
        m_partitionIds = partitionIds;
        m_consumerClusterId = consumerClusterId;
        m_consumerClusterPartitionCount = consumerClusterPartitionCount;

        CatalogMap<Table> tables = GaldeVo.instance().getCatalogContext().tables;
        for (int partitionId : m_partitionIds) {
            m_partitionStreams.put(partitionId, new StreamingDRPartitionStream(partitionId, stateMachine, tables, dontWant));
        }
    }

    /**
     * Initialize the sync snapshot streamer with the results of the sync snapshot data to store
     * @param snapshotResult the results a sync snapshot, including cluster data
     * @throws Exception if the snapshot files cannot be read or the snapshot files are inconsistent
     */
    void initialize(SyncSnapshotResultCollector.SyncSnapshotResult snapshotResult) throws Exception {
        log.info("Beginning conversion of sync snapshot files");

        m_partitionSnapshotIds = snapshotResult.partitionSnapshotIdsMap;
        // The merged trackers are serialized to UTF-8 JSON once here, and the same byte array is
        // handed to every reader.
        m_mergedTrackerBytes = ExtensibleSnapshotDigestData.serializeSiteConsumerDrIdTrackersToJSON(snapshotResult.mergedTrackers)
                .toString().getBytes(StandardCharsets.UTF_8);

        // -1 means no file has been read yet. The first file's transaction ID becomes the one
        // every later file must match.
        long txnId = -1;
        // Sorting by pathname queues the files in a fixed order, whatever order the result listed
        // them in.
        Arrays.sort(snapshotResult.snapshotFiles);
        for (File f : snapshotResult.snapshotFiles) {
            try (FileInputStream fis = new FileInputStream(f)) {
                TableSaveFile tsf = new TableSaveFile(fis, 0, null);
                // One incomplete or mismatched file aborts the whole initialization. m_initialized
                // stays false, so queued readers are never streamed.
                if (!tsf.getCompleted()) {
                    throw new Exception("Snapshot file " + f.getPath() + " was not completed");
                }
                if (txnId == -1) {
                    txnId = tsf.getTxnId();
                } else if (txnId != tsf.getTxnId()) {
                    throw new IOException("Snapshot transaction ID don't match in snapshot files when doing a snapshot sync: "
                            + txnId + " != " + tsf.getTxnId());
                }
                m_snapshotFiles.add(f);
            }
        }
        // This must be set before stream() below, or readers queued by earlier streamPartition
        // calls would stay queued.
        m_initialized = true;

        stream();
    }

    /**
     * @return the partition transaction ID sync points
     */
    ImmutableMap<Integer, DRLogSegmentId> getPartitionSnapshotIds() {
        return m_partitionSnapshotIds;
    }

    /**
     * Start streaming any accumulated readers
     */
    private void stream() {
        // Before initialization the readers stay queued. initialize() calls this method again once
        // the files are validated.
        if (!m_initialized) {
            return;
        }

        SyncSnapshotStreamReader polled;
        while ((polled = m_readersToStream.poll()) != null) {
            SyncSnapshotStreamReader reader = polled;
            // Readers are initialized on the calling thread; only the streaming itself runs on the
            // pool.
            reader.initialize(m_snapshotFiles, m_partitionSnapshotIds.get(reader.getSubscribeId().partitionId), m_mergedTrackerBytes);

            m_es.submit(() -> {

                // if XDCR is in play, load empty trackers for all clusters that do not have an array of trackers
                if (reader.getSubscribeId().partitionId == 0 &&
                        DrRoleType.XDCR.value().equals(GaldeVo.instance().getCatalogContext().cluster.getDrrole())) {
                    GaldeVo.instance().getConsumerDRGateway().populateEmptyTrackersIfNeeded(
                            m_consumerClusterId, m_consumerClusterPartitionCount);
                }

                // This runs after the empty trackers are populated, so under XDCR those trackers
                // exist before partition 0 streams.
                reader.startStreaming();
            });
        }
    }

    /**
     * @return the count of rows converted to DR format for a given cluster ID
     */
    long getRowsConverted(byte clusterId) {
        long rowsConverted = 0;
        // A cluster that is not registered reports 0 rows.
        DRProducer.ClusterStreamReaders readers = m_snapshotClusterStreamReaders.get(clusterId);
        if (readers != null) {
            for (DRPartitionStreamReader reader : readers.readers.values()) {
                // This cast requires every reader in the map to be a
                // StreamingDRPartitionStreamReader.
                rowsConverted += ((StreamingDRPartitionStreamReader) reader).getRowsConverted();
            }
        }
        return rowsConverted;
    }

    /**
     * Shutdown the sync snapshot streamer. All DR subscriptions should be deregistered prior to calling this
     */
    void shutdown() {
        m_readersToStream.clear();
        m_snapshotClusterStreamReaders.clear();
        m_partitionStreams.clear();

        m_es.shutdown();
        try {
            // A 365-day timeout means this effectively waits for running streams to finish. An
            // interrupt only logs and returns.
            m_es.awaitTermination(365, TimeUnit.DAYS);
        } catch (InterruptedException e) {
            log.warn("Unexpected interrupt waiting for SyncSnapshotStreamer executor termination", e);
        }
    }

    /* *************** Methods called by sync snapshot stream subscriber ******************/

    /**
     * Register a cluster with the sync snapshot streamer.
     * This is called immediately before streaming partition streams
     * @param consumerId consumer cluster making the subscription
     * @param creationId creation ID of the subscriber making the subscription
     * @return new streaming data readers for that cluster
     */
    DRProducer.ClusterStreamReaders registerCluster(byte consumerId, long creationId) {
        // Every local partition starts with a dummy reader. streamPartition replaces the entry
        // with the real reader when that partition is streamed.
        DRProducer.ClusterStreamReaders streamReaders = new DRProducer.ClusterStreamReaders(creationId, true);
        for (int partitionId : m_partitionIds) {
            streamReaders.readers.put(partitionId,
                    StreamingDRPartitionStream.createDummyStreamingPartitionStreamReader(consumerId, creationId, partitionId));
        }
        m_snapshotClusterStreamReaders.put(consumerId, streamReaders);

        return streamReaders;
    }

    /**
     * Deregister a cluster from the streamer
     * @param consumerId consumer cluster ID
     * @return <code>true</code> if there was an existing stream for that cluster
     */
    boolean deregisterCluster(byte consumerId) {
        DRProducer.ClusterStreamReaders removed = m_snapshotClusterStreamReaders.remove(consumerId);
        if (removed != null) {
            // Readers are deleted here. notifyOfClusterSyncSnapshotCompletion only stops tracking
            // them.
            removed.readers.values().forEach(DRPartitionStreamReader::delete);
            removed.readers.clear();
            return true;
        }
        return false;
    }

    /**
     * Notify this <code>SyncSnapshotStreamer</code> that a cluster has completed it's sync snapshot.
     * Sync snapshot stream subscribers no longer need to be tracked
     * @param consumerId consumer cluster ID
     */
    void notifyOfClusterSyncSnapshotCompletion(byte consumerId) {
        // Unlike deregisterCluster, this removes the readers without calling delete on them.
        m_snapshotClusterStreamReaders.remove(consumerId);
        for (DRPartitionStream partitionStream : m_partitionStreams.values()) {
            partitionStream.removeDRStreamReader(consumerId);
        }
    }

    /**
     * @return <code>true</code> if the sync snapshot can be discarded (no current sync snapshot subscribers)
     */
    boolean canDiscardSyncSnapshot() {
        if (!m_snapshotClusterStreamReaders.isEmpty()) {
            return false;
        }

        for (DRPartitionStream partitionStream : m_partitionStreams.values()) {
            if (!partitionStream.hasNoDRStreamReader()) {
                return false;
            }
        }

        // A true result also drops all partition streams. After that, streamPartition does nothing
        // for any partition.
        m_partitionStreams.clear();

        return true;
    }

    /**
     * Add a new stream reader for a sync snapshot stream subscriber
     * @param consumerId consumer cluster ID
     * @param creationId creation ID of the subscriber making the subscription
     * @param partitionId partition ID of the new streaming reader
     */
    void streamPartition(byte consumerId, long creationId, int partitionId) throws IOException {
        DRPartitionStream partitionStream = m_partitionStreams.get(partitionId);
        // Partitions that are not local, or were cleared by canDiscardSyncSnapshot, are ignored.
        if (partitionStream != null) {
            DRPartitionStreamReader reader = partitionStream.addDRStreamReader(consumerId, creationId);
            // consumerId must already be registered through registerCluster, or get returns null
            // here.
            m_snapshotClusterStreamReaders.get(consumerId).readers.put(partitionId, reader);

            m_readersToStream.offer((SyncSnapshotStreamReader) reader);
            // Streaming starts immediately only if initialize() has completed; otherwise the
            // reader waits in the queue.
            stream();
        }
    }
}
