/*
 * Stands in for the server core: a countdown latch shared through ZooKeeper. The node holds the
 * remaining count (an int); the first creator sets it.
 */
package org.voltcore.zk;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper_voltpatches.CreateMode;
import org.apache.zookeeper_voltpatches.KeeperException;
import org.apache.zookeeper_voltpatches.ZooDefs.Ids;
import org.apache.zookeeper_voltpatches.ZooKeeper;
import org.apache.zookeeper_voltpatches.data.Stat;

public class ZKCountdownLatch {
    private final ZooKeeper m_zk;
    private final String m_path;

    public ZKCountdownLatch(ZooKeeper zk, String path, int count) throws KeeperException, InterruptedException {
        m_zk = zk;
        m_path = path;
        String parent = path.substring(0, path.lastIndexOf('/'));
        if (!parent.isEmpty()) {
            String p = "";
            for (String part : parent.substring(1).split("/")) {
                p += "/" + part;
                ZKUtil.addIfMissing(zk, p, CreateMode.PERSISTENT, new byte[0]);
            }
        }
        ZKUtil.addIfMissing(zk, path, CreateMode.PERSISTENT, ByteBuffer.allocate(4).putInt(count).array());
    }

    private int count(Stat stat) throws KeeperException, InterruptedException {
        return ByteBuffer.wrap(m_zk.getData(m_path, false, stat)).getInt();
    }

    public boolean isCountedDown() throws KeeperException, InterruptedException {
        return count(null) <= 0;
    }

    public void countDown() throws KeeperException, InterruptedException {
        countDown(false);
    }

    /** Counts down by one; with expectNonZero the count must not be zero already. */
    public void countDown(boolean expectNonZero) throws KeeperException, InterruptedException {
        while (true) {
            Stat stat = new Stat();
            int count = count(stat);
            if (count <= 0) {
                if (expectNonZero) {
                    throw new IllegalStateException("Latch " + m_path + " is already counted down");
                }
                return;
            }
            try {
                m_zk.setData(m_path, ByteBuffer.allocate(4).putInt(count - 1).array(), stat.getVersion());
                return;
            } catch (KeeperException.BadVersionException e) {
                // another participant counted down meanwhile; retry
            }
        }
    }

    public void await() throws KeeperException, InterruptedException {
        while (!await(1, TimeUnit.MINUTES)) {
            // keep waiting
        }
    }

    /** Waits until the count is zero; false on timeout. */
    public boolean await(long timeout, TimeUnit unit) throws KeeperException, InterruptedException {
        long deadline = System.nanoTime() + unit.toNanos(timeout);
        while (true) {
            ZKUtil.FutureWatcher fw = new ZKUtil.FutureWatcher();
            if (ByteBuffer.wrap(m_zk.getData(m_path, fw, null)).getInt() <= 0) {
                return true;
            }
            long left = deadline - System.nanoTime();
            if (left <= 0) {
                return false;
            }
            fw.get(left, TimeUnit.NANOSECONDS);
        }
    }
}
