/*
 * Stands in for the server core: the host's messenger. Its ZooKeeper is a real one: an in-process
 * ZooKeeper server on 127.0.0.1 (a free port) with /db created, and a client connected to it.
 */
package org.voltcore.messaging;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper_voltpatches.CreateMode;
import org.apache.zookeeper_voltpatches.KeeperException;
import org.apache.zookeeper_voltpatches.Watcher;
import org.apache.zookeeper_voltpatches.ZooDefs.Ids;
import org.apache.zookeeper_voltpatches.ZooKeeper;
import org.apache.zookeeper_voltpatches.server.ServerCnxnFactory;
import org.apache.zookeeper_voltpatches.server.ZooKeeperServer;
import org.json_voltpatches.JSONException;
import org.json_voltpatches.JSONObject;
import org.voltcore.logging.VoltLogger;
import org.voltcore.utils.Pair;
import org.voltcore.zk.CoreZK;
import org.voltcore.zk.ZKUtil;
import java.util.HashMap;
import org.json_voltpatches.JSONStringer;
import org.voltcore.utils.InstanceId;

public class HostMessenger {
    private static final VoltLogger log = new VoltLogger("HOST");

    private final int m_hostId;
    private final String m_hostname;
    private final Set<Integer> m_liveHostIds = new TreeSet<>();
    private File m_zkDir;
    private ZooKeeperServer m_zkServer;
    private ServerCnxnFactory m_zkFactory;
    private ZooKeeper m_zk;
    private final List<Pair<Collection<Integer>, String>> m_poisonPills = new ArrayList<>();
    private final List<Pair<long[], VoltMessage>> m_sent = new ArrayList<>();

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


        public byte[] toBytes() throws JSONException {
            JSONStringer js = new JSONStringer();
            js.object().key("hostIp").value(m_hostIp).key("group").value(m_group)
                    .key("localSitesCount").value(m_localSitesCount).endObject();
            return js.toString().getBytes(StandardCharsets.UTF_8);
        }

        public static HostInfo fromBytes(byte[] data) throws JSONException {
            JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
            return new HostInfo(json.getString("hostIp"), json.getString("group"), json.getInt("localSitesCount"));
        }

