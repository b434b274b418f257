/*
 * Stands in for the server core: the command log replay step of a recovering start. After the
 * snapshot is restored, the live hosts agree through ZooKeeper on which host replays each
 * partition, each replays its share of its own log, and all wait until every host has finished.
 */
package org.galdevo;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.zookeeper_voltpatches.ZooKeeper;
import org.galdevo.iv2.MpInitiator;
import org.galdevo.utils.LogReader;
import org.voltcore.logging.VoltLogger;
import org.voltcore.messaging.HostMessenger;
import org.voltcore.utils.CoreUtils;

public class CommandLogRecovery {
    private static final VoltLogger hostLog = new VoltLogger("HOST");
    private static final long EXIT_POLL_MS = 20;
    /** The command log directory under the database root. */
    public static final String COMMAND_LOG_DIR = "command_log";

    private final ZooKeeper m_zk;
    private final int m_hostId;
    private final Set<Integer> m_liveHosts;
    private final File m_commandLogDir;
    // where the replayed transactions go, as the initiator of the partition would take them
    private final Consumer<InvocationLogEntry> m_initiator;
    private CommandLogReplayState m_replayState;

    public CommandLogRecovery(ZooKeeper zk, int hostId, Set<Integer> liveHosts, File commandLogDir,
                              Consumer<InvocationLogEntry> initiator) {
        m_zk = zk;
        m_hostId = hostId;
        m_liveHosts = liveHosts;
        m_commandLogDir = commandLogDir;
        m_initiator = initiator;
    }

    /**
     * Replay the transactions logged after the snapshot.
     * @return the number of transactions replayed by all hosts, or -1 if the logs give no valid plan
     */
    public long replay(long snapshotTimestamp, long snapshotTxnId, int partitionCount,
                       boolean isMpiHost, long mpReplayMbHSId) throws IOException, InterruptedException {
        LogReader reader = new LogReader(m_commandLogDir);
        m_replayState = new CommandLogReplayState(m_zk, reader, m_hostId, m_liveHosts);
        if (!m_replayState.getReplayPlan(snapshotTimestamp, snapshotTxnId, partitionCount, isMpiHost, mpReplayMbHSId)) {
            return -1;
        }
        m_replayState.enterReplay();
        long replayed = 0;
        long lastTxnId = -1;
        long lastUniqueId = -1;
        for (InvocationLogEntry e : reader.getInvocations(m_replayState.partitionsToReplay(), snapshotTxnId)) {
            m_initiator.accept(e);
            replayed++;
            if (e.m_txnId > lastTxnId) {
                lastTxnId = e.m_txnId;
                lastUniqueId = e.m_uniqueId;
            }
        }
        m_replayState.exitReplay(lastTxnId, lastUniqueId, replayed);
        while (!m_replayState.hasExited()) {
            Thread.sleep(EXIT_POLL_MS);
        }
        return m_replayState.getTxnsReplayed();
    }

    public CommandLogReplayState getReplayState() {
        return m_replayState;
    }

    /**
     * The recovering start: a start over a database root that holds a command log replays it with
     * the live hosts (no snapshot is restored here, so the whole log is replayed; the lowest live
     * host is the MP host). Any other start has nothing to recover.
     */
    public static void recoverAtStart(GaldeVoInterface host, GaldeVo.Configuration config) {
        File logDir = new File(config.m_galdevoRoot, COMMAND_LOG_DIR);
        if (config.m_startAction != StartAction.START || !new File(logDir, LogReader.LOG_FILE_NAME).exists()) {
            return;
        }
        HostMessenger messenger = host.getHostMessenger();
        if (messenger == null || messenger.getZK() == null) {
            GaldeVo.crashLocalGaldeVo("The command log in " + logDir + " cannot be replayed: the host has no cluster ZooKeeper");
            return;
        }
        int hostId = messenger.getHostId();
        Set<Integer> liveHosts = messenger.getLiveHostIds();
        int kfactor = host.getCatalogContext() == null ? 0 : host.getCatalogContext().getDeployment().getCluster().getKfactor();
        int partitionCount = config.m_sitesperhost * liveHosts.size() / (kfactor + 1);
        long replayed = -1;
        try {
            // the replayed transactions have no engine to run in here
            replayed = new CommandLogRecovery(messenger.getZK(), hostId, liveHosts, logDir, e -> { })
                    .replay(0, -1, partitionCount, hostId == Collections.min(liveHosts),
                            CoreUtils.getHSIdFromHostAndSite(hostId, MpInitiator.MP_INIT_PID));
        } catch (IOException | InterruptedException e) {
            GaldeVo.crashLocalGaldeVo("Failed to replay the command log in " + logDir, true, e);
        }
        if (replayed < 0) {
            GaldeVo.crashGlobalGaldeVo("The command logs do not cover all " + partitionCount + " partitions", false, null);
        }
        hostLog.info("Replayed " + replayed + " transactions from the command logs");
    }
}
