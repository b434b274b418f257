/* Stands in for the server core: the cluster topology kept as JSON in ZooKeeper. */
package org.galdevo.utils;

import java.nio.charset.StandardCharsets;

import org.apache.zookeeper_voltpatches.CreateMode;
import org.apache.zookeeper_voltpatches.KeeperException;
import org.apache.zookeeper_voltpatches.ZooDefs;
import org.apache.zookeeper_voltpatches.ZooKeeper;
import org.apache.zookeeper_voltpatches.data.Stat;
import org.json_voltpatches.JSONException;
import org.json_voltpatches.JSONObject;
import org.galdevo.AbstractTopology;
import org.galdevo.VoltZK;

public class TopologyZKUtils {
    public static void registerTopologyToZK(ZooKeeper zk, AbstractTopology topology)
            throws KeeperException, InterruptedException, JSONException {
        zk.create(VoltZK.topology, toBytes(topology), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
    }

    /** stat receives the version of the node read */
    public static AbstractTopology readTopologyFromZK(ZooKeeper zk, Stat stat)
            throws KeeperException, InterruptedException, JSONException {
        byte[] data = zk.getData(VoltZK.topology, false, stat);
        return AbstractTopology.topologyFromJSON(new JSONObject(new String(data, StandardCharsets.UTF_8)));
    }

    /** Writes only if the node still has version (-1: any); else KeeperException.BadVersionException */
    public static void updateTopologyToZK(ZooKeeper zk, AbstractTopology topology, int version)
            throws KeeperException, InterruptedException, JSONException {
        zk.setData(VoltZK.topology, toBytes(topology), version);
    }

    private static byte[] toBytes(AbstractTopology topology) throws JSONException {
        return topology.topologyToJSON().toString().getBytes(StandardCharsets.UTF_8);
    }
}
