/* Stands in for the server core: the host's messenger over a shared ZooKeeper; what it sends is only recorded. */
package org.voltcore.messaging;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.zookeeper_voltpatches.CreateMode;
import org.apache.zookeeper_voltpatches.KeeperException;
import org.apache.zookeeper_voltpatches.ZooKeeper;
import org.json_voltpatches.JSONException;
import org.json_voltpatches.JSONObject;
import org.voltcore.logging.VoltLogger;
import org.voltcore.utils.Pair;
import org.voltcore.zk.ZKUtil;

public class HostMessenger {
    private static final VoltLogger log = new VoltLogger("HOST");
    /** Each live host has an ephemeral child here, named by its id, holding its HostInfo */
    public static final String HOSTS_PATH = "/core/hosts";

    /** What a host told the cluster about itself when it joined */
    public static class HostInfo {
        public final String m_hostIp;
        public final String m_group;
        public final int m_localSitesCount;

        public HostInfo(String hostIp, String group, int localSitesCount) {
            m_hostIp = hostIp;
            m_group = group;
            m_localSitesCount = localSitesCount;
        }

        JSONObject toJSON() throws JSONException {
            return new JSONObject().put("hostIp", m_hostIp).put("group", m_group)
                    .put("localSitesCount", m_localSitesCount);
        }

        static HostInfo fromJSON(JSONObject json) throws JSONException {
            return new HostInfo(json.getString("hostIp"), json.getString("group"), json.getInt("localSitesCount"));
        }
    }

    private final Set<Integer> m_liveHostIds = new TreeSet<Integer>();
    private final ZooKeeper m_zk;
    private final int m_hostId;
    private final List<Pair<Collection<Integer>, String>> m_poisonPills = new ArrayList<>();
    private final List<Pair<long[], VoltMessage>> m_sent = new ArrayList<>();

    /** A messenger of host hostId on the cluster's ZooKeeper; the host is announced with its HostInfo */
    public HostMessenger(ZooKeeper zk, int hostId, HostInfo info) throws KeeperException, InterruptedException, JSONException {
        m_zk = zk;
        m_hostId = hostId;
        ZKUtil.addIfMissing(zk, "/core", CreateMode.PERSISTENT, null);
        ZKUtil.addIfMissing(zk, HOSTS_PATH, CreateMode.PERSISTENT, null);
        zk.create(ZKUtil.joinZKPath(HOSTS_PATH, Integer.toString(hostId)),
                info.toJSON().toString().getBytes(StandardCharsets.UTF_8),
                org.apache.zookeeper_voltpatches.ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL);
        m_liveHostIds.add(hostId);
    }

    public ZooKeeper getZK() {
        return m_zk;
    }

    public int getHostId() {
        return m_hostId;
    }

    public Set<Integer> getLiveHostIds() {
        return m_liveHostIds;
    }

    /** Host id to HostInfo of every host announced in ZooKeeper */
    public Map<Integer, HostInfo> getHostInfoMapFromZK() throws KeeperException, InterruptedException, JSONException {
        Map<Integer, HostInfo> infos = new TreeMap<>();
        for (String child : m_zk.getChildren(HOSTS_PATH, false)) {
            byte[] data = m_zk.getData(ZKUtil.joinZKPath(HOSTS_PATH, child), false, null);
            infos.put(Integer.valueOf(child), HostInfo.fromJSON(new JSONObject(new String(data, StandardCharsets.UTF_8))));
        }
        return infos;
    }

    public String getHostnameForHostID(int hostId) {
        return "host" + hostId;
    }

    /** Tells the hosts to shut down, with the reason */
    public synchronized void sendPoisonPill(Collection<Integer> hostIds, String err, int cause) {
        log.warn("Poison pill to hosts " + hostIds + ": " + err);
        m_poisonPills.add(Pair.of(new ArrayList<>(hostIds), err));
    }

    public synchronized void send(long[] destinations, VoltMessage message) {
        m_sent.add(Pair.of(destinations.clone(), message));
    }

    public synchronized List<Pair<Collection<Integer>, String>> getPoisonPills() {
        return new ArrayList<>(m_poisonPills);
    }

    public synchronized List<Pair<long[], VoltMessage>> getSentMessages() {
        return new ArrayList<>(m_sent);
    }
}
