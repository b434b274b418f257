/*
 * Coordinates a DR consumer's shared state with the other hosts through ZooKeeper nodes under /db:
 * a startup status node, a snapshot barrier where each host publishes its per-partition log
 * segment ids, and one JSON array of unrecoverable replication failures. configure must run once
 * before the rest; it creates the failure node, makes the first failure check and creates the
 * TerminationWatcher. When any host appends a failure, the watcher on the other hosts queues a
 * task on the gateway, and that task reads failures reported by other hosts and passes each to the
 * gateway's unrecoverable. resetPersistentState cancels the watcher, deletes the nodes and clears
 * the gateway so configure can run again.
 */
package org.galdevo.dr2;

import com.google_voltpatches.common.base.Preconditions;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper_voltpatches.CreateMode;
import org.apache.zookeeper_voltpatches.KeeperException;
import org.apache.zookeeper_voltpatches.WatchedEvent;
import org.apache.zookeeper_voltpatches.Watcher;
import org.apache.zookeeper_voltpatches.ZooDefs;
import org.apache.zookeeper_voltpatches.ZooKeeper;
import org.apache.zookeeper_voltpatches.data.Stat;
import org.json_voltpatches.JSONArray;
import org.json_voltpatches.JSONObject;
import org.voltcore.logging.VoltLogger;
import org.voltcore.zk.ZKCountdownLatch;
import org.voltcore.zk.ZKUtil;
import org.galdevo.DRLogSegmentId;
import org.galdevo.GaldeVo;
import org.galdevo.VoltProZK;

public class DRConsumerCoordinator {
    private static final VoltLogger LOG = new VoltLogger("DRAGENT");

    private ConsumerDRGatewayImpl m_consumerGateway = null;
    private final DRConsumerClusterAdapter m_consumerAdapter;

    /**
     * One watcher instance is shared by every getData on the failure node; ZooKeeper watches fire
     * once, so each read in getRemoteFailures or reportUnrecoverable arms it again. The check runs
     * as a gateway task rather than on the ZooKeeper event thread.
     */
    private class TerminationWatcher implements Watcher {
        /**
         * Set by resetPersistentState; tasks already queued see it and do nothing.
         */
        boolean cancelled = false;

        void cancel() {
            cancelled = true;
        }

        @Override
        public void process(WatchedEvent event) {
            try {
                // Read once into a local so a reset to null between the check and submitTask
                // cannot cause a NullPointerException.
                ConsumerDRGatewayImpl tempGW = m_consumerGateway;
                if (tempGW == null) {
                    return;
                }

                tempGW.submitTask(new AbstractDRClient.DRClientResponseTask() {
                    @Override
                    public void run() {
                        if (cancelled) {
                            return;
                        }

                        checkForRemoteFailure();
                    }

                    @Override
                    public String getTaskName() {
                        return "Check remote failure";
                    }
                });
            } catch (RejectedExecutionException ignore) {}
        }
    }

    private TerminationWatcher m_terminationWatcher = null;

    DRConsumerCoordinator(DRConsumerClusterAdapter consumerAdapter) {
        m_consumerAdapter = consumerAdapter;
    }

