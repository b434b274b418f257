/*
 * Defines the sync snapshot gateway and implements it for one consumer cluster. The implementation
 * requests a native snapshot under m_path, with file names prefixed by the nonce plus "_ss". When
 * the snapshot completes, it waits for the result collector on a one-thread scheduler and hands
 * the result to a SyncSnapshotStreamer, which serves partitions to the registered consumer
 * clusters. The reported state moves from RESERVED to GENERATING to SENDING. The shared m_dontWant
 * flag lets discardSyncSnapshot stop the collector and streamer, and failures break all
 * replication through the state machine. After the first cluster completes, a periodic check
 * decides when the snapshot is discarded.
 */
package org.galdevo.dr2.snapshot;

import com.google_voltpatches.common.collect.ImmutableMap;
import com.google_voltpatches.common.collect.ImmutableSet;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.voltcore.logging.VoltLogger;
import org.voltcore.utils.CoreUtils;
import org.galdevo.DRLogSegmentId;
import org.galdevo.SnapshotFormat;
import org.galdevo.SnapshotTableInfo;
import org.galdevo.GaldeVo;
import org.galdevo.VoltTable;
import org.galdevo.client.ClientResponse;
import org.galdevo.dr2.DRProducer;
import org.galdevo.dr2.ProducerDRState;
import org.galdevo.sysprocs.saverestore.HiddenColumnFilter;
import org.galdevo.sysprocs.saverestore.SnapshotPathType;
import org.galdevo.sysprocs.saverestore.SnapshotRequestConfig;
import org.galdevo.sysprocs.saverestore.SnapshotUtil;

/**
 * Coordinates generating, streaming and discarding the DR sync snapshot for a consumer cluster.
 */

public interface SyncSnapshotGateway {
    byte getConsumerClusterId();

    /**
     * Initiate sync snapshot
     *
     */
    void initiateSyncSnapshot(List<SnapshotTableInfo> drTables);

    /**
     * Do follow-up works when sync snapshot completes
     */
    void processSnapshotCompletion();

    ImmutableMap<Integer, DRLogSegmentId> getPartitionSnapshotIds();

    String getSnapshotState();

    long getRowsConverted(byte clusterId);

    /**
     * Wait until the sync snapshot generation has finished
     */
    void awaitSnapshotGeneration();

    ImmutableSet<Integer> getSnapshotPartitions();

    DRProducer.ClusterStreamReaders registerCluster(byte consumerClusterId, long consumerCreationId);

    boolean deregisterCluster(byte consumerClusterId);

    void streamPartition(byte consumerClusterId, long consumerCreationId, int partitionId);

    void notifyOfInitiation();

    boolean shouldDiscardSyncSnapshot(boolean unconditional);

    boolean canDiscardSyncSnapshot();
    /**
     * Schedule discarding the sync snapshot, either right away or after a delay
     */
    void scheduleToDiscardSyncSnapshot(boolean tryNow, boolean executeDirect);

    void discardSyncSnapshot();

    void shutdown();

    void notifyOfClusterSyncSnapshotCompletion(byte consumerClusterId);

    /**
     * Values returned by getSnapshotState: reserved at construction, generating after
     * notifyOfInitiation, and sending once the streamer has been initialized.
     */
    String RESERVED_SYNC_SNAPSHOT = "RESERVED_SYNC_SNAPSHOT";
    String GENERATING_SYNC_SNAPSHOT = "GENERATING_SYNC_SNAPSHOT";
    String SENDING_SYNC_SNAPSHOT = "SENDING_SYNC_SNAPSHOT";

    class SyncSnapshotGatewayImpl implements SyncSnapshotGateway {
        private static final VoltLogger log = new VoltLogger("DR");
        /**
         * One worker thread, so completion handling, expiration checks and discard tasks run one
         * at a time and never concurrently with each other.
         */
        private final ScheduledExecutorService m_es = CoreUtils.getScheduledThreadPoolExecutor("DR sync snapshot", 1, 1024 * 256);
        private final DRProducer m_producer;
        private final ProducerDRState m_stateMachine;
        private final String m_path;
        /**
         * Snapshot nonce with SNAPSHOT_FILE_SUFFIX appended; also the prefix the file cleaner
         * matches.
         */
        private final String m_nonce;

