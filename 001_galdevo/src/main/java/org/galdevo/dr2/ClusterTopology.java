package org.galdevo.dr2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.voltcore.logging.VoltLogger;

/**
 * ClusterTopology stores the state of the replication mesh, such as which hosts are involved for
 * consuming the stream of DR data from a producer partition. There is one
 * {@link org.galdevo.dr2.ClusterTopology ClusterTopology} instance per producer cluster. It keeps a
 * replica set per producer partition and determines which replica hosts cover the locally-led
 * producer partitions.
 */
public class ClusterTopology {
    private static final VoltLogger log = new VoltLogger("DRAGENT");
    private final byte m_producerClusterId;
    /**
     * Entries are created on the first replica added for a partition. The shown code never removes
     * them, so isEmpty stays false after any add.
     */
    private final Map<Integer, ReplicaSetInfo> m_replicaSets = new HashMap<>(); // Replica sets
                                                                                // indexed by
                                                                                // partition
    private final Set<Integer> m_locallyLedProducerPartitions; // Set of locally-led partitionIds
    private final DRConsumerStats m_stats;

    /**
     * ClusterTopology Constructor
     *
     * @param producerClusterId The unique ID of the producer Cluster
     * @param locallyLedProducerPartitions List of producer partitions that are being processed by
     * this local partition's consumer
     * @param stats stats in which the topology of each partition is registered
     */
    public ClusterTopology(byte producerClusterId,
            Set<Integer> locallyLedProducerPartitions, DRConsumerStats stats) {
        m_producerClusterId = producerClusterId;
        m_locallyLedProducerPartitions = locallyLedProducerPartitions;
        m_stats = stats;
    }

    /**
     * Add a new replica to the replication mesh
     *
     * @param address The host address of the consumer replica in its cluster
     * @param partition The partition that is being replicated in this replica set
     * @param nextDRId The next DR id available from the replica
     * @param expectedNextDRId The next DR id expected for this partition
     */
    public void addNewReplicaToSet(String address, int partition, long nextDRId,
            long expectedNextDRId) {
        ReplicaSetInfo replica_set = m_replicaSets.get(partition);
        // Stats registration happens once per partition, when its replica set is created.
        if (replica_set == null) {
            replica_set = new ReplicaSetInfo(m_producerClusterId, partition);
            m_replicaSets.put(partition, replica_set);
            m_stats.registerTopologyStatsSourceForPartition(partition, replica_set);
        }
        // The replica is added before being marked up with its next DR id, and the expected id is
        // recorded before the recompute flag.
        replica_set.addReplica(address);
        replica_set.setReplicaUp(address, true, nextDRId);
        replica_set.expectNextDRId(expectedNextDRId);
        replica_set.needsRecompute();
    }

    /**
     * Mark a host in the replication mesh as potentially gone in every replica set.
     *
     * @param host The host to mark.
     * @param potentiallyGone When true, the host is flagged as potentially gone
     */
    public void setHostPotentiallyGone(String host, boolean potentiallyGone) {
        for (ReplicaSetInfo replica_set : m_replicaSets.values()) {
            replica_set.setHostPotentiallyGone(host, potentiallyGone);
        }
    }

    public boolean isHostPotentiallyGone(String host) {
        // The state is taken from the first replica set containing the host. HashMap order is
        // unspecified, so this relies on setHostPotentiallyGone setting every set alike. An
        // unknown host gives false.
        for (ReplicaSetInfo replica_set : m_replicaSets.values()) {
            if (replica_set.hasHost(host)) {
                return replica_set.isHostPotentiallyGone(host);
            }
        }
        return false;
    }

    /**
     * Remove the host from the system
     *
     * @param address The host address of the consumer replica in its cluster
     */
    public void removeHost(String address) {
        for (ReplicaSetInfo replica_set : m_replicaSets.values()) {
            // A recompute is flagged only in sets that actually held the host.
            if (replica_set.removeReplica(address)) {
                replica_set.needsRecompute();
            }
        }
    }

