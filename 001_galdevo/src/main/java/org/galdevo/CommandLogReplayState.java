package org.galdevo;

import com.google_voltpatches.common.collect.ImmutableSet;
import com.google_voltpatches.common.collect.Sets;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.zookeeper_voltpatches.CreateMode;
import org.apache.zookeeper_voltpatches.KeeperException;
import org.apache.zookeeper_voltpatches.ZooDefs;
import org.apache.zookeeper_voltpatches.ZooKeeper;
import org.voltcore.logging.VoltLogger;
import org.voltcore.utils.CoreUtils;
import org.voltcore.utils.Pair;
import org.voltcore.zk.ZKUtil;
import org.galdevo.iv2.MpInitiator;
import org.galdevo.utils.LogReader;

public class CommandLogReplayState {
    private static final VoltLogger LOG = new VoltLogger("RECOVERY");

    // Disables the scan of the logs for the last durable txns.
    private static final boolean disableScan = Boolean.getBoolean("DISABLE_COMMAND_LOG_SCAN");

    // sure hope no one ever sends this spHandle for real.
    private static final long FAKE_SP_HANDLE = -1;

    // Disables the check that the survivor sets in the fault logs of all hosts match.
    private static final boolean disableSurvivorMatch = Boolean.getBoolean("DISABLE_COMMAND_LOG_MATCH");

    private final ZooKeeper m_zk;
    private final LogReader m_reader;
    private final int m_hostId;
    private boolean m_haveSegmentsToReplay = false;
    private boolean m_completed = false;
    // Nodes that participate replaying command logs
    private final Set<Integer> m_liveHosts = new HashSet<Integer>();
    private final String zkTopologyNode;
    private final String zkFaultsNode;
    private final String zkCompleteNode;
    private final String zkBarrierNode;
    // Stores topologies from all nodes
    private final HashMap<Integer, TopologyLogEntry> m_topologies = new HashMap<Integer, TopologyLogEntry>();
    // Stores faults from all nodes grouped by partition
    private final HashMap<Integer, TreeMap<Integer, Iv2FaultLogEntry>> m_iv2AllReportedFaultLogs = new HashMap<Integer, TreeMap<Integer, Iv2FaultLogEntry>>();
    // Stores most recent faults from all nodes grouped by partition
    private final HashMap<Integer, Iv2FaultLogEntry> m_iv2BestFaultLogBySpHandle = new HashMap<Integer, Iv2FaultLogEntry>();
    private final HashMap<Integer, Pair<Integer, Iv2FaultLogEntry>> m_iv2Faults = new HashMap<Integer, Pair<Integer, Iv2FaultLogEntry>>();
    private final Set<Long> m_iv2FaultedMPTxnIds = new TreeSet<Long>();
    private long m_txnsReplayed = 0;
    private long m_mpReplayMbHSId;

    public CommandLogReplayState(ZooKeeper zk, LogReader reader, int host, Set<Integer> liveHosts){
        m_zk = zk;
        m_reader = reader;
        m_hostId = host;
        m_liveHosts.addAll(liveHosts);
        zkTopologyNode = "/db/cl_replay/" + m_hostId + "-topology";
        zkFaultsNode = "/db/cl_replay/" + m_hostId + "-faults";
        zkCompleteNode = "/db/cl_replay_complete/" + m_hostId;
        zkBarrierNode = "/db/cl_replay_barrier/" + m_hostId;
        // With a null ZooKeeper no parent nodes are created, and the later coordination calls
        // would have no client to use.
        if (m_zk != null) {
            try {
                // The parents are persistent and shared by all hosts; each host's own children
                // below them are ephemeral.
                ZKUtil.addIfMissing(m_zk, "/db/cl_replay", CreateMode.PERSISTENT, new byte[0]);
                ZKUtil.addIfMissing(m_zk, "/db/cl_replay_complete", CreateMode.PERSISTENT, new byte[0]);
                ZKUtil.addIfMissing(m_zk, "/db/cl_replay_barrier", CreateMode.PERSISTENT, new byte[0]);
            } catch (Exception e) {
                GaldeVo.crashGlobalGaldeVo("Failed to create Zookeeper node: " + e.getMessage(), false, e);
            }
        }
    }