        /**
         * Accepts only regular files ending in .vpt, .digest, .jar, .hash or .finished whose name
         * starts with m_nonce. For nonce 42, "42_ss.digest" is accepted but "43_ss.digest" and any
         * directory are not.
         */
        private final FileFilter m_snapshotFileCleaner = pathname -> {
            if (pathname.isDirectory()) return false;

            String name = pathname.getName();

            if (!((name.endsWith(".vpt") || name.endsWith(".digest") || name.endsWith(".jar")
                    || name.endsWith(".hash") || name.endsWith(".finished")))) {
                return false;
            }
            return name.startsWith(SyncSnapshotGatewayImpl.this.m_nonce);
        };

        private final byte m_consumerClusterId;
        /**
         * Shared with the result collector and streamer. Once set, a pending completion task
         * neither streams nor breaks replication.
         */
        private final AtomicBoolean m_dontWant = new AtomicBoolean(false);
        private final SyncSnapshotResultCollector m_resultCollector;
        private final SyncSnapshotStreamer m_streamer;
        private final ImmutableSet<Integer> m_snapshotPartitions;
        static final String SNAPSHOT_FILE_SUFFIX = "_ss";

        /**
         * Runs 10 seconds after being scheduled. If the producer reports that the first discard
         * trigger is set, a discard is submitted at once; otherwise the check is scheduled again,
         * repeating every 10 seconds.
         */
        private final Runnable m_snapshotExpirationCheckTask = new Runnable() {
            @Override
            public void run() {
                m_producer.checkIfFirstTriggerToDiscardSnapshot(false,
                        // schedule to trigger discardSnapshot if the first trigger was set
                        () -> {
                            if (log.isDebugEnabled()) {
                                log.debug("schedule first time in periodic check");
                            }
                            scheduleToDiscardSyncSnapshot(true, false);
                        },
                        // keep checking if the first trigger was not set
                        () -> scheduleToCheckSyncSnapshotExpiration(),
                        null);
            }
        };

        public SyncSnapshotGatewayImpl(DRProducer producer, ProducerDRState stateMachine, String path, long nonce,
                byte producerClusterId, ImmutableSet<Integer> localPartitions, byte consumerClusterId, int consumerClusterPartitionCount) {
            m_producer = producer;
            m_stateMachine = stateMachine;
            m_path = path;
            // Must precede cleanupSnapshotFiles, because the file filter reads m_nonce; existing
            // files with this prefix are removed before a new snapshot is requested.
            m_nonce = nonce + SNAPSHOT_FILE_SUFFIX;
            cleanupSnapshotFiles();
            m_consumerClusterId = consumerClusterId;
            m_resultCollector = new SyncSnapshotResultCollector(
                    GaldeVo.instance().getSnapshotCompletionMonitor(),
                    m_stateMachine, m_path, m_nonce, producerClusterId, m_dontWant, consumerClusterId);
            m_snapshotPartitions = localPartitions;
            m_streamer = new SyncSnapshotStreamer(m_stateMachine, m_snapshotPartitions,
                    m_dontWant, m_consumerClusterId, consumerClusterPartitionCount);
            // A completion time of zero means the snapshot has not finished;
            // shouldDiscardSyncSnapshot depends on this.
            m_stateString = RESERVED_SYNC_SNAPSHOT;
            m_snapshotCompletionTime = 0;
        }

        @Override
        public byte getConsumerClusterId() {
            return m_consumerClusterId;
        }

        private void cleanupSnapshotFiles() {
            File snapshotDir = new File(m_path);

            // A missing path does nothing, and the result of each delete is not checked.
            if (snapshotDir.exists() && snapshotDir.isDirectory()) {
                File[] filesToDelete = snapshotDir.listFiles(m_snapshotFileCleaner);
                if (filesToDelete != null) {
                    for (File f : filesToDelete) {
                        f.delete();
                    }
                }
            }
        }

