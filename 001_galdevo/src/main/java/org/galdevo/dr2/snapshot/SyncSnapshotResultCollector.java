/*
 * Waits for one particular snapshot to finish, then gathers what DR replication needs from its
 * files. The snapshot is identified by nonce, matched case-insensitively, and must have succeeded.
 * The completion callback hands the work to an executor task that lists the snapshot directory.
 * That task keeps the .vpt table files, parses the .digest into per-partition DR log segment ids,
 * merges the consumer DR id trackers, and deletes the .jar and .digest files. A timeout task
 * scheduled on the same executor competes with it: whichever runs first releases the one-shot
 * latch and shuts the executor down. await() blocks on that latch, and getResult() is meaningful
 * only after await() returns true.
 */
package org.galdevo.dr2.snapshot;

import com.google_voltpatches.common.collect.ImmutableMap;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json_voltpatches.JSONObject;
import org.voltcore.logging.VoltLogger;
import org.voltcore.utils.CoreUtils;
import org.galdevo.DRConsumerDrIdTracker;
import org.galdevo.DRLogSegmentId;
import org.galdevo.SnapshotCompletionInterest;
import org.galdevo.SnapshotCompletionMonitor;
import org.galdevo.dr2.ProducerDRState;
import org.galdevo.iv2.UniqueIdGenerator;
import org.galdevo.sysprocs.saverestore.SnapshotUtil;
import org.galdevo.utils.VoltSnapshotFile;

/**
 * This class is used to wait for the synchronous snapshot to complete
 */
class SyncSnapshotResultCollector {

    static private final VoltLogger log = new VoltLogger("DR");

    /**
     * Timeout in minutes, read from the system property DR_SNAPSHOT_GENERATOR_TIMEOUT with a
     * default of 120.
     */
    static final private long SNAPSHOT_GENERATOR_TIMEOUT =
            Long.getLong("DR_SNAPSHOT_GENERATOR_TIMEOUT", 120l);

    static final private boolean TEST_SKIP_DELETE = false;

    /**
     * Holds the .vpt files to stream and, per partition id, the DR segment id from the digest.
     * mergedTrackers is keyed by source cluster id, then partition id.
     */
    static class SyncSnapshotResult {
        final File[] snapshotFiles;
        final ImmutableMap<Integer, DRLogSegmentId> partitionSnapshotIdsMap;

        final Map<Integer, Map<Integer, DRConsumerDrIdTracker.DRSiteDrIdTracker>> mergedTrackers;

        SyncSnapshotResult(
                File[] snapshotFiles,
                ImmutableMap<Integer, DRLogSegmentId> partitionSnapshotIdsMap,
                Map<Integer, Map<Integer, DRConsumerDrIdTracker.DRSiteDrIdTracker>> mergedTrackers) {
            this.snapshotFiles = snapshotFiles;
            this.partitionSnapshotIdsMap = partitionSnapshotIdsMap;
            this.mergedTrackers = mergedTrackers;
        }

    }

    final private SnapshotCompletionMonitor m_completionMonitor;
    /**
     * Runs both the completion task and the timeout task. Whichever finishes shuts it down, so a
     * completion arriving later is rejected or takes the deletion path.
     */
    final ScheduledExecutorService m_es =
            CoreUtils.getScheduledThreadPoolExecutor("DR sync snapshot result collector", 1, 256 * 1024);

    private final String m_path, m_nonce;
    private final byte m_producerClusterId, m_consumerClusterId;
    /**
     * Shared with the caller; once true, await() stops waiting and processSnapshotCompletion
     * deletes the files instead of building a result.
     */
    private final AtomicBoolean m_dontWant;
    private final ProducerDRState m_stateMachine;

    /**
     * Set only on the wanted path of processSnapshotCompletion; it stays null after a timeout or a
     * failure.
     */
    private SyncSnapshotResult m_result = null;

    private final SnapshotCompletionInterest m_interest;

    private final CountDownLatch m_completionLatch = new CountDownLatch(1);

    private final ScheduledFuture<?> m_cancellationFuture;

    /**
     * Becomes true only when processing ends with a result; this is the value await() returns.
     */
    volatile boolean m_processedSnapshotCompletion = false;
    /**
     * Set by the timeout task before it releases the latch, so await() can tell a timeout from a
     * completion.
     */
    volatile boolean m_timedOut = false;

