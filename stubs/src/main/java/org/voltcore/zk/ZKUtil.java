/* Stands in for the server core: ZooKeeper helpers. */
package org.voltcore.zk;

import org.apache.zookeeper_voltpatches.CreateMode;
import org.apache.zookeeper_voltpatches.KeeperException;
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
}
