/* Stands in for the server core: where the partitions' sites are, read from the topology in ZooKeeper. */
package org.galdevo.iv2;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.zookeeper_voltpatches.data.Stat;
import org.voltcore.messaging.HostMessenger;
import org.voltcore.utils.CoreUtils;
import org.galdevo.AbstractTopology;
import org.galdevo.utils.TopologyZKUtils;

/**
 * A host's sites hold its partitions in ascending order: site i of a host holds its i-th lowest
 * partition.
 */
public class Cartographer {
    private final HostMessenger m_messenger;

    public Cartographer(HostMessenger messenger) {
        m_messenger = messenger;
    }

    private AbstractTopology topology() {
        try {
            return TopologyZKUtils.readTopologyFromZK(m_messenger.getZK(), new Stat());
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the topology", e);
        }
    }

    public Set<Integer> getPartitions() {
        return new TreeSet<>(topology().partitionsById.keySet());
    }

    public int getPartitionCount() {
        return topology().getPartitionCount();
    }

    /** HSIds of the sites holding the partition */
    public List<Long> getReplicasForPartition(int partitionId) {
        AbstractTopology topo = topology();
        List<Long> hsIds = new ArrayList<>();
        AbstractTopology.Partition partition = topo.partitionsById.get(partitionId);
        if (partition == null) {
            return hsIds;
        }
        for (int hostId : partition.getHostIds()) {
            List<Integer> held = new ArrayList<>();
            for (AbstractTopology.Partition p : topo.hostsById.get(hostId).getPartitions()) {
                held.add(p.id);
            }
            held.sort(null);
            hsIds.add(CoreUtils.getHSIdFromHostAndSite(hostId, held.indexOf(partitionId)));
        }
        return hsIds;
    }
}
