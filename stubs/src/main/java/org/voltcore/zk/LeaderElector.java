/* Stands in for the server core: leader election over ZooKeeper (lowest sequential child leads). */
package org.voltcore.zk;

import java.util.Collections;
import java.util.List;

import org.apache.zookeeper_voltpatches.CreateMode;
import org.apache.zookeeper_voltpatches.KeeperException;
import org.apache.zookeeper_voltpatches.WatchedEvent;
import org.apache.zookeeper_voltpatches.Watcher;
import org.apache.zookeeper_voltpatches.ZooDefs;
import org.apache.zookeeper_voltpatches.ZooKeeper;
import org.voltcore.logging.VoltLogger;

/**
 * Each participant creates an ephemeral sequential child of dir; the one with the lowest sequence
 * leads. The others watch the child just below their own and check again when it goes.
 */
public class LeaderElector {
    private static final VoltLogger log = new VoltLogger("HOST");

    private final ZooKeeper m_zk;
    private final String m_dir;
    private final String m_prefix;
    private final byte[] m_data;
    private final LeaderNoticeHandler m_handler;
    private String m_node = null;
    private boolean m_isLeader = false;
    private volatile boolean m_shutdown = false;

    private final Watcher m_watcher = new Watcher() {
        @Override
        public void process(WatchedEvent event) {
            if (!m_shutdown && event.getType() == Event.EventType.NodeDeleted) {
                try {
                    check();
                } catch (KeeperException | InterruptedException e) {
                    log.error("Leader election on " + m_dir + " failed", e);
                }
            }
        }
    };

    public LeaderElector(ZooKeeper zk, String dir, String prefix, byte[] data, LeaderNoticeHandler handler) {
        m_zk = zk;
        m_dir = dir;
        m_prefix = prefix;
        m_data = data == null ? new byte[0] : data;
        m_handler = handler;
    }

    public void start() throws KeeperException, InterruptedException {
        String parent = m_dir.substring(0, m_dir.lastIndexOf('/'));
        if (!parent.isEmpty()) {
            ZKUtil.addIfMissing(m_zk, parent, CreateMode.PERSISTENT, null);
        }
        ZKUtil.addIfMissing(m_zk, m_dir, CreateMode.PERSISTENT, null);
        m_node = m_zk.create(ZKUtil.joinZKPath(m_dir, m_prefix + "_"), m_data, ZooDefs.Ids.OPEN_ACL_UNSAFE,
                CreateMode.EPHEMERAL_SEQUENTIAL);
        check();
    }

    private synchronized void check() throws KeeperException, InterruptedException {
        while (!m_isLeader && !m_shutdown) {
            List<String> children = m_zk.getChildren(m_dir, false);
            Collections.sort(children, (a, b) -> Long.compare(sequence(a), sequence(b)));
            String mine = m_node.substring(m_dir.length() + 1);
            int index = children.indexOf(mine);
            if (index == 0) {
                m_isLeader = true;
                m_handler.becomeLeader();
                return;
            }
            if (m_zk.exists(ZKUtil.joinZKPath(m_dir, children.get(index - 1)), m_watcher) != null) {
                return;
            }
        }
    }

    private static long sequence(String child) {
        return Long.parseLong(child.substring(child.lastIndexOf('_') + 1));
    }

    public boolean isLeader() {
        return m_isLeader;
    }

    public void shutdown() throws KeeperException, InterruptedException {
        m_shutdown = true;
        if (m_node != null) {
            try {
                m_zk.delete(m_node, -1);
            } catch (KeeperException.NoNodeException e) {
            }
        }
    }
}
