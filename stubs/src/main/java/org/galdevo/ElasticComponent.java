/* Stands in for the server core: the components step that joins the elastic coordinator to the host. */
package org.galdevo;

import java.util.ArrayList;
import java.util.List;

import com.google_voltpatches.common.base.Supplier;
import com.google_voltpatches.common.util.concurrent.ListenableFuture;

import org.apache.zookeeper_voltpatches.KeeperException;
import org.galdevo.elastic.BalancePartitionsStatistics;
import org.galdevo.elastic.ElasticCoordinator;
import org.galdevo.elastic.ElasticJoinParticipant;
import org.galdevo.elastic.ElasticOperationStateException;
import org.galdevo.elastic.ElasticOperationUtils;
import org.galdevo.iv2.Cartographer;
import org.galdevo.metrics.recorder.RebalanceMetricRecorder;
import org.galdevo.settings.ClusterSettings;
import org.voltcore.logging.VoltLogger;
import org.voltcore.messaging.HostMessenger;
import org.voltcore.utils.CoreUtils;

public class ElasticComponent {
    private static final VoltLogger hostLog = new VoltLogger("HOST");
    /** Site id of the HSId a host's elastic coordinator is known by */
    public static final int ELASTIC_COORDINATOR_SITE_ID = -3;

    /**
     * Creates and starts the host's elastic coordinator; ElasticOperationUtils.getElasticCoordinator()
     * returns it from then on.
     */
    public static ElasticCoordinator start(HostMessenger messenger, ClientInterface ci, Cartographer cartographer,
            BalancePartitionsStatistics stats, String clSnapshotPath, int kfactor,
            Supplier<ClusterSettings> clusterSettings, boolean eligibleAsLeader)
            throws KeeperException, InterruptedException {
        ElasticCoordinator coordinator = new ElasticCoordinator(messenger, ci, cartographer, stats, clSnapshotPath,
                kfactor, clusterSettings, eligibleAsLeader);
        ElasticOperationUtils.setElasticCoordinator(coordinator);
        coordinator.start();
        return coordinator;
    }

    /**
     * The components step of the running host: nothing when it has no messenger with a ZooKeeper
     * (no cluster to scale). A host already in the cluster may lead elastic operations; the progress of its data
     * migrations is also published as rebalance metrics when metrics are on.
     */
    public static ElasticCoordinator start(GaldeVoInterface host, String clSnapshotPath, int kfactor) {
        if (host == null || host.getHostMessenger() == null || host.getHostMessenger().getZK() == null
                || !(host instanceof RealGaldeVo)) {
            hostLog.info("No cluster ZooKeeper: elastic join and remove are not available");
            return null;
        }
        RealGaldeVo realHost = (RealGaldeVo) host;
        BalancePartitionsStatistics stats = new BalancePartitionsStatistics();
        RebalanceMetricRecorder.createIfMetricEnabled(stats::getStatsPoints);
        try {
            return start(host.getHostMessenger(), host.getClientInterface(), host.getCartographer(),
                    stats, clSnapshotPath, kfactor, realHost.getClusterSettings(), true);
        } catch (KeeperException | InterruptedException e) {
            GaldeVo.crashLocalGaldeVo("Failed to start the elastic coordinator", true, e);
            return null;
        }
    }

    /**
     * A joining host takes part in the elastic join with its sites.
     * @return completes when the join has ended
     */
    public static ListenableFuture<Boolean> join(ElasticCoordinator coordinator, HostMessenger messenger,
            int sitesCount) throws ElasticOperationStateException, InterruptedException, KeeperException {
        List<Long> sites = new ArrayList<>();
        for (int i = 0; i < sitesCount; i++) {
            sites.add(CoreUtils.getHSIdFromHostAndSite(messenger.getHostId(), i));
        }
        long coordinatorHSId = CoreUtils.getHSIdFromHostAndSite(messenger.getHostId(), ELASTIC_COORDINATOR_SITE_ID);
        return new ElasticJoinParticipant(coordinator, messenger.getHostId(), coordinatorHSId, sites).join();
    }
}
