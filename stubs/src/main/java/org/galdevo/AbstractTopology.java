/* Stands in for the server core: the cluster topology (hosts, the partitions each holds, k-safety) and its JSON form. */
package org.galdevo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import com.google_voltpatches.common.collect.ImmutableList;
import com.google_voltpatches.common.collect.ImmutableMap;
import com.google_voltpatches.common.collect.ImmutableSortedSet;

import org.json_voltpatches.JSONArray;
import org.json_voltpatches.JSONException;
import org.json_voltpatches.JSONObject;
import org.voltcore.messaging.HostMessenger;
import org.voltcore.utils.Pair;

public class AbstractTopology {
    public final int kfactor;
    public final ImmutableMap<Integer, Host> hostsById;
    public final ImmutableMap<Integer, Partition> partitionsById;

    public static class Partition {
        public final int id;
        private final ImmutableSortedSet<Integer> m_hostIds;

        Partition(int id, Collection<Integer> hostIds) {
            this.id = id;
            m_hostIds = ImmutableSortedSet.copyOf(hostIds);
        }

        public ImmutableSortedSet<Integer> getHostIds() {
            return m_hostIds;
        }
    }

    public static class Host {
        public final int id;
        public final String group;
        public final int targetSiteCount;
        private final ImmutableList<Partition> m_partitions;

        Host(int id, String group, int targetSiteCount, List<Partition> partitions) {
            this.id = id;
            this.group = group;
            this.targetSiteCount = targetSiteCount;
            m_partitions = ImmutableList.copyOf(partitions);
        }

        public ImmutableList<Partition> getPartitions() {
            return m_partitions;
        }
    }

    private AbstractTopology(int kfactor, Map<Integer, String> groups, Map<Integer, Integer> siteCounts,
            Map<Integer, Set<Integer>> partitionHosts) {
        this.kfactor = kfactor;
        ImmutableMap.Builder<Integer, Partition> partitions = ImmutableMap.builder();
        Map<Integer, List<Partition>> byHost = new TreeMap<>();
        for (Integer hostId : siteCounts.keySet()) {
            byHost.put(hostId, new ArrayList<>());
        }
        for (Map.Entry<Integer, Set<Integer>> e : new TreeMap<>(partitionHosts).entrySet()) {
            Partition p = new Partition(e.getKey(), e.getValue());
            partitions.put(p.id, p);
            for (int hostId : e.getValue()) {
                byHost.get(hostId).add(p);
            }
        }
        partitionsById = partitions.build();
        ImmutableMap.Builder<Integer, Host> hosts = ImmutableMap.builder();
        for (Map.Entry<Integer, List<Partition>> e : byHost.entrySet()) {
            hosts.put(e.getKey(), new Host(e.getKey(), groups.get(e.getKey()), siteCounts.get(e.getKey()), e.getValue()));
        }
        hostsById = hosts.build();
    }

    /** A new cluster: each host's sites filled with partitions of kfactor + 1 copies on distinct hosts */
    public static AbstractTopology getTopology(Map<Integer, HostMessenger.HostInfo> hostInfos, int kfactor) {
        Map<Integer, Set<Integer>> partitionHosts = new TreeMap<>();
        Map<Integer, String> groups = new TreeMap<>();
        Map<Integer, Integer> siteCounts = new TreeMap<>();
        placePartitions(hostInfos, kfactor, 0, groups, siteCounts, partitionHosts);
        return new AbstractTopology(kfactor, groups, siteCounts, partitionHosts);
    }

    private static List<Integer> placePartitions(Map<Integer, HostMessenger.HostInfo> hostInfos, int kfactor,
            int firstPartitionId, Map<Integer, String> groups, Map<Integer, Integer> siteCounts,
            Map<Integer, Set<Integer>> partitionHosts) {
        Map<Integer, Integer> free = new TreeMap<>();
        int totalSites = 0;
        for (Map.Entry<Integer, HostMessenger.HostInfo> e : hostInfos.entrySet()) {
            groups.put(e.getKey(), e.getValue().m_group);
            siteCounts.put(e.getKey(), e.getValue().m_localSitesCount);
            free.put(e.getKey(), e.getValue().m_localSitesCount);
            totalSites += e.getValue().m_localSitesCount;
        }
        List<Integer> added = new ArrayList<>();
        int partitionCount = totalSites / (kfactor + 1);
        for (int p = firstPartitionId; p < firstPartitionId + partitionCount; p++) {
            Set<Integer> hosts = new TreeSet<>();
            for (int copy = 0; copy <= kfactor; copy++) {
                Integer best = null;
                // This stub picks each copy's host only by free sites, never looking at the host's
                // group, while the server's own topology spreads a partition's copies across
                // placement groups.
                for (Map.Entry<Integer, Integer> e : free.entrySet()) {
                    if (!hosts.contains(e.getKey()) && e.getValue() > 0
                            && (best == null || e.getValue() > free.get(best))) {
                        best = e.getKey();
                    }
                }
                if (best == null) {
                    throw new IllegalArgumentException("Not enough hosts for k-factor " + kfactor);
                }
                hosts.add(best);
                free.put(best, free.get(best) - 1);
            }
            partitionHosts.put(p, hosts);
            added.add(p);
        }
        return added;
    }

