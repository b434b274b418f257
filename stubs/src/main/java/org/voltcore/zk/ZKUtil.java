/* Stands in for the server core: ZooKeeper helpers. */
package org.voltcore.zk;

import java.util.List;
import java.util.concurrent.ExecutorService;

import org.apache.zookeeper_voltpatches.CreateMode;
import org.apache.zookeeper_voltpatches.KeeperException;
import org.apache.zookeeper_voltpatches.WatchedEvent;
import org.apache.zookeeper_voltpatches.Watcher;
import org.apache.zookeeper_voltpatches.ZooDefs;
import org.apache.zookeeper_voltpatches.ZooKeeper;

public class ZKUtil {
    // create the node unless it exists already
    public static void addIfMissing(ZooKeeper zk, String path, CreateMode mode, byte[] data)
            throws KeeperException, InterruptedException {
        try {
            zk.create(path, data, ZooDefs.Ids.OPEN_ACL_UNSAFE, mode);
        } catch (KeeperException.NodeExistsException e) {
        }
    }

    public static String joinZKPath(String path, String name) {
        return path.endsWith("/") ? path + name : path + "/" + name;
    }

    /** Deletes the node and everything under it; a node already gone is no error */
    public static void deleteRecursively(ZooKeeper zk, String path) throws KeeperException, InterruptedException {
        try {
            List<String> children = zk.getChildren(path, false);
            for (String child : children) {
                deleteRecursively(zk, joinZKPath(path, child));
            }
            zk.delete(path, -1);
        } catch (KeeperException.NoNodeException e) {
        }
    }

    /** A watcher whose events are dropped once it is cancelled */
    public abstract static class CancellableWatcher implements Watcher {
        private volatile boolean m_cancelled = false;
        protected final ExecutorService es;

        public CancellableWatcher(ExecutorService es) {
            this.es = es;
        }

        public void cancel() {
            m_cancelled = true;
        }

        @Override
        public void process(WatchedEvent event) {
            if (!m_cancelled) {
                pProcess(event);
            }
        }

        protected abstract void pProcess(WatchedEvent event);
    }
}