    /**
     * Mark the host as down
     *
     * @param host The host address of the consumer replica in its cluster
     */
    public void markHostAsDown(String host) {
        for (ReplicaSetInfo replica_set : m_replicaSets.values()) {
            // A down replica has its next DR id recorded as -1. A recompute is flagged only where
            // the state changed.
            if (replica_set.setReplicaUp(host, false, -1L)) {
                replica_set.needsRecompute();
            }
        }
    }

    /**
     * Remove the replica entry from the partition.
     *
     * @param host consumer host to be removed from the partition
     * @param partition The partition that we want to remove
     * @return True when the consumer has been removed, false when it is not removed.
     */
    public boolean removeReplicaFromPartition(String host, int partition) {
        ReplicaSetInfo replica_set = m_replicaSets.get(partition);
        if (replica_set != null && replica_set.removeReplica(host)) {
            replica_set.needsRecompute();
            return true;
        }
        return false;
    }

    /**
     * Returns true when all hosts are in the state where they are down
     *
     * @return True when all hosts are down
     */
    public boolean allHostsDown() {
        // True when there are no replica sets.
        for (ReplicaSetInfo replicaSet : m_replicaSets.values()) {
            if (!replicaSet.allHostsDown()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the hostnames of all replica sets.
     *
     * @return Set of hosts in the topology
     */
    public Set<String> getClusterHosts() {
        HashSet<String> hosts = new HashSet<>();
        for (ReplicaSetInfo replica_set : m_replicaSets.values()) {
            // The result is a union, so a host in several replica sets appears once.
            hosts.addAll(replica_set.getReplicaSetHosts());
        }
        return hosts;
    }

    // return producer partitions specified in Replica Info
    public Set<Integer> getPartitions() {
        // A copy, so callers cannot change the map's key set.
        return new HashSet<Integer>(m_replicaSets.keySet());
    }

    public Set<String> getHostsForPartition(Integer partition) {
        ReplicaSetInfo replicaSet = m_replicaSets.get(partition);
        // An unknown partition trips the assert. With assertions off it fails with
        // NullPointerException.
        assert replicaSet != null;
        return replicaSet.getReplicaSetHosts();
    }

    /**
     * Call to identify if all partitions have covering replicas.
     *
     * @return True if all partitions have a covering replicas
     */
    public boolean allPartitionsCovered() {
        boolean covered = true;
        for (Integer partition : m_locallyLedProducerPartitions) {
            ReplicaSetInfo replicaSet = m_replicaSets.get(partition);
            // A missing replica set ends the check at once. Missing covering replicas keep the
            // loop going, so every uncovered partition is logged.
            if (replicaSet == null) {
                log.warn("Replica information not found for partition"
                        + partition + " : from producer " + m_producerClusterId);
                return false;
            }
            if (replicaSet.getCoveringReplica() == null) {
                log.warn("DR producer cluster " + m_producerClusterId
                        + " does not have the next binary log in the sequence for partition "
                        + partition + ". Partition " + partition
                        + " is no longer covered.");
                covered = false;
            }
        }
        return covered;
    }

    /**
     * Call to find out which partitions have no covering host
     *
     * @return A set of partitions that currently have no covering host
     */
    public Set<Integer> partitionsWithNoCoveringHost() {
        Set<Integer> uncoveredPartitions = new HashSet<>();
        if (m_locallyLedProducerPartitions.isEmpty()) {
            return uncoveredPartitions;
        }
        for (Integer partition : m_locallyLedProducerPartitions) {
            ReplicaSetInfo replicaSet = m_replicaSets.get(partition);
            // A partition with no replica set counts as uncovered here.
            if (replicaSet == null || replicaSet.getCoveringReplica() == null) {
                uncoveredPartitions.add(partition);
            }
        }
        return uncoveredPartitions;
    }

    /**
     * Find out if all locally-led partitions seem possible for a unit test.
     * A partition is not possible if:
     *
     * <ul>
     * <li> There is no replica set for the partition
     * <li> The replica set has no possible replica
     * </ul>
     *
     * @return True if all partitions are possible
     */
    public boolean allPartitionsArePossibleForTest() {
        boolean possible = true;
        for (Integer partition : m_locallyLedProducerPartitions) {
            ReplicaSetInfo replicaSet = m_replicaSets.get(partition);
            if (replicaSet == null) {
                return false;
            }
            if (replicaSet.getPossibleReplica() == null) {
                log.warn("Partition: "
                        + partition
                        + " has no corresponding possible source in the DR producer cluster "
                        + m_producerClusterId);
                possible = false;
            }
        }
        return possible;
    }

    /**
     * Get a map of partitionId to covering hosts Required for unit testing only
     *
     * @return Map of partition ids to covering hosts.
     */
    public Map<Integer, String> getCoveringHostMapForTest() {
        // This call logs a warning for each uncovered partition before null is returned. An empty
        // locally-led set yields an empty map.
        if (!allPartitionsCovered()) {
            return null;
        }
        HashMap<Integer, String> covering_hosts = new HashMap<>();
        for (Integer partition : m_locallyLedProducerPartitions) {
            ReplicaSetInfo replicaSet = m_replicaSets.get(partition);
            if (replicaSet == null) {
                return null;
            }
            ReplicaInfo coveringHost = replicaSet.getCoveringReplica();
            if (coveringHost == null) {
                log.error("No corresponding source in DR producer cluster "
                        + m_producerClusterId + " for partition: " + partition);
                return null;
            }
            covering_hosts.put(partition, coveringHost.getHostname());
        }
        return covering_hosts;
    }

    /**
     * Collect the replica deltas of the replica sets for all locally-led producer partitions.
     *
     * @return List<ReplicaDeltas> for the replica sets.
     */
    public List<ReplicaSetInfo.ReplicaDelta> getReplicaDeltas() {
        List<ReplicaSetInfo.ReplicaDelta> replicaDeltas = new ArrayList<>();
        for (Integer partition : m_locallyLedProducerPartitions) {
            ReplicaSetInfo replicaSet = m_replicaSets.get(partition);
            // Partitions without a replica set contribute no deltas.
            if (replicaSet != null) {
                replicaSet.getReplicaDeltas(replicaDeltas);
            }

        }
        return replicaDeltas;
    }

    /**
     * When hosts report backlog, a dirty flag is set to keep track of which hosts have checked in.
     * When a host reports backlog, the flag is marked as clean so the client polling for topology
     * updates knows which
     * hosts have updated in this cycle.
     */
    public void markReplicaAsClean(String hostname, int partition) {
        // An unknown partition throws NullPointerException; the same holds for the two
        // partition-specific dirty markers below.
        m_replicaSets.get(partition).setReplicaDirty(hostname, false);
    }

    /**
     * When a host disappears its stats can no longer be trusted. When the host returns its stats
     * will be marked accordingly.
     */
    public void markReplicaAsDirty(String hostname, int partition) {
        m_replicaSets.get(partition).setReplicaDirty(hostname, true);
    }

    public void markEverythingDirty() {
        for (ReplicaSetInfo replicaSet : m_replicaSets.values()) {
            replicaSet.markEverythingDirty();
        }
    }

    public void markReplicasForPartitionDirty(int partition) {
        m_replicaSets.get(partition).markEverythingDirty();
    }

    /**
     * Returns true if the topology has no state
     */
    public boolean isEmpty() {
        return m_replicaSets.isEmpty();
    }

    public boolean isCoveringHost(String hostname) {
        for (ReplicaSetInfo replicaSet : m_replicaSets.values()) {
            // null here means replicaSet does not have a coveringHost replica
            ReplicaInfo coveringReplica = replicaSet.getCoveringReplica();
            // Only sets that currently have a covering replica are considered, and hostname must
            // not be null.
            if (coveringReplica != null && hostname.equals(coveringReplica.getHostname())) {
                return true;
            }
        }
        return false;
    }

    public Map<String, Boolean> getHostStates() {
        Map<String, Boolean> hostStates = new HashMap<>();
        for (ReplicaSetInfo replica_set : m_replicaSets.values()) {
            // If a host appears in several sets, the later set in unspecified HashMap order wins.
            hostStates.putAll(replica_set.getHostStates());
        }
        return hostStates;
    }
}
