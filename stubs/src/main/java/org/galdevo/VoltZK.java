/* Stands in for the server core: the host's ZooKeeper layout and helpers. Action blockers are
 * nodes under /db/action_blockers that keep conflicting operations (elastic change, DR) apart;
 * the cluster metadata are each host's JSON under /db/cluster_metadata. */
package org.galdevo;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.apache.zookeeper_voltpatches.CreateMode;
import org.apache.zookeeper_voltpatches.KeeperException;
import org.apache.zookeeper_voltpatches.ZooDefs.Ids;
import org.apache.zookeeper_voltpatches.ZooKeeper;
import org.voltcore.logging.VoltLogger;
import org.voltcore.zk.ZKUtil;

public class VoltZK {
    public static final String actionBlockers = "/db/action_blockers";
    public static final String cluster_metadata = "/db/cluster_metadata";

    public static boolean zkNodeExists(ZooKeeper zk, String path) {
        try {
            return zk.exists(path, false) != null;
        } catch (KeeperException | InterruptedException e) {
            return false;
        }
    }

    /**
     * Creates the blocker node; null on success, else why it could not (another blocker is there).
     */
    public static String createActionBlocker(ZooKeeper zk, String node, CreateMode mode, VoltLogger log, String request) {
        try {
            ZKUtil.addIfMissing(zk, "/db", CreateMode.PERSISTENT, null);
            ZKUtil.addIfMissing(zk, actionBlockers, CreateMode.PERSISTENT, null);
            List<String> blockers = zk.getChildren(actionBlockers, false);
            String name = node.substring(node.lastIndexOf('/') + 1);
            for (String blocker : blockers) {
                if (!blocker.equals(name)) {
                    return "Cannot run " + request + " while " + blocker + " is in progress";
                }
            }
            if (!blockers.contains(name)) {
                zk.create(node, request.getBytes(StandardCharsets.UTF_8), Ids.OPEN_ACL_UNSAFE, mode);
            }
            return null;
        } catch (KeeperException.NodeExistsException e) {
            return null;
        } catch (KeeperException | InterruptedException e) {
            log.error("Failed to create action blocker " + node, e);
            return "Failed to create action blocker " + node + ": " + e.getMessage();
        }
    }

    public static boolean removeActionBlocker(ZooKeeper zk, String node, VoltLogger log) {
        try {
            zk.delete(node, -1);
            return true;
        } catch (KeeperException.NoNodeException e) {
            return true;
        } catch (KeeperException | InterruptedException e) {
            if (log != null) {
                log.error("Failed to remove action blocker " + node, e);
            }
            return false;
        }
    }

    /** Fills the map with each live host's metadata (host id to JSON). */
    public static void updateClusterMetadata(Map<Integer, String> metadata) throws Exception {
        ZooKeeper zk = GaldeVo.instance().getHostMessenger().getZK();
        if (zk.exists(cluster_metadata, false) == null) {
            return;
        }
        for (String child : zk.getChildren(cluster_metadata, false)) {
            int hostId = Integer.parseInt(child.substring(child.lastIndexOf('_') + 1));
            byte[] data = zk.getData(ZKUtil.joinZKPath(cluster_metadata, child), false, null);
            metadata.put(hostId, new String(data, StandardCharsets.UTF_8));
        }
    }
}
