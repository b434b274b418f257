/*
 * Stands in for the server core: leader election over ZooKeeper. Each participant creates an
 * ephemeral sequential node <prefix>_ under the election path; the lowest one leads, and each other
 * participant watches the node just before its own.
 */
package org.voltcore.zk;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.apache.zookeeper_voltpatches.CreateMode;
import org.apache.zookeeper_voltpatches.KeeperException;
import org.apache.zookeeper_voltpatches.WatchedEvent;
import org.apache.zookeeper_voltpatches.Watcher;
import org.apache.zookeeper_voltpatches.ZooDefs.Ids;
import org.apache.zookeeper_voltpatches.ZooKeeper;
import org.voltcore.logging.VoltLogger;
import org.voltcore.utils.CoreUtils;

public class LeaderElector {
    private static final VoltLogger log = new VoltLogger("HOST");

    private final ZooKeeper m_zk;
    private final String m_dir;
    private final String m_prefix;
    private final byte[] m_data;
    private final LeaderNoticeHandler m_handler;
    private final ExecutorService m_es;
    private volatile String m_node = null;
    private volatile boolean m_isLeader = false;
    private volatile boolean m_shutdown = false;

    private final Watcher m_watcher = new Watcher() {
        @Override
        public void process(WatchedEvent event) {
            if (!m_shutdown) {
                m_es.submit(LeaderElector.this::checkLeadership);
            }
        }
    };

    public LeaderElector(ZooKeeper zk, String dir, String prefix, byte[] data, LeaderNoticeHandler handler) {
        m_zk = zk;
        m_dir = dir;
        m_prefix = prefix;
        m_data = data == null ? new byte[0] : data;
        m_handler = handler;
        m_es = CoreUtils.getCachedSingleThreadExecutor("Leader elector " + dir, 15000);
    }

    /** Creates the election path if needed and joins the election. */
    public void start() throws KeeperException, InterruptedException {
        String path = "";
        for (String part : m_dir.substring(1).split("/")) {
            path += "/" + part;
            ZKUtil.addIfMissing(m_zk, path, CreateMode.PERSISTENT, new byte[0]);
        }
        m_node = m_zk.create(ZKUtil.joinZKPath(m_dir, m_prefix + "_"), m_data, Ids.OPEN_ACL_UNSAFE,
                CreateMode.EPHEMERAL_SEQUENTIAL);
        m_es.submit(this::checkLeadership);
    }

    private void checkLeadership() {
        if (m_shutdown || m_isLeader) {
            return;
        }
        try {
            List<String> children = m_zk.getChildren(m_dir, false);
            Collections.sort(children, (a, b) -> Long.compare(sequence(a), sequence(b)));
            String mine = m_node.substring(m_node.lastIndexOf('/') + 1);
            int index = children.indexOf(mine);
            if (index == 0) {
                m_isLeader = true;
                m_handler.becomeLeader();
            } else if (index > 0) {
                if (m_zk.exists(ZKUtil.joinZKPath(m_dir, children.get(index - 1)), m_watcher) == null) {
                    checkLeadership();
                }
            }
        } catch (KeeperException | InterruptedException e) {
            log.warn("Leader election under " + m_dir + " failed", e);
        }
    }

    private static long sequence(String node) {
        return Long.parseLong(node.substring(node.lastIndexOf('_') + 1));
    }

    public boolean isLeader() {
        return m_isLeader;
    }

    public String getNode() {
        return m_node;
    }

    /** Leaves the election (deleting this participant's node). */
    public void shutdown() throws InterruptedException, KeeperException {
        m_shutdown = true;
        m_es.shutdown();
        if (m_node != null) {
            try {
                m_zk.delete(m_node, -1);
            } catch (KeeperException.NoNodeException e) {
                // gone with the session
            }
        }
    }
}
