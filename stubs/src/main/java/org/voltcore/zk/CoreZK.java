/* Stands in for the server core: the core's ZooKeeper paths. */
package org.voltcore.zk;

import org.apache.zookeeper_voltpatches.KeeperException;
import org.apache.zookeeper_voltpatches.ZooKeeper;

public class CoreZK {
    public static final String root = "/core";
    public static final String hosts = "/core/hosts";
    public static final String readyhosts = "/core/readyhosts";
    public static final String hostids = "/core/hostids";
    public static final String partition_cleanup = "/core/partition_cleanup";

    /** True while a partition cleanup node has children. */
    public static boolean isPartitionCleanupInProgress(ZooKeeper zk) throws KeeperException, InterruptedException {
        try {
            return !zk.getChildren(partition_cleanup, false).isEmpty();
        } catch (KeeperException.NoNodeException e) {
            return false;
        }
    }
}