    public int getHostCount() {
        return hostsById.size();
    }

    public int getPartitionCount() {
        return partitionsById.size();
    }

    public List<Integer> getPartitionIdList() {
        return new ArrayList<>(new TreeSet<>(partitionsById.keySet()));
    }

    /**
     * The topology with the new hosts, their sites filled with new partitions numbered after the
     * highest existing one.
     * @return the new topology and the new partition ids, ascending
     */
    public static Pair<AbstractTopology, ImmutableList<Integer>> mutateAddNewHosts(AbstractTopology topo,
            Map<Integer, HostMessenger.HostInfo> newHosts) {
        Map<Integer, String> groups = new TreeMap<>();
        Map<Integer, Integer> siteCounts = new TreeMap<>();
        Map<Integer, Set<Integer>> partitionHosts = topo.partitionHostsCopy();
        for (Host host : topo.hostsById.values()) {
            if (newHosts.containsKey(host.id)) {
                throw new IllegalArgumentException("Host " + host.id + " is already in the topology");
            }
            groups.put(host.id, host.group);
            siteCounts.put(host.id, host.targetSiteCount);
        }
        int first = partitionHosts.isEmpty() ? 0 : ((TreeMap<Integer, Set<Integer>>) partitionHosts).lastKey() + 1;
        List<Integer> added = placePartitions(newHosts, topo.kfactor, first, groups, siteCounts, partitionHosts);
        return Pair.of(new AbstractTopology(topo.kfactor, groups, siteCounts, partitionHosts), ImmutableList.copyOf(added));
    }

    /**
     * The topology without the partitions, and without the hosts left holding none.
     * @return the new topology and the ids of the hosts removed
     */
    public static Pair<AbstractTopology, Set<Integer>> mutateRemovePartitions(AbstractTopology topo,
            Set<Integer> partitionIds) {
        Map<Integer, Set<Integer>> partitionHosts = topo.partitionHostsCopy();
        partitionHosts.keySet().removeAll(partitionIds);
        Set<Integer> remaining = new TreeSet<>();
        partitionHosts.values().forEach(remaining::addAll);
        Map<Integer, String> groups = new TreeMap<>();
        Map<Integer, Integer> siteCounts = new TreeMap<>();
        Set<Integer> removedHosts = new TreeSet<>();
        for (Host host : topo.hostsById.values()) {
            if (remaining.contains(host.id)) {
                groups.put(host.id, host.group);
                siteCounts.put(host.id, host.targetSiteCount);
            } else {
                removedHosts.add(host.id);
            }
        }
        return Pair.of(new AbstractTopology(topo.kfactor, groups, siteCounts, partitionHosts), removedHosts);
    }

    private Map<Integer, Set<Integer>> partitionHostsCopy() {
        TreeMap<Integer, Set<Integer>> copy = new TreeMap<>();
        for (Partition p : partitionsById.values()) {
            copy.put(p.id, new TreeSet<>(p.getHostIds()));
        }
        return copy;
    }

    public JSONObject topologyToJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("kfactor", kfactor);
        JSONArray hosts = new JSONArray();
        for (Host host : hostsById.values()) {
            hosts.put(new JSONObject().put("id", host.id).put("group", host.group).put("sites", host.targetSiteCount));
        }
        json.put("hosts", hosts);
        JSONArray partitions = new JSONArray();
        for (Partition p : partitionsById.values()) {
            partitions.put(new JSONObject().put("id", p.id).put("hosts", new JSONArray(p.getHostIds())));
        }
        json.put("partitions", partitions);
        return json;
    }

    public static AbstractTopology topologyFromJSON(JSONObject json) throws JSONException {
        Map<Integer, String> groups = new TreeMap<>();
        Map<Integer, Integer> siteCounts = new TreeMap<>();
        JSONArray hosts = json.getJSONArray("hosts");
        for (int i = 0; i < hosts.length(); i++) {
            JSONObject host = hosts.getJSONObject(i);
            groups.put(host.getInt("id"), host.getString("group"));
            siteCounts.put(host.getInt("id"), host.getInt("sites"));
        }
        Map<Integer, Set<Integer>> partitionHosts = new TreeMap<>();
        JSONArray partitions = json.getJSONArray("partitions");
        for (int i = 0; i < partitions.length(); i++) {
            JSONObject p = partitions.getJSONObject(i);
            Set<Integer> ids = new TreeSet<>();
            JSONArray hostIds = p.getJSONArray("hosts");
            for (int j = 0; j < hostIds.length(); j++) {
                ids.add(hostIds.getInt(j));
            }
            partitionHosts.put(p.getInt("id"), ids);
        }
        return new AbstractTopology(json.getInt("kfactor"), groups, siteCounts, partitionHosts);
    }
}