    /*
     * True if this partition should be skipped because it isn't one we are replaying
     */
    public boolean shouldSkip(int partitionId) {
        // Skipped when no host holds the partition or another host was chosen for it.
        Pair<Integer, Iv2FaultLogEntry> log = m_iv2Faults.get(partitionId);
        if (log == null) {
            return true;
        }
        if (log.getFirst() != m_hostId)
        {
            return true;
        }
        return false;
    }

    /*
     * If I'm assigned the partition, then I need to replay it.
     */
    public Set<Integer> partitionsToReplay() {
        HashSet<Integer> partitions = new HashSet<Integer>();
        for (Map.Entry<Integer, Pair<Integer, Iv2FaultLogEntry>> e : m_iv2Faults.entrySet()) {
            int partitionId = e.getKey().intValue();
            int hostId = e.getValue().getFirst().intValue();
            if (hostId == m_hostId) {
                partitions.add(partitionId);
            }
        }
        return partitions;
    }

    public Set<Long> getFaultedMPTxnIds() {
        return m_iv2FaultedMPTxnIds;
    }

    public boolean haveSegmentsToReplay() {
        return m_haveSegmentsToReplay;
    }

    // true if replay can proceed.  False if things went horribly wrong.
    public boolean getReplayPlan(long snapshotTimeStamp, long snapshotTxnId, int newPartitionCount, boolean isMPINode, long mpReplayMbHSId) {
        LOG.info("Gather commandlog replay information");
        TopologyLogEntry topology = m_reader.getTopology();
        ByteBuffer topologyBuf;
        if (topology != null && !disableScan) {
            // Scan the logs for the last durable txns of the local partitions; the scan may
            // also return a more recent topology to use instead.
            Pair<TopologyLogEntry, HashMap<Integer, Long>> scanResult =
                    m_reader.findLastDurableTxns(snapshotTimeStamp, snapshotTxnId, topology.localPartitions);
            if (scanResult.getFirst() != null) {
                topology = scanResult.getFirst();
            }
            if (LOG.isDebugEnabled()) {
                LOG.debug("Last best txns by partition: " + Collections.singletonList(scanResult.getSecond()));
            }
            // Must run before getAsBuffer so the last durable txns from the scan are part of what
            // other hosts receive.
            topology.updateLastSeenTxnByPartition(scanResult.getSecond());
            try {
                topologyBuf = topology.getAsBuffer();
            } catch (IOException e) {
                // If serialization fails, only the 9-byte header is sent for this host.
                topologyBuf = null;
            }
        } else {
            // use the latest topology from the file
            topologyBuf = m_reader.getSerializedTopologyBytes();
            if (LOG.isDebugEnabled()) {
                LOG.debug("No viable txns found in log; using last topology record");
            }
        }

        Map<Integer, Iv2FaultLogEntry> viableSetPerPartition = m_reader.getViableSetPerPartition();
        // Pads only when some fault entries exist and one or more local partitions lack one. For
        // example, 8 local partitions and 7 entries gives 7 < 8, so padding happens; 8 entries
        // gives 8 < 8, so it does not.
        if (topologyBuf != null && viableSetPerPartition.size() > 0 &&
            viableSetPerPartition.size() < topology.localPartitions.size())
        {
            // Some local partitions have no fault log entry; add fake entries for them
            // into viableSetPerPartition so that every local partition is covered.
            Iv2FaultLogEntry firstFaultLogEntry = viableSetPerPartition.values().iterator().next();
            // Every fake entry takes its host from the first viable entry and uses the partition
            // id as the site id.
            int formerHostId = CoreUtils.getHostIdFromHSId(firstFaultLogEntry.m_writerHSId);

            Map<Integer, Iv2FaultLogEntry> newViableSetPerPartition = new HashMap<Integer, Iv2FaultLogEntry>();
            for (Integer pid : topology.localPartitions) {
                Iv2FaultLogEntry faultLog = viableSetPerPartition.get(pid);
                if (faultLog == null) {
                    // Skip partition id 16383
                    if (pid == MpInitiator.MP_INIT_PID) {
                        continue;
                    }
                    long fakeHSId = CoreUtils.getHSIdFromHostAndSite(formerHostId, pid);
                    HashSet<Long> fakeSurvivors = new HashSet<Long>();
                    fakeSurvivors.add(fakeHSId);
                    // FAKE_SP_HANDLE marks the entry as made up here: doFaultSurvivorMatch skips
                    // it, and the spHandle fallback in collapseIV2FaultData prefers any entry with
                    // a larger spHandle.
                    faultLog = new Iv2FaultLogEntry(Long.MIN_VALUE, fakeHSId, fakeSurvivors, pid, FAKE_SP_HANDLE);
                } else if (faultLog.type == LogEntryType.MASTERMODE && !GaldeVo.instance().isClusterComplete()) {
                    // If faultlog type is master mode, crash the cluster unless it is complete.
                    GaldeVo.crashGlobalGaldeVo("The cluster could not be recovered from Reduced Safety Mode with " +
                                             "missing nodes", false, null);
                }
                // The new map holds only the local partitions, so viable entries for other
                // partitions are dropped.
                newViableSetPerPartition.put(pid, faultLog);
            }
            viableSetPerPartition = newViableSetPerPartition;
        }

        ByteBuffer faultsBuf = null;
        try {
            faultsBuf = Iv2FaultLog.getAsBuffer(viableSetPerPartition);
        } catch (IOException e1) {
            // Couldn't serialize faults; not sure what to do.  Return false?
            LOG.fatal("Failed to serialize command log faults: " + e1.getMessage(), e1);
        }

        // Add mp replay mb to topoBuf, so that the mb will be consistent across nodes.
        // topoContentBuf layout: byte of isMpiNode + mp replay mb + topoBuf
        ByteBuffer topoContentBuf;
        if (topologyBuf != null) {
            // 9 bytes of header come first: 1 byte for the MPI flag, then the 8-byte mailbox HSId.
            // A 100-byte topology gives a 109-byte node.
            topoContentBuf = ByteBuffer.allocate(9 + topologyBuf.capacity());
            topoContentBuf.put((isMPINode ? (byte)1 : (byte)0));
            topoContentBuf.putLong(mpReplayMbHSId);
            topoContentBuf.put(topologyBuf.array());
        } else {
            topoContentBuf = ByteBuffer.allocate(9);
            topoContentBuf.put((isMPINode ? (byte)1 : (byte)0));
            topoContentBuf.putLong(mpReplayMbHSId);
        }

        byte[] faultsBytes = new byte[0];
        if (faultsBuf != null) {
            faultsBytes = faultsBuf.array();
        }
        // The local nodes have to exist before waiting, since every host, this one included, waits
        // until all hosts have written both nodes.
        sendLocalReplayInformation(topoContentBuf.array(), faultsBytes);
        List<String> children = waitForOthers();
        if (children == null) {
            LOG.fatal("Unable to read agreement messages from other hosts for replay plan");
            return false;
        }
        // Also sets m_mpReplayMbHSId from whichever host sent the MPI flag, so all hosts use the
        // same mailbox.
        deserializeReplayInformation(children);

        LOG.info("All commandlog replay information gathered");
        return generateLocalPlan(newPartitionCount);
    }

