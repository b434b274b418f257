package org.galdevo.e3;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper_voltpatches.CreateMode;
import org.apache.zookeeper_voltpatches.KeeperException;
import org.apache.zookeeper_voltpatches.ZooDefs.Ids;
import org.apache.zookeeper_voltpatches.ZooKeeper;
import org.voltcore.logging.VoltLogger;
import org.galdevo.export.ExportSequenceNumberTracker;

import com.google_voltpatches.common.collect.Range;

/**
 * Coordinates the replicas of one stream partition.
 * <p>
 * The partition leader is the replica the host made leader (becomeLeader); it is also the master,
 * the replica whose readers export. Each replica publishes the sequence numbers it holds (its
 * tracker) under {@code <root>/<stream>_<partition>/<hostId>} in ZooKeeper, and the leader node
 * {@code <root>/<stream>_<partition>/leader} names the master. The leader looks at the trackers
 * of the other replicas and asks the data source to fill its gaps from a replica that holds the
 * missing rows. Without ZooKeeper the coordinator works alone: leader and master once
 * becomeLeader is called.
 */
public class E3ExportCoordinator {
    private static final VoltLogger exportLog = new VoltLogger("EXPORT");

    static long s_checkIntervalMs = Long.getLong("E3_COORDINATOR_CHECK_MS", 500);

