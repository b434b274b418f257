/*
 * Stands in for the server core: reads the command log of a host, one file of entries in the
 * host's command log directory. Reading stops at a torn or corrupt entry; what follows it was
 * never durable.
 */
package org.galdevo.utils;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.galdevo.InvocationLogEntry;
import org.galdevo.Iv2FaultLogEntry;
import org.galdevo.LogEntry;
import org.galdevo.LogEntryImpl;
import org.galdevo.TopologyLogEntry;
import org.voltcore.logging.VoltLogger;
import org.voltcore.utils.Pair;

public class LogReader {
    private static final VoltLogger LOG = new VoltLogger("RECOVERY");
    public static final String LOG_FILE_NAME = "command.log";

    private final List<LogEntry> m_entries = new ArrayList<LogEntry>();

    public LogReader(File commandLogDir) throws IOException {
        File file = new File(commandLogDir, LOG_FILE_NAME);
        if (!file.exists()) {
            return;
        }
        ByteBuffer buf = ByteBuffer.wrap(Files.readAllBytes(file.toPath()));
        while (buf.hasRemaining()) {
            try {
                m_entries.add(LogEntryImpl.readExternal(buf, 0));
            } catch (IOException e) {
                LOG.warn("Command log " + file + " ends in an incomplete entry: " + e.getMessage());
                break;
            }
        }
    }

    // the last topology written to the log
    public TopologyLogEntry getTopology() {
        TopologyLogEntry topology = null;
        for (LogEntry e : m_entries) {
            if (e instanceof TopologyLogEntry) {
                topology = (TopologyLogEntry) e;
            }
        }
        return topology;
    }

    public ByteBuffer getSerializedTopologyBytes() {
        TopologyLogEntry topology = getTopology();
        try {
            return topology == null ? null : topology.getAsBuffer();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The last txn logged after the snapshot on each of the given partitions. This log has one
     * topology, so no newer topology is returned.
     */
    public Pair<TopologyLogEntry, HashMap<Integer, Long>> findLastDurableTxns(long snapshotTimestamp,
            long snapshotTxnId, Set<Integer> partitions) {
        HashMap<Integer, Long> lastTxns = new HashMap<Integer, Long>();
        for (InvocationLogEntry e : getInvocations(partitions, snapshotTxnId)) {
            lastTxns.merge(e.m_partitionId, e.m_txnId, Math::max);
        }
        return Pair.of(null, lastTxns);
    }

    // the last fault entry of each partition
    public Map<Integer, Iv2FaultLogEntry> getViableSetPerPartition() {
        Map<Integer, Iv2FaultLogEntry> viable = new TreeMap<Integer, Iv2FaultLogEntry>();
        for (LogEntry e : m_entries) {
            if (e instanceof Iv2FaultLogEntry) {
                viable.put(((Iv2FaultLogEntry) e).m_pid, (Iv2FaultLogEntry) e);
            }
        }
        return viable;
    }

    // the transactions of the given partitions logged after the given txn, in log order
    public List<InvocationLogEntry> getInvocations(Set<Integer> partitions, long afterTxnId) {
        List<InvocationLogEntry> invocations = new ArrayList<InvocationLogEntry>();
        for (LogEntry e : m_entries) {
            if (e instanceof InvocationLogEntry) {
                InvocationLogEntry inv = (InvocationLogEntry) e;
                if (partitions.contains(inv.m_partitionId) && inv.m_txnId > afterTxnId) {
                    invocations.add(inv);
                }
            }
        }
        return invocations;
    }
}
