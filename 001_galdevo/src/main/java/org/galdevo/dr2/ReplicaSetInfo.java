package org.galdevo.dr2;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.galdevo.DRLogSegmentId;

/**
 * The producer hosts that hold one producer partition (its replicas), and which of them the
 * consumer takes the partition's binary logs from. A replica covers the partition when it is up
 * and still holds the next binary log the consumer needs: the next DR id it can send is not after
 * the one expected (Long.MAX_VALUE means a producer that has no stream for this consumer yet and
 * starts it wherever the consumer asks).
 */
public class ReplicaSetInfo {

    /** Decides whether a replica can serve the partition's next binary log. */
    interface CanCoverFunction {
        boolean canCover(ReplicaInfo replica);
    }

    /** A change of the covering host of a partition since it was last reported. */
    public static class ReplicaDelta {
        public final int m_partition;
        /** null when the partition had no covering host. */
        public final String m_oldHost;
        /** null when the partition has lost its covering host. */
        public final String m_newHost;

        ReplicaDelta(int partition, String oldHost, String newHost) {
            m_partition = partition;
            m_oldHost = oldHost;
            m_newHost = newHost;
        }

        @Override
        public String toString() {
            return "P" + m_partition + ": " + m_oldHost + " -> " + m_newHost;
        }
    }

    private final byte m_producerClusterId;
    private final int m_partition;
    private final Map<String, ReplicaInfo> m_replicas = new LinkedHashMap<>();
    private long m_expectedNextDRId = Long.MIN_VALUE;
    private ReplicaInfo m_coveringReplica = null;
    private boolean m_needsRecompute = true;
    private String m_lastReportedCoveringHost = null;

    public ReplicaSetInfo(byte producerClusterId, int partition) {
        m_producerClusterId = producerClusterId;
        m_partition = partition;
    }

    private boolean canCover(ReplicaInfo replica) {
        long next = replica.getNextDRId();
        return next == Long.MAX_VALUE || (next != Long.MIN_VALUE && next <= m_expectedNextDRId);
    }

    /** @return false if the host was already a replica */
    public synchronized boolean addReplica(String host) {
        if (m_replicas.containsKey(host)) {
            return false;
        }
        m_replicas.put(host, new ReplicaInfo(host, this::canCover));
        return true;
    }

    /** @return false if the host was not a replica */
    public synchronized boolean removeReplica(String host) {
        ReplicaInfo removed = m_replicas.remove(host);
        if (removed != null && removed == m_coveringReplica) {
            m_coveringReplica = null;
        }
        return removed != null;
    }

    /** @return true if the host's state changed */
    public synchronized boolean setReplicaUp(String host, boolean up, long nextDRId) {
        ReplicaInfo replica = m_replicas.get(host);
        if (replica == null) {
            return false;
        }
        boolean changed = replica.isUp() != up || replica.getNextDRId() != nextDRId;
        replica.setUp(up);
        replica.setNextDRId(nextDRId);
        return changed;
    }

    public synchronized void expectNextDRId(long expectedNextDRId) {
        m_expectedNextDRId = expectedNextDRId;
    }

    public synchronized long getExpectedNextDRId() {
        return m_expectedNextDRId;
    }

    public synchronized void needsRecompute() {
        m_needsRecompute = true;
    }

    public synchronized boolean allHostsDown() {
        for (ReplicaInfo replica : m_replicas.values()) {
            if (replica.isUp()) {
                return false;
            }
        }
        return true;
    }

    public synchronized boolean hasHost(String host) {
        return m_replicas.containsKey(host);
    }

    public synchronized Set<String> getReplicaSetHosts() {
        return new LinkedHashSet<>(m_replicas.keySet());
    }

    /** The host to take the partition from: the current one while it still covers, else the first that does. */
    public synchronized ReplicaInfo getCoveringReplica() {
        if (m_needsRecompute || (m_coveringReplica != null && !m_coveringReplica.canCover())) {
            if (m_coveringReplica == null || !m_coveringReplica.canCover()
                    || !m_replicas.containsKey(m_coveringReplica.getHostname())) {
                m_coveringReplica = null;
                for (ReplicaInfo replica : m_replicas.values()) {
                    if (replica.canCover()) {
                        m_coveringReplica = replica;
                        break;
                    }
                }
            }
            m_needsRecompute = false;
        }
        return m_coveringReplica;
    }

    /** A host that might serve the partition: the covering one, else any host that is up. */
    public synchronized ReplicaInfo getPossibleReplica() {
        ReplicaInfo covering = getCoveringReplica();
        if (covering != null) {
            return covering;
        }
        for (ReplicaInfo replica : m_replicas.values()) {
            if (replica.isUp()) {
                return replica;
            }
        }
        return null;
    }

    /** Adds the change of covering host since the last call, if there is one. */
    public synchronized void getReplicaDeltas(List<ReplicaDelta> deltas) {
        ReplicaInfo covering = getCoveringReplica();
        String coveringHost = covering == null ? null : covering.getHostname();
        if (coveringHost == null ? m_lastReportedCoveringHost != null : !coveringHost.equals(m_lastReportedCoveringHost)) {
            deltas.add(new ReplicaDelta(m_partition, m_lastReportedCoveringHost, coveringHost));
            m_lastReportedCoveringHost = coveringHost;
        }
    }

    public synchronized void setReplicaDirty(String host, boolean dirty) {
        ReplicaInfo replica = m_replicas.get(host);
        if (replica != null) {
            replica.setDirty(dirty);
        }
    }

    public synchronized void markEverythingDirty() {
        for (ReplicaInfo replica : m_replicas.values()) {
            replica.setDirty(true);
        }
    }

    public synchronized void setHostPotentiallyGone(String host, boolean potentiallyGone) {
        ReplicaInfo replica = m_replicas.get(host);
        if (replica != null) {
            replica.setPotentiallyGone(potentiallyGone);
        }
    }

    public synchronized boolean isHostPotentiallyGone(String host) {
        ReplicaInfo replica = m_replicas.get(host);
        return replica != null && replica.isPotentiallyGone();
    }

    /** Host to whether it is up. */
    public synchronized Map<String, Boolean> getHostStates() {
        Map<String, Boolean> states = new HashMap<>();
        for (ReplicaInfo replica : m_replicas.values()) {
            states.put(replica.getHostname(), replica.isUp());
        }
        return states;
    }

    public int getPartition() {
        return m_partition;
    }

    @Override
    public synchronized String toString() {
        return "ReplicaSet[C" + m_producerClusterId + " P" + m_partition + " expecting "
                + DRLogSegmentId.getDebugStringFromDRId(m_expectedNextDRId) + " " + m_replicas.keySet() + "]";
    }
}
