/*
 * Stands in for the server core: the execution engine's side of the replica and the system
 * procedures the DR consumer calls. @ApplyBinaryLogSP/MP read the log with the project's
 * DRBufferParser and keep the rows per table handle (in order); what was applied is kept
 * per producer cluster and partition, so a log applied before answers DUPLICATE and one after a
 * hole answers GAP. @LoadVoltTableSP/MP add the snapshot's rows to the same rows (a row is the
 * table's row serialization, its column values in order), @ResetDR forgets a
 * cluster, @ExecuteTask answers the trackers (SET_DR_PROTOCOL_VERSION goes to the producer's
 * handler where the host also produces, as a host has one engine; other tasks answer STATUS 0), and a TABLE
 * statistics source counts the rows of the loaded tables.
 */
package org.galdevo;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.galdevo.VoltTable.ColumnInfo;
import org.galdevo.client.ClientResponse;
import org.galdevo.dr2.DRBufferParser;
import org.galdevo.dr2.DRConflictManagerImpl;
import org.galdevo.dr2.conflicts.DRConflictsTracker;
import org.galdevo.jni.ExecutionEngine;

public class DRConsumerEngine {
    /** Rows per table handle (loaded from the snapshot or applied), in the order added. */
    private final Map<Long, List<ByteBuffer>> m_rows = new TreeMap<>();
    /** The handles of the tables loaded from the snapshot, per table name. */
    private final Map<String, Long> m_loaded = new TreeMap<>();
    /** What was applied per producer cluster, then producer partition. */
    private final Map<Integer, Map<Integer, DRConsumerDrIdTracker.DRSiteDrIdTracker>> m_applied = new TreeMap<>();
    private final List<Integer> m_localPartitions;
    private final DRConflictsTracker m_conflictsTracker = new DRConflictsTracker();
    private final DRConflictManager m_conflictManager = new DRConflictManagerImpl(m_conflictsTracker);
    private long m_localUniqueId = 0;
    private int m_applyCount = 0;
    private int m_mpApplyCount = 0;

    public DRConsumerEngine(List<Integer> localPartitions) {
        m_localPartitions = new ArrayList<>(localPartitions);
    }

    /** Registers the consumer's procedures and the TABLE statistics with the host. */
    public void register(ClientInterface ci, StatsAgent stats) {
        ci.registerProcedure("@ApplyBinaryLogSP", (user, p) -> applySP(p));
        ci.registerProcedure("@ApplyBinaryLogMP", (user, p) -> applyMP(p));
        ci.registerProcedure("@LoadVoltTableSP", (user, p) -> load((String) p[1], (VoltTable) p[2]));
        ci.registerProcedure("@LoadVoltTableMP", (user, p) -> load((String) p[0], (VoltTable) p[1]));
        ci.registerProcedure("@ResetDR", (user, p) -> reset(p));
        ci.registerProcedure("@SetReplicableTables", (user, p) -> success(new VoltTable[0], (byte) 0));
        ClientInterface.HostProcedure producerTasks = ci.getRegisteredProcedure(ClientInterface.EXECUTE_TASK);
        ci.registerProcedure(ClientInterface.EXECUTE_TASK, (user, p) -> producerTasks != null
                && isSetDRProtocolVersion((byte[]) p[0]) ? producerTasks.run(user, p) : executeTask((byte[]) p[0]));
        ci.registerProcedure("@ExecuteTask_SP", (user, p) -> executeTask(p.length > 1 ? (byte[]) p[1] : (byte[]) p[0]));
        stats.registerGlobalStatsSource(StatsSelector.TABLE, new TableStats());
    }

    private static boolean isSetDRProtocolVersion(byte[] task) {
        return task.length >= 4
                && ByteBuffer.wrap(task).getInt() == ExecutionEngine.TaskType.SET_DR_PROTOCOL_VERSION.ordinal();
    }

    /** The conflict manager the engine hands conflicts to. */
    public DRConflictManager getConflictManager() {
        return m_conflictManager;
    }

    public DRConflictsTracker getConflictsTracker() {
        return m_conflictsTracker;
    }

    /** Copies of the rows of the table (by handle), in order. */
    public synchronized List<ByteBuffer> getRows(long tableHandle) {
        List<ByteBuffer> rows = new ArrayList<>();
        for (ByteBuffer row : m_rows.getOrDefault(tableHandle, List.of())) {
            rows.add(row.duplicate());
        }
        return rows;
    }

