/*
 * Stands in for the server core: the command log replay step of a recovering start. After the
 * snapshot is restored, the live hosts agree through ZooKeeper on which host replays each
 * partition, each replays its share of its own log, and all wait until every host has finished.
 */
package org.galdevo;

import java.io.File;
import java.io.IOException;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.zookeeper_voltpatches.ZooKeeper;
import org.galdevo.utils.LogReader;

public class CommandLogRecovery {
    private static final long EXIT_POLL_MS = 20;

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
}
