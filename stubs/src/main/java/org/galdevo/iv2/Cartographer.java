/* Stands in for the server core: where the partitions' replicas are and which one leads. The
 * hosts of this process register their partitions; every host of a partition holds a replica. */
package org.galdevo.iv2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import org.apache.zookeeper_voltpatches.ZooKeeper;
import org.voltcore.utils.CoreUtils;

public class Cartographer {

    /** partition id to the host ids holding it */
    private static final Map<Integer, Set<Integer>> s_replicas = new ConcurrentHashMap<>();
    /** partition id to the HSId of its leader */
    private static final Map<Integer, Long> s_leaders = new ConcurrentHashMap<>();

    private final int m_hostId;
    private final Set<Integer> m_localPartitions;

    public Cartographer(int hostId, Set<Integer> localPartitions) {
        m_hostId = hostId;
        m_localPartitions = new TreeSet<>(localPartitions);
        for (int p : m_localPartitions) {
            s_replicas.computeIfAbsent(p, k -> ConcurrentHashMap.newKeySet()).add(hostId);
        }
    }

    /** A partition and the ZooKeeper children ("hostId_partition") of its replicas. */
    public static class AsyncPartition {
        private final int m_pid;
        private final List<String> m_replicas;

        AsyncPartition(int pid, List<String> replicas) {
            m_pid = pid;
            m_replicas = replicas;
        }

        public int getPid() {
            return m_pid;
        }

        public List<String> getReplicas() {
            return m_replicas;
        }
    }

    public static List<AsyncPartition> getPartitionsAsync(ZooKeeper zk, boolean includeMp,
            BiConsumer<Integer, Exception> errorHandler) {
        List<AsyncPartition> result = new ArrayList<>();
        for (Map.Entry<Integer, Set<Integer>> e : new TreeMap<>(s_replicas).entrySet()) {
            List<String> children = new ArrayList<>();
            for (int hostId : new TreeSet<>(e.getValue())) {
                children.add(hostId + "_" + e.getKey());
            }
            result.add(new AsyncPartition(e.getKey(), children));
        }
        return result;
    }

    public static int getHostIdFromPartitionChild(String child) {
        return Integer.parseInt(child.substring(0, child.indexOf('_')));
    }

    public Set<Integer> getPartitionIdsForLocalhost() {
        return new TreeSet<>(m_localPartitions);
    }

    public List<Long> getReplicasForPartition(int partitionId) {
        List<Long> hsIds = new ArrayList<>();
        for (int hostId : new TreeSet<>(s_replicas.getOrDefault(partitionId, Set.of()))) {
            hsIds.add(CoreUtils.getHSIdFromHostAndSite(hostId, partitionId));
        }
        return hsIds;
    }

    /** Records the host leading the partition, as the leader repair does. */
    public void setLeader(int partitionId, int hostId) {
        s_leaders.put(partitionId, CoreUtils.getHSIdFromHostAndSite(hostId, partitionId));
    }

    public Long getHSIdForSinglePartitionMaster(int partitionId) {
        return s_leaders.get(partitionId);
    }

    /** Forgets this host's replicas. */
    public void shutdown() {
        for (int p : m_localPartitions) {
            Set<Integer> hosts = s_replicas.get(p);
            if (hosts != null) {
                hosts.remove(m_hostId);
                if (hosts.isEmpty()) {
                    s_replicas.remove(p);
                }
            }
            s_leaders.remove(p, CoreUtils.getHSIdFromHostAndSite(m_hostId, p));
        }
    }

    /** The partitions of the cluster (with the multi-partition initiator's, 16383). */
    public List<Integer> getPartitions() {
        List<Integer> partitions = new ArrayList<>(new TreeSet<>(s_replicas.keySet()));
        if (!partitions.contains(MpInitiator.MP_INIT_PID)) {
            partitions.add(MpInitiator.MP_INIT_PID);
        }
        return partitions;
    }

    /** The count of single partitions. */
    public int getPartitionCount() {
        int count = 0;
        for (int p : s_replicas.keySet()) {
            if (p != MpInitiator.MP_INIT_PID) {
                count++;
            }
        }
        return count;
    }

    public Long getHSIdForMaster(int partitionId) {
        return s_leaders.get(partitionId);
    }

    public long getHSIdForMultiPartitionInitiator() {
        Long hsId = s_leaders.get(MpInitiator.MP_INIT_PID);
        return hsId == null ? CoreUtils.getHSIdFromHostAndSite(m_hostId, MpInitiator.MP_INIT_PID) : hsId;
    }
}
