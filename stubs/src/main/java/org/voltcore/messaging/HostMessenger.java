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
import java.util.Collections;
import java.util.Set;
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
import org.voltcore.logging.VoltLogger;

public class HostMessenger {
    private static final VoltLogger log = new VoltLogger("HOST");

    private final int m_hostId;
    private final String m_hostname;
    private final Set<Integer> m_liveHostIds = new TreeSet<>();
    private File m_zkDir;
    private ZooKeeperServer m_zkServer;
    private ServerCnxnFactory m_zkFactory;
    private ZooKeeper m_zk;

    public HostMessenger(int hostId) {
        m_hostId = hostId;
        m_hostname = "localhost";
        m_liveHostIds.add(hostId);
    }

    /** Starts the ZooKeeper server and connects the client; /db exists afterwards. */
    public void start() throws IOException, InterruptedException, KeeperException {
        m_zkDir = Files.createTempDirectory("zk-host" + m_hostId).toFile();
        m_zkServer = new ZooKeeperServer(m_zkDir, m_zkDir, 2000);
        m_zkFactory = ServerCnxnFactory.createFactory(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 100);
        m_zkFactory.startup(m_zkServer);
        CountDownLatch connected = new CountDownLatch(1);
        m_zk = new ZooKeeper("127.0.0.1:" + m_zkFactory.getLocalPort(), 30000, event -> {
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
        log.info("ZooKeeper started on 127.0.0.1:" + m_zkFactory.getLocalPort());
    }

    public ZooKeeper getZK() {
        return m_zk;
    }

    public int getZKPort() {
        return m_zkFactory.getLocalPort();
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
        Mailbox mailbox = m_mailboxes.get(hsId);
        if (mailbox != null) {
            mailbox.deliver(message);
        }
    }
}
