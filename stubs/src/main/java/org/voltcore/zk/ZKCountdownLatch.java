/* Stands in for the server core: a countdown latch shared through ZooKeeper. The node holds the
 * count as 4 bytes; it is created with the initial count by whoever comes first. */
package org.voltcore.zk;

import java.nio.ByteBuffer;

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
        try {
            zk.create(path, ByteBuffer.allocate(4).putInt(count).array(), Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
        } catch (KeeperException.NodeExistsException e) {
            // another host made it first
        }
    }

    private int count(Stat stat) throws KeeperException, InterruptedException {
        return ByteBuffer.wrap(m_zk.getData(m_path, false, stat)).getInt();
    }

    /** Counts down by one; with expectNonZero, a latch already at zero is an error. */
    public void countDown(boolean expectNonZero) throws KeeperException, InterruptedException {
        while (true) {
            Stat stat = new Stat();
            int count = count(stat);
            if (count == 0) {
                if (expectNonZero) {
                    throw new IllegalStateException("Latch " + m_path + " is already counted down");
                }
                return;
            }
            try {
                m_zk.setData(m_path, ByteBuffer.allocate(4).putInt(count - 1).array(), stat.getVersion());
                return;
            } catch (KeeperException.BadVersionException e) {
                // someone else counted down at the same time: read again
            }
        }
    }

    public boolean isCountedDown() throws KeeperException, InterruptedException {
        return count(null) == 0;
    }

    /** Waits until the count reaches zero. */
    public void await() throws KeeperException, InterruptedException {
        while (!isCountedDown()) {
            Thread.sleep(10);
        }
    }
}
