/* Stands in for the server core: ZooKeeper helpers. */
package org.voltcore.zk;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper_voltpatches.AsyncCallback;
import org.apache.zookeeper_voltpatches.CreateMode;
import org.apache.zookeeper_voltpatches.KeeperException;
import org.apache.zookeeper_voltpatches.WatchedEvent;
import org.apache.zookeeper_voltpatches.Watcher;
import org.apache.zookeeper_voltpatches.ZooDefs.Ids;
import org.apache.zookeeper_voltpatches.ZooKeeper;

public class ZKUtil {

    public static String joinZKPath(String path, String name) {
        return path.endsWith("/") ? path + name : path + "/" + name;
    }

    /** Creates the node unless it exists; true if it was created. */
    public static boolean addIfMissing(ZooKeeper zk, String path, CreateMode mode, byte[] data)
            throws KeeperException, InterruptedException {
        try {
            zk.create(path, data, Ids.OPEN_ACL_UNSAFE, mode);
            return true;
        } catch (KeeperException.NodeExistsException e) {
            return false;
        }
    }

    public static void deleteRecursively(ZooKeeper zk, String path) throws KeeperException, InterruptedException {
        List<String> children;
        try {
            children = zk.getChildren(path, false);
        } catch (KeeperException.NoNodeException e) {
            return;
        }
        for (String child : children) {
            deleteRecursively(zk, joinZKPath(path, child));
        }
        try {
            zk.delete(path, -1);
        } catch (KeeperException.NoNodeException e) {
            // gone already
        }
    }

    /** Deletes the subtree; errors (e.g. a missing node) are ignored. */
    public static void asyncDeleteRecursively(ZooKeeper zk, String path) {
        try {
            // Despite the name, the deletion runs synchronously on the calling thread, so the call
            // returns only after the whole subtree is deleted or an error ends the walk.
            deleteRecursively(zk, path);
        } catch (KeeperException | InterruptedException e) {
            // best effort
        }
    }

    /** A watcher whose event can be waited on. */
    public static class FutureWatcher implements Watcher {
        private final CountDownLatch m_latch = new CountDownLatch(1);
        private volatile WatchedEvent m_event;

        @Override
        public void process(WatchedEvent event) {
            m_event = event;
            m_latch.countDown();
        }

        public WatchedEvent get() throws InterruptedException {
            m_latch.await();
            return m_event;
        }

        /** The event, or null on timeout. */
        public WatchedEvent get(long timeout, TimeUnit unit) throws InterruptedException {
            return m_latch.await(timeout, unit) ? m_event : null;
        }
    }

    /** A create callback that can be waited on; get() throws the operation's KeeperException. */
    public static class StringCallback implements AsyncCallback.StringCallback {
        private final CountDownLatch m_latch = new CountDownLatch(1);
        private volatile int m_rc;
        private volatile String m_name;
        private volatile String m_path;

        @Override
        public void processResult(int rc, String path, Object ctx, String name) {
            m_rc = rc;
            m_path = path;
            m_name = name;
            m_latch.countDown();
        }

        public String get() throws InterruptedException, KeeperException {
            m_latch.await();
            KeeperException.Code code = KeeperException.Code.get(m_rc);
            if (code != KeeperException.Code.OK) {
                throw KeeperException.create(code, m_path);
            }
            return m_name;
        }
    }

    /** A watcher that hands its events to pProcess on an executor until cancelled. */
    public static abstract class CancellableWatcher implements Watcher {
        private volatile boolean m_cancelled = false;
        private final ExecutorService m_es;

        public CancellableWatcher(ExecutorService es) {
            m_es = es;
        }

        public void cancel() {
            m_cancelled = true;
        }

        @Override
        public void process(final WatchedEvent event) {
            if (m_cancelled) {
                return;
            }
            m_es.submit(() -> {
                if (!m_cancelled) {
                    pProcess(event);
                }
            });
        }

        protected abstract void pProcess(WatchedEvent event);
    }
}