    private static final ScheduledExecutorService s_timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "E3 Export Coordinator");
        t.setDaemon(true);
        return t;
    });

    private static final String LEADER = "leader";

    private final ZooKeeper m_zk;
    private final String m_path;
    private final int m_hostId;
    private final E3ExportDataSource m_eds;

    private volatile boolean m_initialized;
    private volatile boolean m_isLeader;
    private volatile int m_masterHostId = -1;
    private volatile long m_startSeqNo = 1L;
    private volatile long m_releasedSeqNo;
    private volatile boolean m_shutdown;
    private final ExportSequenceNumberTracker m_filled = new ExportSequenceNumberTracker();
    private String m_published;
    private ScheduledFuture<?> m_check;

    public E3ExportCoordinator(ZooKeeper zk, String rootPath, Integer hostId, E3ExportDataSource eds) {
        m_zk = zk;
        m_path = rootPath + "/" + eds.getTableName() + "_" + eds.getPartitionId();
        m_hostId = hostId;
        m_eds = eds;
    }

    public boolean isCoordinatorInitialized() {
        return m_initialized;
    }

    /**
     * Sets the first sequence number to export: after the recovered (acked) one, not before the
     * first row held, or when none is held, not before the initial one.
     */
    public void initialize(long recoveredSeqNo, long initialSeqNo, ExportSequenceNumberTracker tracker) {
        long start = Math.max(recoveredSeqNo + 1L, tracker.isEmpty() ? initialSeqNo : tracker.getFirstSeqNo());
        m_startSeqNo = Math.max(start, 1L);
        m_releasedSeqNo = Math.max(recoveredSeqNo, 0L);
        m_initialized = true;
        if (exportLog.isDebugEnabled()) {
            exportLog.debug(m_eds + " coordinator initialized, start seqNo " + m_startSeqNo + ", tracker " + tracker);
        }
        publishTracker();
        m_eds.onStartSeqNoUpdated(m_startSeqNo);
        m_check = s_timer.scheduleWithFixedDelay(() -> onExecutor(this::check),
                s_checkIntervalMs, s_checkIntervalMs, TimeUnit.MILLISECONDS);
    }

    private void onExecutor(Runnable r) {
        if (m_shutdown) {
            return;
        }
        try {
            m_eds.getExecutorService().execute(r);
        } catch (java.util.concurrent.RejectedExecutionException e) {
            // the data source is shutting down
        }
    }

    public long getStartSeqNo() {
        return m_startSeqNo;
    }

    public boolean isPartitionLeader() {
        return m_isLeader;
    }

    public boolean isMaster() {
        return m_isLeader && m_masterHostId == m_hostId;
    }

    public int getMasterHostId() {
        return m_masterHostId;
    }

    /** Makes this replica the partition leader and master. Runs on the data source's executor. */
    public void becomeLeader() {
        m_isLeader = true;
        m_masterHostId = m_hostId;
        if (m_zk != null) {
            try {
                ensurePath();
                String leader = m_path + "/" + LEADER;
                byte[] data = Integer.toString(m_hostId).getBytes(StandardCharsets.UTF_8);
                try {
                    m_zk.create(leader, data, Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL);
                } catch (KeeperException.NodeExistsException e) {
                    m_zk.setData(leader, data, -1);
                }
            } catch (KeeperException | InterruptedException e) {
                exportLog.warn(m_eds + " failed to publish leadership", e);
            }
        }
        m_eds.onPartitionLeaderChanged();
        m_eds.onMastershipChanged();
        check();
    }

    public void onReleasedSeqNo(long seqNo) {
        if (seqNo > m_releasedSeqNo) {
            m_releasedSeqNo = seqNo;
        }
    }

    /** The rows of a gap were filled from another replica. */
    public void onFillRows(long start, long end) {
        m_filled.addRange(start, end);
    }

    /** Publishes this replica's tracker now and looks for gaps to fill. */
    public void requestTrackers() {
        onExecutor(this::check);
    }

    /** The sequence numbers held here from the start sequence number on. */
    private ExportSequenceNumberTracker localTracker() {
        ExportSequenceNumberTracker tracker = m_eds.getInitialTracker();
        for (Range<Long> r : m_filled.getRanges()) {
            tracker.addRange(ExportSequenceNumberTracker.start(r), ExportSequenceNumberTracker.end(r));
        }
        if (m_startSeqNo > 1L) {
            tracker.truncate(m_startSeqNo);
        }
        return tracker;
    }

    /** Ranges missing here between the start sequence number and lastSeqNo. */
    private List<Range<Long>> gaps(ExportSequenceNumberTracker local, long lastSeqNo) {
        ExportSequenceNumberTracker missing = new ExportSequenceNumberTracker();
        if (lastSeqNo >= m_startSeqNo) {
            missing.addRange(m_startSeqNo, lastSeqNo);
        }
        List<Range<Long>> result = new ArrayList<>();
        for (Range<Long> r : missing.getRanges()) {
            long s = ExportSequenceNumberTracker.start(r);
            long e = ExportSequenceNumberTracker.end(r);
            for (Range<Long> held : local.getRanges()) {
                long hs = ExportSequenceNumberTracker.start(held);
                long he = ExportSequenceNumberTracker.end(held);
                if (he < s || hs > e) {
                    continue;
                }
                if (hs > s) {
                    result.add(Range.closedOpen(s, hs));
                }
                s = he + 1;
            }
            if (s <= e && !local.isEmpty() && s <= local.getLastSeqNo()) {
                result.add(Range.closedOpen(s, e + 1));
            }
        }
        return result;
    }

    public boolean hasGaps() {
        ExportSequenceNumberTracker local = localTracker();
        return !local.isEmpty() && !gaps(local, local.getLastSeqNo()).isEmpty();
    }

    /**
     * Moves the start sequence number past the first gap, giving up its rows.
     * @return true if a gap was released
     */
    public Boolean releaseGaps() {
        ExportSequenceNumberTracker local = localTracker();
        if (local.isEmpty()) {
            return false;
        }
        List<Range<Long>> gaps = gaps(local, local.getLastSeqNo());
        if (gaps.isEmpty()) {
            return false;
        }
        m_startSeqNo = ExportSequenceNumberTracker.end(gaps.get(0)) + 1L;
        exportLog.info(m_eds + " released gap " + gaps.get(0) + ", start seqNo " + m_startSeqNo);
        m_eds.onStartSeqNoUpdated(m_startSeqNo);
        return true;
    }

    private void ensurePath() throws KeeperException, InterruptedException {
        StringBuilder sb = new StringBuilder();
        for (String part : m_path.substring(1).split("/")) {
            sb.append('/').append(part);
            try {
                m_zk.create(sb.toString(), new byte[0], Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
            } catch (KeeperException.NodeExistsException e) {
                // already there
            }
        }
    }

    private static String encode(ExportSequenceNumberTracker tracker) {
        StringBuilder sb = new StringBuilder();
        for (Range<Long> r : tracker.getRanges()) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(ExportSequenceNumberTracker.start(r)).append(':').append(ExportSequenceNumberTracker.end(r));
        }
        return sb.toString();
    }

    private static ExportSequenceNumberTracker decode(String s) {
        ExportSequenceNumberTracker tracker = new ExportSequenceNumberTracker();
        if (!s.isEmpty()) {
            for (String r : s.split(",")) {
                String[] se = r.split(":");
                tracker.addRange(Long.parseLong(se[0]), Long.parseLong(se[1]));
            }
        }
        return tracker;
    }

    private void publishTracker() {
        if (m_zk == null || m_shutdown) {
            return;
        }
        String encoded = encode(localTracker());
        if (encoded.equals(m_published)) {
            return;
        }
        try {
            ensurePath();
            String node = m_path + "/" + m_hostId;
            byte[] data = encoded.getBytes(StandardCharsets.UTF_8);
            try {
                m_zk.setData(node, data, -1);
            } catch (KeeperException.NoNodeException e) {
                m_zk.create(node, data, Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL);
            }
            m_published = encoded;
        } catch (KeeperException | InterruptedException e) {
            exportLog.warn(m_eds + " failed to publish its tracker", e);
        }
    }

    /** Publishes the tracker; on the leader, asks a replica holding missing rows to fill them. */
    private void check() {
        if (m_shutdown || !m_initialized) {
            return;
        }
        publishTracker();
        if (isMaster() && hasGaps()) {
            // A block past a gap does not wake an idle reader; have the readers poll so that they
            // meet the gap (and report it) or go on if it was filled.
            m_eds.onMastershipChanged();
        }
        if (!m_isLeader || m_zk == null || !m_eds.canRequestGapFill()) {
            return;
        }
        try {
            List<String> children = m_zk.getChildren(m_path, false);
            Collections.sort(children);
            ExportSequenceNumberTracker local = localTracker();
            for (String child : children) {
                if (LEADER.equals(child) || child.equals(Integer.toString(m_hostId))) {
                    continue;
                }
                ExportSequenceNumberTracker remote = decode(
                        new String(m_zk.getData(m_path + "/" + child, false, null), StandardCharsets.UTF_8));
                if (remote.isEmpty()) {
                    continue;
                }
                long last = Math.max(remote.getLastSeqNo(), local.isEmpty() ? 0 : local.getLastSeqNo());
                List<Range<Long>> fillable = new ArrayList<>();
                for (Range<Long> gap : gaps(local, last)) {
                    for (Range<Long> held : remote.getRanges()) {
                        Range<Long> both = gap.isConnected(held) ? gap.intersection(held) : null;
                        if (both != null && !both.isEmpty()) {
                            fillable.add(both);
                        }
                    }
                }
                if (!fillable.isEmpty()) {
                    if (exportLog.isDebugEnabled()) {
                        exportLog.debug(m_eds + " requests gap fill of " + fillable + " from host " + child);
                    }
                    m_eds.requestGapFill(Collections.singletonList(Integer.parseInt(child)), fillable);
                    return;
                }
            }
        } catch (KeeperException.NoNodeException e) {
            // nothing published yet
        } catch (KeeperException | InterruptedException | NumberFormatException e) {
            exportLog.warn(m_eds + " failed to read the trackers of its replicas", e);
        }
    }

    public void shutdown() {
        m_shutdown = true;
        if (m_check != null) {
            m_check.cancel(false);
        }
        if (m_zk != null) {
            try {
                try {
                    m_zk.delete(m_path + "/" + m_hostId, -1);
                } catch (KeeperException.NoNodeException e) {
                    // tracker never published
                }
                if (m_isLeader) {
                    m_zk.delete(m_path + "/" + LEADER, -1);
                }
            } catch (KeeperException | InterruptedException e) {
                // gone already
            }
        }
        m_isLeader = false;
        m_eds.onCoordinatorShutdown();
    }
}