    private boolean generateLocalPlan(int newPartitionCount) {
        return validateIv2LocalPlan(newPartitionCount);
    }

    public Map<Integer, Integer> getPartitionToChosenHost() {
        Map<Integer, Integer> partitionToChosenHost = new HashMap<Integer, Integer>();
        for (Map.Entry<Integer, Pair<Integer, Iv2FaultLogEntry>> e : m_iv2Faults.entrySet()) {
            partitionToChosenHost.put(e.getKey(), e.getValue().getFirst());
        }
        return partitionToChosenHost;
    }

    /*
     * Collect the partitions of every host that was chosen to replay
     * some partition and validate the resulting plan.
     */
    boolean validateIv2LocalPlan(int expectedPartitionCount) {
        Map<Integer, Integer> partitionToChosenHost = getPartitionToChosenHost();
        HashSet<Integer> replayHosts = new HashSet<Integer>(partitionToChosenHost.values());
        TreeMap<Integer, Set<Integer>> hostToPartitions = new TreeMap<Integer, Set<Integer>>();

        for (Map.Entry<Integer, TopologyLogEntry> e : m_topologies.entrySet()) {
            Integer host = e.getKey();
            if (replayHosts.contains(host)) {
                hostToPartitions.put(host, e.getValue().localPartitions);
            }
        }

        return validatePlan(expectedPartitionCount, hostToPartitions, partitionToChosenHost);
    }

