/* Stands in for the server core: the core's ZooKeeper nodes. */
package org.voltcore.zk;

import org.apache.zookeeper_voltpatches.KeeperException;
import org.apache.zookeeper_voltpatches.ZooKeeper;

public class CoreZK {
    /** Exists while partitions of failed hosts are being cleaned up */
    public static final String PARTITION_CLEANUP = "/core/partition_cleanup";

    public static boolean isPartitionCleanupInProgress(ZooKeeper zk) throws KeeperException, InterruptedException {
        return zk.exists(PARTITION_CLEANUP, false) != null;
    }
}