        /**
         * Turns the request outcome into an error text. A null response means the time limit was
         * reached, and a non-success status uses its status string. For a successful response,
         * failed snapshot results use the first table as JSON, and a missing app status falls back
         * to the status string.
         */
        private final SnapshotUtil.SnapshotResponseHandler handler = new SnapshotUtil.SnapshotResponseHandler() {
            @Override
            public void handleResponse(ClientResponse resp) {
                String err = null;
                if (resp == null) {
                    err = "Sync snapshot request time limit reached";
                } else if (resp.getStatus() != ClientResponse.SUCCESS) {
                    err = resp.getStatusString();
                } else {
                    VoltTable[] results = resp.getResults();
                    if (SnapshotUtil.didSnapshotRequestSucceed(results)) {
                        String appStatus = resp.getAppStatusString();
                        if (appStatus == null) {
                            err = resp.getStatusString();
                        } else {
                            log.info("Sync snapshot request was successfully submitted at " + System.currentTimeMillis());
                        }
                    } else {
                        err = results[0].toJSONString();
                    }
                }

                // Any error breaks all replication, not only this consumer's.
                if (err != null) {
                    log.warn("DR Snapshot initiation failed with: " + err +
                            ", the snapshot was requested by consumer cluster " + m_consumerClusterId);
                    m_stateMachine.breakAllReplication();
                }
            }
        };

        private String m_stateString;
        private volatile long m_snapshotCompletionTime;

        /**
         * The start count rises on registration and falls on successful deregistration; the
         * completion count rises once per finished cluster. Their difference sets the delayed
         * discard time.
         */
        private int m_snapshotStartCount;
        private int m_snapshotCompletionCount;

        @Override
        public void initiateSyncSnapshot(List<SnapshotTableInfo> drTables) {
            log.info("Initiating DR Snapshot request.");
            // Hidden migrate columns are excluded from the snapshot tables.
            SnapshotRequestConfig config = new SnapshotRequestConfig(drTables, HiddenColumnFilter.EXCLUDE_MIGRATE);
            String snapshotRequest = SnapshotUtil.makeSnapshotRequest(config);
            SnapshotUtil.requestSnapshot(
                    0, m_path, m_nonce, false,
                    SnapshotFormat.NATIVE, SnapshotPathType.SNAP_AUTO, snapshotRequest,
                    handler, true);
        }

        @Override
        public void notifyOfInitiation() {
            m_stateString = GENERATING_SYNC_SNAPSHOT;
        }

        @Override
        public void processSnapshotCompletion() {
            try {
                // Runs on the scheduler because await blocks until the snapshot outcome is known.
                m_es.submit(() -> {
                    boolean outcome = m_resultCollector.await();
                    // Recorded whatever the outcome, so shouldDiscardSyncSnapshot answers true
                    // from here on.
                    m_snapshotCompletionTime = System.currentTimeMillis();
                    if (!m_dontWant.get()) {
                        if (!outcome) {
                            m_stateMachine.breakAllReplication();
                        } else {
                            SyncSnapshotResultCollector.SyncSnapshotResult result = m_resultCollector.getResult();
                            assert result != null;
                            try {
                                // If initialization throws, replication breaks and the state never
                                // reaches SENDING.
                                m_streamer.initialize(result);
                            } catch (Exception e) {
                                m_stateMachine.breakAllReplication();
                                return;
                            }
                            // The state change is posted to the producer to run there, not set on
                            // this thread.
                            m_producer.offer(() -> {
                                m_stateString = SENDING_SYNC_SNAPSHOT;
                            });
                        }
                    }
                });
            } catch (RejectedExecutionException ignored) {
                // Shutting down DR producer
            }
        }

        @Override
        public ImmutableMap<Integer, DRLogSegmentId> getPartitionSnapshotIds() {
            return m_streamer.getPartitionSnapshotIds();
        }

        @Override
        public String getSnapshotState() {
            return m_stateString;
        }

        @Override
        public long getRowsConverted(byte clusterId) {
            return m_streamer.getRowsConverted(clusterId);
        }