    void configure(ConsumerDRGatewayImpl consumerGateway) {
        // A second configure without resetPersistentState in between throws IllegalStateException.
        Preconditions.checkState(m_consumerGateway == null);

        m_consumerGateway = consumerGateway;
        m_terminationWatcher = new TerminationWatcher();

        try {
            // Created with no data, so readers get null and treat it as an empty failure list;
            // NodeExists only means another host created it first.
            m_consumerAdapter.getZK().create("/db/dr_replica_coordinated_failure", null,
                    ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
        } catch (KeeperException.NodeExistsException ignore) {
        } catch (Exception e) {
            LOG.warn("Failed to create path for reporting replication failures", e);
        }
        // Picks up failures reported before this host configured, and arms the watcher through
        // getData.
        checkForRemoteFailure();
    }

    public void resetPersistentState() throws KeeperException, InterruptedException {
        ZooKeeper zk = m_consumerAdapter.getZK();
        if (m_terminationWatcher != null) {
            m_terminationWatcher.cancel();
        }
        ZKUtil.asyncDeleteRecursively(zk, "/db/dr_replica_coordinated_failure");
        ZKUtil.asyncDeleteRecursively(zk, VoltProZK.dr_replica_snapshot_ids);
        ZKUtil.asyncDeleteRecursively(zk, "/db/dr_replica_snapshot_barrier");
        ZKUtil.asyncDeleteRecursively(zk, "/db/dr_replica_startup");
        ZKUtil.asyncDeleteRecursively(zk, "/db/dr_replica_site_trackers_barrier");
        ZKUtil.asyncDeleteRecursively(zk, "/db/dr_replica_drop_barrier");
        // With the gateway cleared, configure may run again and any late watcher event returns
        // early.
        m_consumerGateway = null;
    }

    /**
     * Await DR initial connection status (success or failure)
     * @throws DRConsumerException
     */
    void awaitStartup() throws DRConsumerException {
        awaitRemoteStatus(zkStartupPath());
    }

    void notifyStartup(boolean success, String error) {
        notifyRemoteStatus(zkStartupPath(), success, error);
    }

    /**
     * True only when the barrier node exists and the count in its first four bytes has reached
     * zero; a missing node or null data means no completed barrier.
     */
    boolean checkSnapshotCompletion() throws DRConsumerException {
        ZooKeeper zk = m_consumerAdapter.getZK();
        try {
            Stat stat = new Stat();
            byte[] data = zk.getData("/db/dr_replica_snapshot_barrier", false, stat);
            if (data == null) {
                return false;
            }
            ByteBuffer b = ByteBuffer.wrap(data);
            int count = b.getInt();
            return count == 0;
        } catch (KeeperException.NoNodeException e) {
            return false;
        } catch (Exception e) {
            throw new DRConsumerException("Unexpected error checking for prior sync snapshot completion", e);
        }
    }

    void awaitSnapshotTermination(Map<Integer, DRLogSegmentId> snapshotIds) throws DRConsumerException {
        ZooKeeper zk = m_consumerAdapter.getZK();
        try {
            // The latch needs one countDown per live host. The child loop below expects the
            // sequential node created next to land under the barrier path, because myPath is
            // compared with its children.
            ZKCountdownLatch latch = new ZKCountdownLatch(zk, "/db/dr_replica_snapshot_barrier", m_consumerAdapter.getLiveHostCount());
            // Four bytes for the entry count, then 28 per partition: a 4-byte id and three 8-byte
            // ids. For 3 partitions that is 4 + 84 = 88 bytes.
            ByteBuffer buf = ByteBuffer.allocate(4 + (28 * snapshotIds.size()));
            buf.putInt(snapshotIds.size());
            for (Map.Entry<Integer, DRLogSegmentId> e : snapshotIds.entrySet()) {
                buf.putInt(e.getKey());
                buf.putLong(e.getValue().drId);
                buf.putLong(e.getValue().spUniqueId);
                buf.putLong(e.getValue().mpUniqueId);
            }
            String myPath = zk.create(VoltProZK.dr_replica_snapshot_ids, buf.array(),
                    ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT_SEQUENTIAL);
            // Blocks in await until every live host has counted down, so all hosts' nodes exist
            // before the children are read.
            latch.countDown(true);
            latch.await();

            // The caller's map is filled in place with every other host's entries; the assertion
            // expects partitions owned by different hosts never to overlap.
            List<String> dataNodes = zk.getChildren("/db/dr_replica_snapshot_barrier", false);
            assert (dataNodes.size() == m_consumerAdapter.getLiveHostCount());
            for (String node : dataNodes) {
                String path = ZKUtil.joinZKPath("/db/dr_replica_snapshot_barrier", node);
                if (path.equals(myPath)) {
                    continue;
                }
                ByteBuffer nodeSnapshotIds = ByteBuffer.wrap(zk.getData(path, false, new Stat()));
                int partitionCount = nodeSnapshotIds.getInt();
                for (int ii = 0; ii < partitionCount; ii++) {
                    Integer partitionId = nodeSnapshotIds.getInt();
                    assert(!snapshotIds.containsKey(partitionId));
                    long drId = nodeSnapshotIds.getLong();
                    long spUniqueId = nodeSnapshotIds.getLong();
                    long mpUniqueId = nodeSnapshotIds.getLong();
                    snapshotIds.put(partitionId, new DRLogSegmentId(drId, spUniqueId, mpUniqueId));
                }
            }
        } catch (Exception e) {
            throw new DRConsumerException("Error awaiting snapshot finishes at other nodes", e);
        }
    }

    private String zkStartupPath() {
        // Keyed by the instance id timestamp, so a status written for a different instance sits
        // under a different path.
        return ZKUtil.joinZKPath("/db/dr_replica_startup", Long.toString(m_consumerAdapter.getInstanceId().getTimestamp()));
    }

    private void checkForRemoteFailure() {
        // Only failures from other hosts come back, plus key -1 when the read itself failed.
        Map<Byte, Throwable> remoteFailures = getRemoteFailures();
        for (Map.Entry<Byte, Throwable> entry: remoteFailures.entrySet()) {
            m_consumerGateway.unrecoverable(entry.getValue(), entry.getKey());
        }
    }

    /**
     * Optimistic update: read the array with its version, append an entry and setData with that
     * version. A BadVersionException means another host wrote in between, so the loop reads again.
     * If this cluster id is already listed, nothing is appended.
     */
    void reportUnrecoverable(Throwable t, byte clusterId) {
        ZooKeeper zk = m_consumerAdapter.getZK();
        try {
            while (true) {
                Stat stat = new Stat();
                // Passing the watcher arms it again for the next change.
                byte[] data = m_consumerAdapter.getZK().getData("/db/dr_replica_coordinated_failure", m_terminationWatcher, stat);
                JSONArray arr = new JSONArray();
                if (data != null) {
                    arr = new JSONArray(new String(data, StandardCharsets.UTF_8));
                }

                boolean alreadyLogged = false;
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject obj = arr.getJSONObject(i);
                    if (obj.getInt("producerClusterId") == clusterId) {
                        alreadyLogged = true;
                    }
                }

                if (alreadyLogged) {
                    Map<Byte, Throwable> failures = getRemoteFailures();
                    Throwable previousFailure = failures.get(clusterId);
                    // getRemoteFailures leaves out this host's entries, so the warning appears
                    // only when another host logged this cluster first.
                    if (previousFailure != null) {
                        LOG.warn("A replication failure was reported : " + previousFailure.getMessage());
                    }
                    break;
                }

                // log it
                JSONObject failure = new JSONObject();
                failure.put("hostId", m_consumerAdapter.getHostId());
                failure.put("producerClusterId", clusterId);
                // A null message is stored as an empty string so the entry always has an error
                // field.
                failure.put("error", (t.getMessage() != null) ? t.getMessage() : "");
                arr.put(failure);

                try {
                    zk.setData("/db/dr_replica_coordinated_failure", arr.toString().getBytes(StandardCharsets.UTF_8), stat.getVersion());
                    break;
                } catch (KeeperException.BadVersionException e) {
                    // loop and try again
                }
            }
        } catch (Exception e) {
            // Any other failure ends the loop; the other hosts are then never told.
            LOG.warn("Failed to report replication failure to the rest of the cluster. " +
                    "Replication may incorrectly proceed elsewhere.", e);
        }
    }

