package org.galdevo.elastic;

import java.util.Collection;

import org.apache.zookeeper_voltpatches.KeeperException;
import org.json_voltpatches.JSONObject;
import org.voltcore.utils.CoreUtils;
import org.galdevo.CatalogContext;

/** The host's view of the elastic scale service */
public interface ElasticService {
    /** Site id of the HSId that names elastic snapshots */
    int SNAPSHOT_SITE_ID = -2;

    void start() throws KeeperException, InterruptedException;

    void hostsFailed(Collection<Integer> failedHostIds);

    void shutdown();

    void updateConfig(CatalogContext context);

    /** @return what is needed to resume the current operation after a recover, or null */
    JSONObject getResumeMetadata();

    /** @return true if partitions can be removed from the cluster without breaking the operation */
    boolean canRemovePartitions() throws KeeperException, InterruptedException;

    void addBalancePartitionsListener(BalancePartitionsListener listener);

    /**
     * @return the HSId that elastic snapshot nonces are made from: no real site, so it never
     *         matches the nonce of a site's own snapshot
     */
    static long getSnapshotHsid() {
        return CoreUtils.getHSIdFromHostAndSite(0, SNAPSHOT_SITE_ID);
    }
}