    // Given a host-to-partition mapping and a partition-to-host mapping, determine if the command logs are valid
    boolean validatePlan(int expectedPartitionCount, Map<Integer, Set<Integer>> hostToPartitions, Map<Integer, Integer> partitionToChosenHost) {
        // early out if we have nothing to replay
        if (hostToPartitions.isEmpty()) {
            return true;
        }

        m_haveSegmentsToReplay = true;
        boolean isValidatePlan = false;

        // compute all the partitions in the cluster
        TreeSet<Integer> globalPartitions = new TreeSet<Integer>();
        for (Set<Integer> partitions : hostToPartitions.values()) {
            globalPartitions.addAll(partitions);
        }

        // Partition 16383 is left out of the count and range check.
        globalPartitions.remove(MpInitiator.MP_INIT_PID);

        // Have complete data for valid resolution
        if (globalPartitions.size() != expectedPartitionCount) {
            LOG.fatal("Command logs are incomplete, expecting " + expectedPartitionCount +
                      "partitions, but only have " + globalPartitions.size());
        }
        else if ((globalPartitions.first().intValue() != 0) ||
                 (globalPartitions.last().intValue() != expectedPartitionCount - 1)) {
            LOG.fatal("Command logs are not the expected partitions. Expected a contiguous range of 0-" +
                      ((expectedPartitionCount - 1)) + " found " + globalPartitions);
        }
        else if (partitionToChosenHost.size() != expectedPartitionCount) {
            LOG.fatal("Unable to cover all " + expectedPartitionCount + " partitions from the command log. The following are the covered partitions: " +
                      partitionToChosenHost.toString());
        }
        else {
            isValidatePlan = true;
        }

        // The mapping is always logged on failure, and logged on success only with debug enabled.
        if (!isValidatePlan || LOG.isDebugEnabled()) {
            StringBuilder s = new StringBuilder("Global host to partitions: ");
            for (Map.Entry<Integer, Set<Integer>> e : hostToPartitions.entrySet()) {
                s.append(e.getKey()).append("->").append(e.getValue()).append(' ');
            }
            LOG.info(s);
            LOG.info("Partition to chosen hosts: " + partitionToChosenHost);
        }

        return isValidatePlan;
    }

    public long getTxnsReplayed() {
        return m_txnsReplayed;
    }

    public long getMpReplayMbHSId() {
        return m_mpReplayMbHSId;
    }

    public Set<Integer> getAllPartitions() {
        Set<Integer> allPartitions = Sets.newHashSet();

        for (TopologyLogEntry topo : m_topologies.values()) {
            allPartitions.addAll(topo.localPartitions);
        }
        return allPartitions;
    }

    // after replay, wait for everyone else
    private boolean waitForCompletion() {
        // Cached, so the completion data is read and summed only once even though hasExited is
        // polled.
        if (m_completed) {
            return true;
        }

        LOG.debug("Checking if all participating hosts has completed replaying");
        List<String> children = null;
        try {
            children = m_zk.getChildren("/db/cl_replay_complete", false);
        } catch (KeeperException e) {
            GaldeVo.crashGlobalGaldeVo(e.getMessage(), false, e);
        } catch (InterruptedException e) {
            return false;
        }

        // Fewer hosts have completed than participate in the replay;
        // crash if any of the participating hosts has failed.
        if (children.size() < m_liveHosts.size()) {
            if (   GaldeVo.instance() == null
                || GaldeVo.instance().getHostMessenger() == null) {
                // Without a host messenger, failed hosts cannot be detected, so this just reports
                // not done.
                return false;
            }
            Set<Integer> allLiveHosts = ImmutableSet.copyOf(GaldeVo.instance().getHostMessenger().getLiveHostIds());
            if (allLiveHosts.size() < m_liveHosts.size()) {
                // doh!  see if we lost a live host
                String failedHosts = "";
                for (int host : m_liveHosts) {
                    if (!allLiveHosts.contains(host)) {
                        failedHosts += host + " ";
                    }
                }
                GaldeVo.crashGlobalGaldeVo("The following hosts responsible for command log replay has failed: " + failedHosts, false, null);
            }

            return false;
        }

        // all done
        getCompletionInformation(children);
        m_completed = true;
        return true;
    }

