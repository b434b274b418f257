/* Stands in for the server core: the database's ZooKeeper nodes and the action blockers that keep cluster operations apart. */
package org.galdevo;

import org.apache.zookeeper_voltpatches.CreateMode;
import org.apache.zookeeper_voltpatches.KeeperException;
import org.apache.zookeeper_voltpatches.ZooDefs;
import org.apache.zookeeper_voltpatches.ZooKeeper;
import org.voltcore.logging.VoltLogger;
import org.voltcore.zk.ZKUtil;

public class VoltZK {
    public static final String root = "/db";
    public static final String topology = "/db/topology";
    public static final String actionBlockers = "/db/action_blockers";
    public static final String leaders = "/db/leaders";

    /** The persistent nodes the host makes before its components start */
    public static void createPersistentZKNodes(ZooKeeper zk) throws KeeperException, InterruptedException {
        for (String path : new String[] { root, actionBlockers, leaders }) {
            ZKUtil.addIfMissing(zk, path, CreateMode.PERSISTENT, null);
        }
    }

    /**
     * Creates the blocker node for an operation.
     * @return null if created, else why the operation is refused (the node exists: another
     *         operation of that kind is in progress)
     */
    public static String createActionBlocker(ZooKeeper zk, String node, CreateMode mode, VoltLogger log,
            String request) {
        try {
            ZKUtil.addIfMissing(zk, actionBlockers, CreateMode.PERSISTENT, null);
            zk.create(node, null, ZooDefs.Ids.OPEN_ACL_UNSAFE, mode);
            return null;
        } catch (KeeperException.NodeExistsException e) {
            return "Invalid " + request + " request: another operation holds " + node;
        } catch (KeeperException | InterruptedException e) {
            log.error("Failed to create action blocker " + node, e);
            return "Invalid " + request + " request: " + e.getMessage();
        }
    }

    /** @return false if the blocker could not be removed; a missing one counts as removed */
    public static boolean removeActionBlocker(ZooKeeper zk, String node, VoltLogger log) {
        try {
            zk.delete(node, -1);
        } catch (KeeperException.NoNodeException e) {
        } catch (KeeperException | InterruptedException e) {
            log.error("Failed to remove action blocker " + node, e);
            return false;
        }
        return true;
    }

    public static boolean zkNodeExists(ZooKeeper zk, String node) {
        try {
            return zk.exists(node, false) != null;
        } catch (KeeperException | InterruptedException e) {
            return false;
        }
    }

    public static final String cluster_metadata = "/db/cluster_metadata";

    /** Fills the map with each live host's metadata (host id to JSON, nodes "host_<id>"). */
    public static void updateClusterMetadata(java.util.Map<Integer, String> metadata) throws Exception {
        ZooKeeper zk = GaldeVo.instance().getHostMessenger().getZK();
        if (zk.exists(cluster_metadata, false) == null) {
            return;
        }
        for (String child : zk.getChildren(cluster_metadata, false)) {
            int hostId = Integer.parseInt(child.substring(child.lastIndexOf('_') + 1));
            byte[] data = zk.getData(ZKUtil.joinZKPath(cluster_metadata, child), false, null);
            metadata.put(hostId, new String(data, java.nio.charset.StandardCharsets.UTF_8));
        }
    }
}