    SyncSnapshotResultCollector(
            SnapshotCompletionMonitor completionMonitor,
            ProducerDRState stateMachine,
            String path,
            String nonce,
            byte producerClusterId,
            AtomicBoolean dontWant,
            byte consumerClusterId) {
        m_completionMonitor = completionMonitor;
        m_stateMachine = stateMachine;
        m_path = path;
        m_nonce = nonce;
        m_producerClusterId = producerClusterId;
        m_dontWant = dontWant;
        m_consumerClusterId = consumerClusterId;

        m_interest = new SnapshotCompletionInterest() {
            @Override
            public CountDownLatch snapshotCompleted(SnapshotCompletionInterest.SnapshotCompletionEvent event) {
                // Completions of other snapshots, and failed ones, are ignored and the interest
                // stays registered.
                if (event.nonce.equalsIgnoreCase(m_nonce) && event.didSucceed) {
                    log.info("SnapshotCompletionMonitor reports sync snapshot " + event.nonce + " completed");
                    // After a timeout nobody waits for the result, so the files are deleted right
                    // away on the monitor's thread.
                    if (m_es.isShutdown()) {
                        deleteUnwantedSnapshot(event);
                    } else {
                        try {
                        m_es.submit(() -> {
                            try {
                                processSnapshotCompletion(event.drMixedClusterSizeConsumerState);
                                // Set before the latch is released so await() returns true only
                                // when processing finished without an exception and produced a result.
                                m_processedSnapshotCompletion = m_result != null;
                            } catch (Exception e) {
                                log.error("DR Snapshot failed with: " + e.getMessage());
                            }

                            // The non-interrupting cancel stops the pending timeout; shutting down
                            // here makes any later completion take the deletion path.
                            m_cancellationFuture.cancel(false);
                            m_es.shutdown();
                            m_completionLatch.countDown();
                        });
                        } catch (RejectedExecutionException e) {
                            // the timeout shut the executor down after the check above
                            deleteUnwantedSnapshot(event);
                        }
                    }
                    // Removed after the first successful match, so a repeat event with the same
                    // nonce is not processed again.
                    m_completionMonitor.removeInterest(m_interest);
                } else {
                    log.debug("Previous snapshot " + event.nonce + " finished, but not the one we are waiting for ");
                }
                return null;
            }
        };
        // m_timedOut is written before countDown so await() sees it; m_processedSnapshotCompletion
        // stays false, so await() returns false.
        m_cancellationFuture = m_es.schedule(() -> {
                m_timedOut = true;
                m_completionLatch.countDown();
                m_es.shutdown();
            },
            SNAPSHOT_GENERATOR_TIMEOUT,
            TimeUnit.MINUTES);

        // Registered only after m_cancellationFuture is assigned, because the completion task
        // cancels it.
        m_completionMonitor.addInterest(m_interest);
    }

    /**
     * Waits in one-second steps so that setting m_dontWant ends the wait early; in that case it
     * returns whatever m_processedSnapshotCompletion holds, normally false. On a timeout it logs
     * and breaks all replication before returning false.
     */
    boolean await() {

        while (!m_dontWant.get()) {
            try {
                if (m_completionLatch.await(1, TimeUnit.SECONDS)) {
                    if (m_timedOut) {
                        log.error("Timed out waiting for DR snapshot results, the snapshot was requested by consumer cluster " + m_consumerClusterId);
                        m_stateMachine.breakAllReplication();
                    }
                    break;
                }
            } catch (InterruptedException e) {
            }
        }
        return m_processedSnapshotCompletion;
    }

    /** Marks the snapshot unwanted and processes it inline, which only deletes its files. */
    private void deleteUnwantedSnapshot(SnapshotCompletionInterest.SnapshotCompletionEvent event) {
        // Setting the flag steers processSnapshotCompletion into the delete branch and also ends
        // any await() loop.
        m_dontWant.set(true);
        try {
            processSnapshotCompletion(event.drMixedClusterSizeConsumerState);
        }
        catch (Exception e) {
            log.error("Failed to delete files from unwanted sync snapshot", e);
        }
    }

    SyncSnapshotResult getResult() {
        return m_result;
    }