        @Override
        public String toString() {
            return m_hostIp + " (group " + m_group + ", " + m_localSitesCount + " sites)";
        }

    }

    public HostMessenger(int hostId) {
        m_hostId = hostId;
        m_hostname = "localhost";
        m_liveHostIds.add(hostId);
    }

    private int m_joinPort = -1;

    /** Makes start join the cluster whose ZooKeeper listens on the port instead of starting one. */
    public void joinCluster(int zkPort) {
        m_joinPort = zkPort;
    }

    /** Starts the ZooKeeper server (or joins the cluster's) and connects the client; /db exists afterwards. */
    public void start() throws IOException, InterruptedException, KeeperException {
        int port = m_joinPort;
        if (port < 0) {
            m_zkDir = Files.createTempDirectory("zk-host" + m_hostId).toFile();
            m_zkServer = new ZooKeeperServer(m_zkDir, m_zkDir, 2000);
            m_zkFactory = ServerCnxnFactory.createFactory(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 100);
            m_zkFactory.startup(m_zkServer);
            port = m_zkFactory.getLocalPort();
        }
        CountDownLatch connected = new CountDownLatch(1);
        m_zk = new ZooKeeper("127.0.0.1:" + port, 30000, event -> {
            if (event.getState() == Watcher.Event.KeeperState.SyncConnected) {
                connected.countDown();
            }
        });
        if (!connected.await(30, TimeUnit.SECONDS)) {
            throw new IOException("Could not connect to the in-process ZooKeeper");
        }
        try {
            m_zk.create("/db", new byte[0], Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
        } catch (KeeperException.NodeExistsException e) {
            // already there
        }
        log.info("ZooKeeper connected on 127.0.0.1:" + port);
    }

    /** Connects to the cluster's ZooKeeper at 127.0.0.1:zkPort, as a host joining a running cluster does. */
    public void connect(int zkPort) throws IOException, InterruptedException {
        CountDownLatch connected = new CountDownLatch(1);
        m_zk = new ZooKeeper("127.0.0.1:" + zkPort, 30000, event -> {
            if (event.getState() == Watcher.Event.KeeperState.SyncConnected) {
                connected.countDown();
            }
        });
        if (!connected.await(30, TimeUnit.SECONDS)) {
            throw new IOException("Could not connect to ZooKeeper on port " + zkPort);
        }
    }

    /** Announces this host to the cluster, with its HostInfo, for as long as its session lasts */
    public void registerHost(HostInfo info) throws KeeperException, InterruptedException, JSONException {
        ZKUtil.addIfMissing(m_zk, CoreZK.root, CreateMode.PERSISTENT, null);
        ZKUtil.addIfMissing(m_zk, CoreZK.hosts, CreateMode.PERSISTENT, null);
        m_zk.create(ZKUtil.joinZKPath(CoreZK.hosts, Integer.toString(m_hostId)),
                info.toJSON().toString().getBytes(StandardCharsets.UTF_8), Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL);
    }

    /** Host id to HostInfo of every host announced in ZooKeeper */
    public Map<Integer, HostInfo> getHostInfoMapFromZK() throws KeeperException, InterruptedException, JSONException {
        Map<Integer, HostInfo> infos = new TreeMap<>();
        for (String child : m_zk.getChildren(CoreZK.hosts, false)) {
            byte[] data = m_zk.getData(ZKUtil.joinZKPath(CoreZK.hosts, child), false, null);
            infos.put(Integer.valueOf(child), HostInfo.fromJSON(new JSONObject(new String(data, StandardCharsets.UTF_8))));
        }
        return infos;
    }

    /** Tells the hosts to shut down, with the reason; here it is recorded */
    public synchronized void sendPoisonPill(Collection<Integer> hostIds, String err, int cause) {
        log.warn("Poison pill to hosts " + hostIds + ": " + err);
        m_poisonPills.add(Pair.of(new ArrayList<>(hostIds), err));
    }

    /** Sends the message to the HSIds; here it is recorded */
    public synchronized void send(long[] destinations, VoltMessage message) {
        m_sent.add(Pair.of(destinations.clone(), message));
    }

    public synchronized List<Pair<Collection<Integer>, String>> getPoisonPills() {
        return new ArrayList<>(m_poisonPills);
    }

    public synchronized List<Pair<long[], VoltMessage>> getSentMessages() {
        return new ArrayList<>(m_sent);
    }

    public ZooKeeper getZK() {
        return m_zk;
    }

    public int getZKPort() {
        return m_zkFactory == null ? m_joinPort : m_zkFactory.getLocalPort();
    }

    public int getHostId() {
        return m_hostId;
    }

    public String getHostname() {
        return m_hostname;
    }

    public String getHostnameForHostID(int hostId) {
        return m_liveHostIds.contains(hostId) ? m_hostname : "";
    }

    public synchronized Set<Integer> getLiveHostIds() {
        return Collections.unmodifiableSet(new TreeSet<>(m_liveHostIds));
    }

    public void shutdown() throws InterruptedException {
        if (m_zk != null) {
            m_zk.close();
        }
        if (m_zkFactory != null) {
            m_zkFactory.shutdown();
        }
        if (m_zkServer != null) {
            m_zkServer.shutdown();
        }
        if (m_zkDir != null) {
            deleteDir(m_zkDir);
        }
    }

    private static void deleteDir(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteDir(c);
            }
        }
        f.delete();
    }

    private final java.util.Map<Long, Mailbox> m_mailboxes = new java.util.concurrent.ConcurrentHashMap<>();
    private final InstanceId m_instanceId = new InstanceId(0, System.currentTimeMillis());

    /** This run of the cluster. */
    public InstanceId getInstanceId() {
        return m_instanceId;
    }

    public void createMailbox(Long hsId, Mailbox mailbox) {
        m_mailboxes.put(hsId, mailbox);
    }

    public void removeMailbox(long hsId) {
        m_mailboxes.remove(hsId);
    }

    /** Delivers to a mailbox of this process; a message to an unknown mailbox is dropped. */
    public void send(long hsId, VoltMessage message) {
        // Only mailboxes registered in this object's own map are looked up; unlike the server
        // core, which passes an HSId of another host on to that host's connection, a message to
        // any other HSId is dropped here.
        Mailbox mailbox = m_mailboxes.get(hsId);
        if (mailbox != null) {
            mailbox.deliver(message);
        }
    }

    private int m_localSitesCount = 8;

    public void setLocalSitesCount(int sites) {
        m_localSitesCount = sites;
    }

    /** Publishes a host of the cluster under /core/hostids and records it as live. */
    public void registerHost(int hostId, HostInfo info) throws KeeperException, InterruptedException, JSONException {
        m_zk.create(ZKUtil.joinZKPath(CoreZK.hostids, Integer.toString(hostId)), info.toBytes(), Ids.OPEN_ACL_UNSAFE,
                CreateMode.PERSISTENT);
        addLiveHost(hostId);
    }

    /** Records a host of the cluster as live (this host is live from the start). */
    public synchronized void addLiveHost(int hostId) {
        m_liveHostIds.add(hostId);
    }

    public synchronized void removeLiveHost(int hostId) {
        m_liveHostIds.remove(hostId);
    }

}