    private void getCompletionInformation(List<String> children) {
        // Reset because the total is rebuilt from every completion node.
        m_txnsReplayed = 0;

        long lastTxnId = -1;
        long lastTxnTs = -1;

        for (String name : children) {
            String path = "/db/cl_replay_complete/" + name;
            byte[] data = null;
            try {
                data = m_zk.getData(path, false, null);
            }
            catch (Exception e) {
                GaldeVo.crashGlobalGaldeVo(e.getMessage(), false, e);
            }

            ByteBuffer buf = ByteBuffer.wrap(data);
            // Layout matches exitReplay: txnId, then its unique id, then the count replayed. The
            // log line uses the unique id from the node with the highest txnId.
            long txnId = buf.getLong();
            long ts = buf.getLong();
            if (txnId > lastTxnId) {
                lastTxnId = txnId;
                lastTxnTs = ts;
            }

            // Example: hosts reporting 10 and 32 replayed give a total of 42.
            m_txnsReplayed += buf.getLong();
        }

        if (lastTxnId != -1 && lastTxnTs != -1) {
            LOG.info("Last transaction replayed: " + lastTxnId + " unique id " + lastTxnTs);
        }
    }

    private List<String> waitForOthers() {
        LOG.debug("Waiting for all hosts to send their replay information");
        List<String> children = null;
        while (true) {
            try {
                children = m_zk.getChildren("/db/cl_replay", false);
            } catch (KeeperException e) {
                GaldeVo.crashGlobalGaldeVo(e.getMessage(), false, e);
            } catch (InterruptedException e) {
                // An interrupt during getChildren just retries at once, and an interrupted sleep
                // is ignored, so this loop ends only when enough nodes exist.
                continue;
            }

            // each host writes a topology node and a faults node
            if (children.size() >= m_liveHosts.size() * 2) {
                break;
            }

            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
            }
        }