    /** The handle of a table as the producer names it: the first 8 bytes of the SHA-1 of its signature, little-endian. */
    private static long handle(String tableName) {
        try {
            return ByteBuffer.wrap(MessageDigest.getInstance("SHA-1").digest(GaldeVo.instance().getCatalogContext()
                    .database.getTables().get(tableName).getSignature().getBytes())).order(ByteOrder.LITTLE_ENDIAN).getLong();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** How many logs were applied (duplicates and gaps not counted). */
    public synchronized int getApplyCount() {
        return m_applyCount;
    }

    private static ClientResponseImpl success(VoltTable[] results, byte appStatus) {
        return new ClientResponseImpl(ClientResponse.SUCCESS, appStatus, null, results, null, -1);
    }

    private synchronized ClientResponseImpl applySP(Object[] p) throws Exception {
        int cluster = ((Number) p[1]).intValue();
        DRConsumerDrIdTracker tracker = DRConsumerDrIdTracker.deserialize(ByteBuffer.wrap((byte[]) p[4]));
        return apply(cluster, List.of(tracker), List.of((byte[]) p[5]));
    }

    /** The aggregated form: each of the log ids, trackers and logs is [int n]{[int len][bytes]}. */
    private synchronized ClientResponseImpl applyMP(Object[] p) throws Exception {
        int cluster = ((Number) p[1]).intValue();
        List<DRConsumerDrIdTracker> trackers = new ArrayList<>();
        for (byte[] t : split((byte[]) p[4])) {
            trackers.add(DRConsumerDrIdTracker.deserialize(ByteBuffer.wrap(t)));
        }
        ClientResponseImpl response = apply(cluster, trackers, split((byte[]) p[5]));
        if (response.getAppStatus() == DRIdempotencyResult.SUCCESS.id()) {
            m_mpApplyCount++;
        }
        return response;
    }

    /** How many multi-partition logs were applied (through @ApplyBinaryLogMP). */
    public synchronized int getMpApplyCount() {
        return m_mpApplyCount;
    }

    private static List<byte[]> split(byte[] concatenated) {
        ByteBuffer buf = ByteBuffer.wrap(concatenated);
        List<byte[]> parts = new ArrayList<>();
        for (int n = buf.getInt(); n > 0; n--) {
            byte[] part = new byte[buf.getInt()];
            buf.get(part);
            parts.add(part);
        }
        return parts;
    }

    private ClientResponseImpl apply(int cluster, List<DRConsumerDrIdTracker> trackers, List<byte[]> logs)
            throws Exception {
        Map<Integer, DRConsumerDrIdTracker.DRSiteDrIdTracker> applied =
                m_applied.computeIfAbsent(cluster, k -> new TreeMap<>());
        long endDRId = -1;
        long sourceUniqueId = -1;
        for (DRConsumerDrIdTracker tracker : trackers) {
            DRConsumerDrIdTracker.DRSiteDrIdTracker seen = applied.get(tracker.getProducerPartitionId());
            endDRId = Math.max(endDRId, tracker.getLastDrId());
            sourceUniqueId = Math.max(sourceUniqueId, Math.max(tracker.getLastSpUniqueId(), tracker.getLastMpUniqueId()));
            if (seen != null && tracker.size() > 0 && seen.contains(tracker.getFirstDrId(), tracker.getLastDrId())) {
                return result(DRIdempotencyResult.DUPLICATE, endDRId, sourceUniqueId, 0);
            }
            if (seen != null && tracker.size() > 0 && seen.size() > 0 && tracker.getFirstDrId() > seen.getLastDrId() + 1) {
                return result(DRIdempotencyResult.GAP, endDRId, sourceUniqueId, 0);
            }
        }
        long[] rowCount = { 0 };
        for (byte[] log : logs) {
            DRBufferParser.parseByteBuffer(ByteBuffer.wrap(log).order(ByteOrder.LITTLE_ENDIAN), new DRBufferParser.Listener() {
                @Override
                public void event(DRBufferParser.Event e) throws Exception {
                    if (e instanceof DRBufferParser.UpdateRecord) {
                        DRBufferParser.UpdateRecord u = (DRBufferParser.UpdateRecord) e;
                        remove(u.tableHandle, u.oldRow.b());
                        add(u.tableHandle, u.row.b());
                        rowCount[0]++;
                    } else if (e instanceof DRBufferParser.InsertRecord) {
                        DRBufferParser.InsertRecord i = (DRBufferParser.InsertRecord) e;
                        add(i.tableHandle, i.row.b());
                        rowCount[0]++;
                    } else if (e instanceof DRBufferParser.DeleteRecord) {
                        DRBufferParser.DeleteRecord d = (DRBufferParser.DeleteRecord) e;
                        remove(d.tableHandle, d.row.b());
                        rowCount[0]++;
                    }
                    e.discard();
                }
            });
        }
        for (DRConsumerDrIdTracker tracker : trackers) {
            DRConsumerDrIdTracker.DRSiteDrIdTracker seen = applied.get(tracker.getProducerPartitionId());
            if (seen == null) {
                applied.put(tracker.getProducerPartitionId(), DRConsumerDrIdTracker.createSiteTracker(-1,
                        tracker.getFirstDrId(), tracker.getLastSpUniqueId(), tracker.getLastMpUniqueId(),
                        tracker.getProducerPartitionId()));
                seen = applied.get(tracker.getProducerPartitionId());
            }
            seen.mergeTracker(tracker);
        }
        m_applyCount++;
        return result(DRIdempotencyResult.SUCCESS, endDRId, sourceUniqueId, rowCount[0]);
    }

    private void add(long handle, ByteBuffer row) {
        ByteBuffer copy = ByteBuffer.allocate(row.remaining());
        copy.put(row.duplicate()).flip();
        m_rows.computeIfAbsent(handle, k -> new ArrayList<>()).add(copy);
    }

    private void remove(long handle, ByteBuffer row) {
        List<ByteBuffer> rows = m_rows.get(handle);
        if (rows != null) {
            rows.remove(row.duplicate());
        }
    }

    private ClientResponseImpl result(DRIdempotencyResult idempotency, long endDRId, long sourceUniqueId, long rows) {
        VoltTable t = new VoltTable(new ColumnInfo("END_DRID", VoltType.BIGINT),
                new ColumnInfo("SOURCE_UNIQUEID", VoltType.BIGINT), new ColumnInfo("LOCAL_UNIQUEID", VoltType.BIGINT),
                new ColumnInfo("ROW_COUNT", VoltType.BIGINT), new ColumnInfo("LATENCY_NANOS", VoltType.BIGINT));
        t.addRow(endDRId, sourceUniqueId, ++m_localUniqueId, rows, 0L);
        return success(new VoltTable[] { t }, idempotency.id());
    }

    /** Adds the rows of the flattened table ([int len][int header len][header][int n]{[int len][row]}) to the table's rows. */
    private synchronized ClientResponseImpl load(String tableName, VoltTable table) {
        long handle = m_loaded.computeIfAbsent(tableName, DRConsumerEngine::handle);
        ByteBuffer buf = table.getBuffer();
        buf.position(8 + buf.getInt(4));
        for (int n = buf.getInt(); n > 0; n--) {
            byte[] row = new byte[buf.getInt()];
            buf.get(row);
            add(handle, ByteBuffer.wrap(row));
        }
        return success(new VoltTable[] { new VoltTable(new ColumnInfo("MODIFIED_TUPLES", VoltType.BIGINT)) },
                (byte) 0);
    }

    /** @ResetDR: the applied trackers of the cluster (or of all, with -1) are forgotten. */
    private synchronized ClientResponseImpl reset(Object[] p) {
        int cluster = p.length > 1 && p[1] instanceof Number ? ((Number) p[1]).intValue() : -1;
        if (cluster < 0) {
            m_applied.clear();
        } else {
            m_applied.remove(cluster);
        }
        return result(DRIdempotencyResult.SUCCESS, -1, -1, 0);
    }

    /**
     * [int task type][task]. JAVA_GET_DRID_TRACKER ([int cluster or -1][int n]{[int pid]}) answers
     * (PARTITION_ID, TRACKERS) with, for the first local partition, [long sp][long mp][byte n]
     * {[byte cluster][u16 partition count][u16 n]{[int pid][site tracker]}}; the reset tasks forget.
     */
    private synchronized ClientResponseImpl executeTask(byte[] task) {
        VoltTable t = new VoltTable(new ColumnInfo("PARTITION_ID", VoltType.INTEGER),
                new ColumnInfo("TRACKERS", VoltType.VARBINARY));
        if (task.length == 2 && task[0] == ExecutionEngine.TaskType.RESET_DR_APPLIED_TRACKER_SINGLE.ordinal()) {
            // RESET_DR_APPLIED_TRACKER_SINGLE: [byte task type][byte cluster]
            m_applied.remove((int) task[1]);
            return success(new VoltTable[] { t }, (byte) 0);
        }
        ByteBuffer in = ByteBuffer.wrap(task);
        int type = in.getInt();
        if (type != ExecutionEngine.TaskType.JAVA_GET_DRID_TRACKER.ordinal()) {
            if (type == ExecutionEngine.TaskType.RESET_DR_APPLIED_TRACKER.ordinal()) {
                m_applied.clear();
            }
            // the other tasks (such as SET_DR_PROTOCOL_VERSION where the host does not produce) answer a STATUS of 0 (done)
            VoltTable status = new VoltTable(new ColumnInfo("STATUS", VoltType.BIGINT));
            status.addRow(0L);
            return success(new VoltTable[] { status }, (byte) 0);
        }
        int clusterFilter = in.getInt();
        int size = 8 + 8 + 1;
        long sp = -1, mp = -1;
        for (Map.Entry<Integer, Map<Integer, DRConsumerDrIdTracker.DRSiteDrIdTracker>> c : m_applied.entrySet()) {
            if (clusterFilter != -1 && clusterFilter != c.getKey()) {
                continue;
            }
            size += 1 + 2 + 2;
            for (DRConsumerDrIdTracker.DRSiteDrIdTracker tracker : c.getValue().values()) {
                size += 4 + tracker.getSerializedSize();
                sp = Math.max(sp, tracker.getLastSpUniqueId());
                mp = Math.max(mp, tracker.getLastMpUniqueId());
            }
        }
        ByteBuffer out = ByteBuffer.allocate(size);
        out.putLong(sp).putLong(mp);
        int clusters = out.position();
        out.put((byte) 0);
        byte n = 0;
        for (Map.Entry<Integer, Map<Integer, DRConsumerDrIdTracker.DRSiteDrIdTracker>> c : m_applied.entrySet()) {
            if (clusterFilter != -1 && clusterFilter != c.getKey()) {
                continue;
            }
            n++;
            out.put(c.getKey().byteValue());
            out.putChar((char) c.getValue().size());
            out.putChar((char) c.getValue().size());
            for (Map.Entry<Integer, DRConsumerDrIdTracker.DRSiteDrIdTracker> e : c.getValue().entrySet()) {
                out.putInt(e.getKey());
                e.getValue().serialize(out);
            }
        }
        out.put(clusters, n);
        if (!m_localPartitions.isEmpty()) {
            t.addRow(m_localPartitions.get(0), out.array());
        }
        return success(new VoltTable[] { t }, (byte) 0);
    }

    /** TABLE statistics: the rows per loaded table name (the applied logs name tables by handle only). */
    private class TableStats extends StatsSource {
        TableStats() {
            super(false);
        }

        @Override
        protected void populateColumnSchema(ArrayList<ColumnInfo> columns) {
            super.populateColumnSchema(columns);
            columns.add(new ColumnInfo("TABLE_NAME", VoltType.STRING));
            columns.add(new ColumnInfo("TUPLE_COUNT", VoltType.BIGINT));
        }

        @Override
        protected Iterator<Object> getStatsRowKeyIterator(boolean interval) {
            List<Object> keys = new ArrayList<>();
            synchronized (DRConsumerEngine.this) {
                keys.addAll(m_loaded.keySet());
            }
            return keys.iterator();
        }

        @Override
        protected int updateStatsRow(Object rowKey, Object[] rowValues) {
            int i = super.updateStatsRow(rowKey, rowValues);
            rowValues[i] = rowKey;
            synchronized (DRConsumerEngine.this) {
                rowValues[i + 1] = (long) m_rows.getOrDefault(m_loaded.get(rowKey), List.of()).size();
            }
            return i;
        }
    }
}