    /**
     * Works on the files in m_path that isSnapshotFile accepts. Unwanted snapshots are only
     * deleted; otherwise a SyncSnapshotResult is built. With a null listing the else branch runs,
     * giving an empty file array and a null id map.
     */
    private void processSnapshotCompletion(
            Map<Integer, Map<Integer, Map<Integer, DRConsumerDrIdTracker.DRSiteDrIdTracker>>> perConsumerPartitionSiteTracker
    ) throws Exception {
        ArrayList<File> snapshotFiles = new ArrayList<>();
        ImmutableMap<Integer, DRLogSegmentId> partitionSnapshotIdsMap = null;

        Map<Integer, Map<Integer, DRConsumerDrIdTracker.DRSiteDrIdTracker>> mergedTracker = new HashMap<>();

        File[] listFiles = new VoltSnapshotFile(m_path).listFiles();
        if (m_dontWant.get() && listFiles != null) {
            log.info("Sync snapshot not wanted, deleting files");
            for (File f : listFiles) {
                if (isSnapshotFile(f)) {
                    f.delete();
                }
            }
        } else {
            JSONObject digest = null;
            if (listFiles != null) {
                for (File f : listFiles) {
                    if (isSnapshotFile(f)) {

                        if (f.getName().endsWith(".digest")) {
                            // Only one digest per nonce is expected.
                            assert(digest == null);
                            // The digest is CRC-checked and parsed into JSON; its
                            // drTupleStreamStateInfo object is read below.
                            digest = SnapshotUtil.CRCCheck(f, log);

                            JSONObject tupleStreamStateObj = digest.getJSONObject("drTupleStreamStateInfo");
                            // Merges trackers across all consumers. The first tracker for a
                            // cluster/partition pair is copied; later ones merge into that copy.
                            // Example: consumers A and B both hold cluster 2, partition 0, so the
                            // result is a copy of A's tracker with B's merged in.
                            for (Map<Integer, Map<Integer, DRConsumerDrIdTracker.DRSiteDrIdTracker>> siteTracker : perConsumerPartitionSiteTracker.values()) {
                                for (Map.Entry<Integer, Map<Integer, DRConsumerDrIdTracker.DRSiteDrIdTracker>> srcCluster : siteTracker.entrySet()) {

                                    Map<Integer, DRConsumerDrIdTracker.DRSiteDrIdTracker> mergedClusterData =
                                            mergedTracker.computeIfAbsent(srcCluster.getKey(), k -> new HashMap<>());

                                    for (Map.Entry<Integer, DRConsumerDrIdTracker.DRSiteDrIdTracker> srcPartitionData :
                                            srcCluster.getValue().entrySet()) {

                                        DRConsumerDrIdTracker.DRSiteDrIdTracker mergedPartitionData = mergedClusterData.get(srcPartitionData.getKey());
                                        if (mergedPartitionData == null) {
                                            mergedPartitionData = new DRConsumerDrIdTracker.DRSiteDrIdTracker(srcPartitionData.getValue());
                                            mergedClusterData.put(srcPartitionData.getKey(), mergedPartitionData);
                                        } else {
                                            mergedPartitionData.mergeTracker(srcPartitionData.getValue());
                                        }
                                    }
                                }
                            }

                            ImmutableMap.Builder<Integer, DRLogSegmentId> builder = ImmutableMap.builder();
                            Iterator<String> iter = tupleStreamStateObj.keys();
                            while (iter.hasNext()) {
                                String pid = iter.next();
                                JSONObject partitionStateInfo = tupleStreamStateObj.getJSONObject(pid);
                                long sequenceNumber = partitionStateInfo.getLong("sequenceNumber");
                                long spUniqueId = partitionStateInfo.getLong("spUniqueId");
                                long mpUniqueId = partitionStateInfo.getLong("mpUniqueId");
                                log.trace("Digest reports seqNum " + sequenceNumber +
                                        ", sp " + UniqueIdGenerator.toShortString(spUniqueId) +
                                        ", mp " + UniqueIdGenerator.toShortString(mpUniqueId));
                                long drId;
                                // A negative sequence number marks a partition with no DR data
                                // yet: it gets the empty DR id and zeroed unique ids.
                                if (sequenceNumber >= 0) {
                                    drId = DRLogSegmentId.makeDRIdFromComponents(m_producerClusterId, sequenceNumber);
                                } else {
                                    drId = DRLogSegmentId.makeEmptyDRId(m_producerClusterId);
                                    spUniqueId = mpUniqueId = 0;
                                }
                                // Digest keys are partition ids written as strings.
                                builder.put(Integer.valueOf(pid), new DRLogSegmentId(drId, spUniqueId, mpUniqueId));
                            }
                            partitionSnapshotIdsMap = builder.build();
                        }

                        // The .jar and .digest files are deleted once read; only .vpt files
                        // survive to be streamed.
                        if (f.getName().endsWith(".jar") || f.getName().endsWith(".digest")) {
                            f.delete();
                        } else if (f.getName().endsWith(".vpt")) {
                            log.info("Sync snapshot generated file " + f.getAbsolutePath());
                            snapshotFiles.add(f);
                        }
                    }
                }
            }

            // partitionSnapshotIdsMap stays null when no digest matched the nonce.
            m_result = new SyncSnapshotResult(
                    snapshotFiles.toArray(new File[0]),
                    partitionSnapshotIdsMap, mergedTracker);
        }
    }

    /**
     * Accepts only non-directories ending in .jar, .digest or .vpt whose parsed nonce equals
     * m_nonce exactly. This check is case-sensitive, unlike the event match.
     */
    private boolean isSnapshotFile(File f) {
        if (f.isDirectory()) {
            return false;
        }

        String name = f.getName();
        if (!name.endsWith(".jar") && !name.endsWith(".digest") && !name.endsWith(".vpt")) {
            return false;
        }

        return m_nonce.equals(SnapshotUtil.parseNonceFromSnapshotFilename(name));
    }
}