    /**
     * Entries from this host are skipped, and a later entry for the same cluster id overwrites an
     * earlier one in the map. A missing node yields an empty map. Any other error yields one entry
     * under key (byte)-1.
     */
    Map<Byte, Throwable> getRemoteFailures() {
        Map<Byte, Throwable> failures = new HashMap<>();
        Stat stat = new Stat();
        try {
            byte[] data = m_consumerAdapter.getZK().getData("/db/dr_replica_coordinated_failure", m_terminationWatcher, stat);
            if (data != null) {
                JSONArray arr = new JSONArray(new String(data, StandardCharsets.UTF_8));
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject obj = arr.getJSONObject(i);
                    long reportingHostId = obj.getLong("hostId");
                    if (reportingHostId != m_consumerAdapter.getHostId()) {
                        byte producerClusterId = (byte)obj.getInt("producerClusterId");
                        String error = obj.getString("error");
                        StringBuilder msg = new StringBuilder();
                        msg.append("Host ").append(reportingHostId).append(" for producer cluster: ")
                                .append(producerClusterId).append(" reported unrecoverable replication error:")
                                .append(error);

                        failures.put(producerClusterId, new DRConsumerException(msg.toString()));
                    }
                }
            }
        } catch (KeeperException.NoNodeException e) {
        } catch (Exception e) {
            failures.put((byte)-1, new DRConsumerException(
                    "Unexpected error while checking for existence of a remote replication failure", e));
        }