        return children;
    }

    public void enterReplay() {
        try {
            // Ephemeral, so a host whose session ends also drops its barrier and cannot hold the
            // others in replay.
            m_zk.create(zkBarrierNode, new byte[]{}, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL);
        }
        catch (Exception e) {
            GaldeVo.crashGlobalGaldeVo("Failed to create Zookeeper node: " + e.getMessage(), false, e);
        }
    }

    public void exitReplay(long txnId, long uniqueId, long replayed) {
        // 24 bytes: three longs of 8 bytes each, read back in the same order by
        // getCompletionInformation.
        ByteBuffer buf = ByteBuffer.allocate(24);
        buf.putLong(txnId);
        buf.putLong(uniqueId);
        buf.putLong(replayed);

        try {
            // first create a complete node
            m_zk.create(zkCompleteNode, buf.array(), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL);
        }
        catch (Exception e) {
            GaldeVo.crashGlobalGaldeVo("Failed to create Zookeeper node: " + e.getMessage(), false, e);
        }
    }

    // once done, also make sure all others have so we can actually exit
    public boolean hasExited() {
        // bail early if we're notr done
        if (!waitForCompletion()) {
            return false;
        }

        // The local barrier must go before the check below, or this host's own node would keep the
        // count above zero forever.
        removeLocalReplayBarrier();

        LOG.debug("Check if all hosts has exited replay");
        List<String> children = null;
        try {
            children = m_zk.getChildren("/db/cl_replay_barrier", false);
        } catch (KeeperException e) {
            GaldeVo.crashGlobalGaldeVo(e.getMessage(), false, e);
        } catch (InterruptedException e) {
            return false;
        }

        // Any barrier left means some host has not passed its completion check yet.
        if (children.size() > 0) {
            return false;
        }

        return true;
    }

    /*
     * Send out information about valid replay boundaries to other nodes
     * */
    private void sendLocalReplayInformation(byte[] topology, byte[] faults) {
        try {
            m_zk.create(zkTopologyNode, topology, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL);
            m_zk.create(zkFaultsNode, faults, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL);
        }
        catch (Exception e) {
            GaldeVo.crashGlobalGaldeVo("Failed to create Zookeeper node: " + e.getMessage(), false, e);
        }
    }

    private void removeLocalReplayBarrier() {
        try {
            // Version -1 deletes whatever version exists. Errors are ignored, so calling this
            // again after the node is gone is harmless.
            m_zk.delete(zkBarrierNode, -1);
        } catch (Exception e) {
        }
    }

   /**
     * Deserialize replay information created by nodes.
     */
    private void deserializeReplayInformation(List<String> children) {
        for (String node : children) {
            byte[] data = null;
            try {
                data = m_zk.getData("/db/cl_replay/" + node, false, null);
            }
            catch (Exception e) {
                GaldeVo.crashGlobalGaldeVo(e.getMessage(), false, e);
            }

            // Faults nodes are written as zero bytes when serialization failed; such hosts add no
            // fault data.
            if (data.length == 0) {
                continue;
            }

            try {
                // Node names are "<hostId>-topology" or "<hostId>-faults", so the host id is the
                // text before the first '-'.
                int host = Integer.parseInt(node.substring(0, node.indexOf("-")));

                ByteBuffer buf = ByteBuffer.wrap(data);
                if (node.endsWith("-topology")) {
                    boolean isMpNode = (buf.get() == (byte)1);
                    long hsId = buf.getLong();
                    if (isMpNode) {
                        m_mpReplayMbHSId = hsId;
                    }
                }

                // A topology node holding only the 9-byte header has no topology behind it, so
                // this host adds nothing to m_topologies.
                if (buf.remaining() == 0) {
                    continue;
                }

                // skip the entry header, then read past the long in front of the payload
                int offset = buf.position() + 18 - 8;
                buf.position(offset);
                buf.getLong();
                offset += 8;
                int len = data.length - offset;
                if (node.endsWith("-topology")) {
                    LogEntry topology = LogEntryImpl.readTopologyFromJSON(data, offset, len);
                    populateTopologyData(host, (TopologyLogEntry)topology);
                } else {
                    List<LogEntry> faultEntries = new ArrayList<LogEntry>();
                    // Fault entries are read again from byte 0 of the node data, not from the
                    // offset computed above.
                    ByteBuffer wrap = ByteBuffer.wrap(data);
                    while (wrap.hasRemaining()) {
                        faultEntries.add(LogEntryImpl.readExternal(wrap, -1L));
                    }
                    populateIv2FaultData(host, faultEntries);
                }
            }
            catch (Exception e) {
                GaldeVo.crashGlobalGaldeVo(e.getMessage() + ": " + node + " " + data.length, false, e);
            }
        }

        // Runs after every host's faults are loaded, because the survivor sets of all hosts are
        // compared per partition.
        if (!disableSurvivorMatch && GaldeVo.instance().doRecoverCheck() && !doFaultSurvivorMatch()) {
            String msg = "Cluster cannot be recovered with missing nodes when DR is enabled.";
            GaldeVo.crashGlobalGaldeVo(msg, false, null);
        }

        // Must come last: collapsing needs every host's topology and the final best entry by
        // spHandle.
        collapseIV2FaultData();
    }

    void populateTopologyData(int hostId, TopologyLogEntry topology) {
        m_topologies.put(hostId, topology);
    }

    public void populateIv2FaultData(int hostId, List<LogEntry> baseEntries) {
        for (LogEntry baseEntry : baseEntries) {
            if (baseEntry instanceof Iv2FaultLogEntry) {
                Iv2FaultLogEntry fe = (Iv2FaultLogEntry) baseEntry;
                // The first entry seen for a partition seeds the best entry. Later entries replace
                // it only with a strictly larger spHandle, so on a tie the first one read stays.
                TreeMap<Integer, Iv2FaultLogEntry> logsByHost = m_iv2AllReportedFaultLogs.get(fe.m_pid);
                if (logsByHost == null) {
                    logsByHost = new TreeMap<Integer, Iv2FaultLogEntry>();
                    m_iv2BestFaultLogBySpHandle.put(fe.m_pid, fe);
                    m_iv2AllReportedFaultLogs.put(fe.m_pid, logsByHost);
                } else if (m_iv2BestFaultLogBySpHandle.get(fe.m_pid).m_spHandle < fe.m_spHandle) {
                    m_iv2BestFaultLogBySpHandle.put(fe.m_pid, fe);
                }
                // Keyed by host, so a second entry for the same partition from the same host
                // overwrites the first.
                logsByHost.put(hostId, fe);
            } else {
                throw new RuntimeException("Unexpected entry type found in IV2 fault log");
            }
        }
    }

    /**
     * Check whether the survivors set in fault logs from each partition match or not.
     * If there's mismatch, it indicates there's a node at fault to be re-joined.
     * @return true if all survivors match; otherwise, false.
     */
    private boolean doFaultSurvivorMatch() {
        for (TreeMap<Integer, Iv2FaultLogEntry> logsByHost : m_iv2AllReportedFaultLogs.values()) {
            Set<Long> survivors = Sets.newHashSet();
            for (Iv2FaultLogEntry log : logsByHost.values()) {
                if (log.m_spHandle == FAKE_SP_HANDLE) {
                    continue;
                }
                // The first real entry's survivors become the reference. The check fails only when
                // the reference holds an HSId that a later entry lacks.
                if (survivors.isEmpty()) {
                    survivors.addAll(log.m_survivorHSIds);
                } else {
                    Set<Long> diff = Sets.difference(survivors, log.m_survivorHSIds);
                    if (!diff.isEmpty()) {
                        LOG.warn("IV2 fault logs from 2 hosts have different survivors. A node at fault may be used for recover.");
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /*
     * Collapse the IV2 fault data into a map of partition id to node id and fault record pairs.
     * Prefer the host that has seen the highest txn id for the partition and is a survivor in the
     * latest reported fault. Otherwise pick the fault with the highest spHandle.
     */
    public void collapseIV2FaultData() {

        //Iterate through the logs
        for (Map.Entry<Integer, TreeMap<Integer, Iv2FaultLogEntry>> logsByHost : m_iv2AllReportedFaultLogs.entrySet()) {

            //Find the host with the best full or partial knowledge of the partition
            long bestTxnId = Long.MIN_VALUE;
            int bestHostId = -1;
            Iv2FaultLogEntry bestLogEntry = null;
            int currentPartition = logsByHost.getKey().intValue();
            // Taken from the entry with the highest spHandle across all hosts. A host is preferred
            // only if its writer HSId is in this set.
            ImmutableSet<Long> latestPartitionSurvivors = m_iv2BestFaultLogBySpHandle.get(currentPartition).m_survivorHSIds;

            //For the specific partition iterate through the hosts
            for (Map.Entry<Integer, Iv2FaultLogEntry> logEntry : logsByHost.getValue().entrySet()) {
                int currentHostId = logEntry.getKey();
                //Get the valid set of transactions for the failed node
                TopologyLogEntry topologyLog = m_topologies.get(currentHostId);
                if (topologyLog == null)
                {
                    // host did not replay command logs
                    continue;
                }
                Long txnId= topologyLog.maxLastSeenTxnByPartition.get(currentPartition);
                if (txnId != null) {
                    //If this host has seen more recent truth for the partition don't pay attention
                    //to what the other hosts think.
                    if (bestTxnId < txnId) {
                        //Verify that the selected node is a survivor if information for the node is available.
                        if (latestPartitionSurvivors.contains(logEntry.getValue().m_writerHSId)) {
                            bestTxnId = txnId;
                            bestHostId = currentHostId;
                            bestLogEntry = logEntry.getValue();
                        }
                    }
                }
            }

            // Long.MIN_VALUE here means no host had both a last-seen txn and survivor status, so
            // the choice falls back to the spHandle.
            if (bestTxnId != Long.MIN_VALUE) {
                m_iv2Faults.put(currentPartition, Pair.of(bestHostId, bestLogEntry));
            } else {
                //There aren't multiple hosts that are truth for the same partition
                for (Map.Entry<Integer, Iv2FaultLogEntry> logEntry : logsByHost.getValue().entrySet()) {
                    Pair<Integer, Iv2FaultLogEntry> fePair = Pair.of(logEntry.getKey(), logEntry.getValue());
                    Pair<Integer, Iv2FaultLogEntry> old = m_iv2Faults.get(currentPartition);
                    if (old == null) {
                        m_iv2Faults.put(currentPartition, fePair);
                    }
                    // can be multiple faults for the same partition we actually just want to pick the most recent
                    // (or the lowest writer HSId in the case of a tie)
                    // one
                    else if (old.getSecond().m_spHandle < logEntry.getValue().m_spHandle) {
                        // this entry is newer
                        m_iv2Faults.put(currentPartition, fePair);
                    } else if (   old.getSecond().m_spHandle == logEntry.getValue().m_spHandle
                               && old.getSecond().m_writerHSId > logEntry.getValue().m_writerHSId) {
                        // this is a tie; prefer the lower writer HSId.
                        m_iv2Faults.put(currentPartition, fePair);
                    }
                }
            }
        }
    }

}