        @Override
        public void awaitSnapshotGeneration() {
            // Blocks the caller until the collector has an outcome; a failed outcome is only
            // logged here.
            if (!m_resultCollector.await()) {
                log.warn("After waiting, no snapshot was generated for the remote cluster");
            }
        }

        @Override
        public ImmutableSet<Integer> getSnapshotPartitions() {
            return m_snapshotPartitions;
        }

        @Override
        public DRProducer.ClusterStreamReaders registerCluster(byte consumerClusterId, long consumerCreationId) {
            m_snapshotStartCount++;
            return m_streamer.registerCluster(consumerClusterId, consumerCreationId);
        }

        @Override
        public boolean deregisterCluster(byte consumerClusterId) {
            // The count drops only if the streamer actually removed the cluster, so an unknown id
            // leaves the discard delay unchanged.
            if (m_streamer.deregisterCluster(consumerClusterId)) {
                m_snapshotStartCount--;
                return true;
            } else {
                return false;
            }
        }

        @Override
        public void streamPartition(byte consumerClusterId, long consumerCreationId, int partitionId) {
            try {
                m_streamer.streamPartition(consumerClusterId, consumerCreationId, partitionId);
            } catch (IOException e) {
                // An I/O failure while streaming breaks all replication instead of reaching the
                // caller.
                m_stateMachine.breakAllReplication();
            }
        }

        @Override
        public boolean shouldDiscardSyncSnapshot(boolean unconditional) {
            // Returns false until completion is recorded, and true afterwards for either value of
            // unconditional.
            if (m_snapshotCompletionTime == 0) {
                return false;
            } else {
                if (unconditional) {
                    return true;
                }
                return true;
            }
        }

        @Override
        public boolean canDiscardSyncSnapshot() {
            return m_streamer.canDiscardSyncSnapshot();
        }

        // Periodically check whether the sync snapshot can be discarded
        private void scheduleToCheckSyncSnapshotExpiration() {
            try {
                m_es.schedule(m_snapshotExpirationCheckTask, 10, TimeUnit.SECONDS);
            } catch(RejectedExecutionException ignored){
                // Shutting down DR producer
            }
        }

        @Override
        public void scheduleToDiscardSyncSnapshot(boolean tryNow, boolean executeDirect) {
            // executeDirect is passed through unchanged to the state machine's discardSnapshot.
            final Runnable task = () ->
                    m_stateMachine.discardSnapshot(executeDirect);
            try {
                if (tryNow) {
                    m_es.submit(task);
                } else {
                    // The delay grows by 10 seconds per cluster that has not finished. With 3
                    // registrations and 1 completion the discard runs after 20 seconds; when all
                    // have completed it runs at once.
                    m_es.schedule(task, 10 * (m_snapshotStartCount - m_snapshotCompletionCount), TimeUnit.SECONDS);
                }
            } catch(RejectedExecutionException ignored){
                // Shutting down DR producer
            }
        }

        @Override
        public void discardSyncSnapshot() {
            // Set first so that a completion task still waiting on the collector skips streaming.
            m_dontWant.set(true);
            m_streamer.shutdown();
            cleanupSnapshotFiles();
        }

        @Override
        public void shutdown() {
            m_es.shutdown();
            try {
                // Lets already queued tasks finish; an interrupt is logged and the method simply
                // returns.
                m_es.awaitTermination(365, TimeUnit.DAYS);
            } catch (InterruptedException e) {
                log.warn("Unexpected interrupt waiting for SyncSnapshotGateway executor termination", e);
            }
        }

        @Override
        public void notifyOfClusterSyncSnapshotCompletion(byte consumerClusterId) {
            m_streamer.notifyOfClusterSyncSnapshotCompletion(consumerClusterId);
            m_snapshotCompletionCount++;
            // Only the first completion starts the periodic check, so later completions do not
            // start more parallel check chains.
            if (m_snapshotCompletionCount == 1) {
                scheduleToCheckSyncSnapshotExpiration();
            }
        }
    }
}