        return failures;
    }

    private void awaitRemoteStatus(String zkPath) throws DRConsumerException {
        ZooKeeper zk = m_consumerAdapter.getZK();
        ZKUtil.FutureWatcher fw = new ZKUtil.FutureWatcher();
        String error = null;
        try {
            // exists both tests the node and sets the watch, so a creation after this call still
            // wakes the loop.
            boolean exists = zk.exists(zkPath, fw) != null;
            while (!exists) {
                WatchedEvent event = fw.get(5, TimeUnit.MINUTES);
                // A null result after the five-minute wait only logs, and waiting goes on with no
                // overall limit.
                if (event == null) {
                    LOG.info("5 minutes have elapsed, still awaiting status of the following: CONNECT to DR producer cluster");
                    continue;
                }
                assert(event.getType() == Watcher.Event.EventType.NodeCreated);
                exists = true;
            }
            Stat stat = new Stat();
            byte[] data = zk.getData(zkPath, false, stat);
            assert(data != null);
            JSONObject obj = new JSONObject(new String(data, StandardCharsets.UTF_8));
            boolean status = obj.getBoolean("status");
            if (!status) {
                // A false status with no error field falls back to a generic message.
                error = obj.has("error") ? obj.getString("error") : "Failed to CONNECT to DR producer cluster";
            }
        } catch (Exception e) {
            throw new DRConsumerException("Unexpected error attempting to CONNECT to DR producer cluster", e);
        }
        // Thrown outside the try so this message is not wrapped by the generic catch.
        if (error != null) {
            throw new DRConsumerException(error);
        }
    }

    private void notifyRemoteStatus(String zkPath, boolean success, String error) {
        ZooKeeper zk = m_consumerAdapter.getZK();
        try {
            ZKUtil.StringCallback cb = new ZKUtil.StringCallback();
            // The parent is created asynchronously and awaited; NodeExists from another host is
            // ignored.
            zk.create("/db/dr_replica_startup", null, ZooDefs.Ids.OPEN_ACL_UNSAFE,
                    CreateMode.PERSISTENT, cb, null);
            try {
                cb.get();
            } catch (KeeperException.NodeExistsException ignore) {
            } catch (Exception e) {
                throw new DRConsumerException("Failed creating ZK notification paths for the following: CONNECT to DR producer cluster", e);
            }

            JSONObject status = new JSONObject();
            status.put("status", success);
            if (error != null) {
                status.put("error", error);
            }
            // A plain create, so a status already present at this path fails and takes the crash
            // path below.
            zk.create(zkPath, status.toString().getBytes(StandardCharsets.UTF_8),
                    ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
        } catch (Exception e) {
            // Any failure to write the status calls GaldeVo.crashGlobalGaldeVo instead of
            // returning an error to the caller.
            GaldeVo.crashGlobalGaldeVo("Unable to write status of the following: CONNECT to DR producer cluster",
                    true, e);
        }
    }
}
