/*
 * Stands in for the server core: the system procedures the topics gateway calls through the
 * internal connection (group blobs and committed offsets kept by the host, appends to opaque
 * topics), and the engine's part of topics backed by streams (a stream's default insert
 * procedure hands its rows to the export manager as the engine would).
 */
package org.galdevo.sysprocs;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.kafka.common.message.OffsetCommitRequestData.OffsetCommitRequestPartition;
import org.apache.kafka.common.message.OffsetCommitRequestData.OffsetCommitRequestTopic;
import org.apache.kafka.common.message.OffsetCommitResponseData;
import org.apache.kafka.common.message.OffsetCommitResponseData.OffsetCommitResponsePartition;
import org.apache.kafka.common.message.OffsetCommitResponseData.OffsetCommitResponseTopic;
import org.apache.kafka.common.message.OffsetFetchRequestData.OffsetFetchRequestTopic;
import org.apache.kafka.common.message.OffsetFetchResponseData;
import org.apache.kafka.common.message.OffsetFetchResponseData.OffsetFetchResponsePartition;
import org.apache.kafka.common.message.OffsetFetchResponseData.OffsetFetchResponseTopic;
import org.apache.kafka.common.protocol.ByteBufferAccessor;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.protocol.Message;
import org.apache.kafka.common.protocol.ObjectSerializationCache;
import org.apache.kafka.common.record.MutableRecordBatch;
import org.apache.kafka.common.record.MemoryRecords;
import org.galdevo.ClientInterface;
import org.galdevo.ClientResponseImpl;
import org.galdevo.GaldeVo;
import org.galdevo.GaldeVoInterface;
import org.galdevo.TableType;
import org.galdevo.TheHashinator;
import org.galdevo.VoltTable;
import org.galdevo.VoltType;
import org.galdevo.catalog.Column;
import org.galdevo.catalog.Procedure;
import org.galdevo.catalog.Table;
import org.galdevo.client.ClientResponse;
import org.galdevo.e3.E3ExportDataSource;
import org.galdevo.e3.E3ExportManager;
import org.galdevo.e3.consumer.E3TopicPartition;
import org.galdevo.export.ExportRowEncoder;
import org.galdevo.export.StreamBlock;
import org.galdevo.types.TimestampType;
import org.voltcore.memory.DBBPool;
import org.voltcore.utils.Pair;

public class TopicsProcedures {
    /** Status that tells the gateway to drop the request without an answer. */
    static final byte ABORT_WITHOUT_RESPONSE = -3;

    /** A committed offset of a group for one topic partition. */
    static final class CommittedOffset {
        final long m_offset;
        final int m_leaderEpoch;
        final String m_metadata;
        final long m_commitTimeMs;

        CommittedOffset(long offset, int leaderEpoch, String metadata, long commitTimeMs) {
            m_offset = offset;
            m_leaderEpoch = leaderEpoch;
            m_metadata = metadata;
            m_commitTimeMs = commitTimeMs;
        }
    }

    /** group id to stored group blob */
    private final NavigableMap<String, byte[]> m_groups = new TreeMap<>();
    /** group id to topic to partition to committed offset */
    private final Map<String, Map<String, NavigableMap<Integer, CommittedOffset>>> m_offsets = new HashMap<>();
    /** next export sequence number per stream and partition, as the engine counts them */
    private final Map<Pair<String, Integer>, AtomicLong> m_streamSeqs = new ConcurrentHashMap<>();
    private final GaldeVoInterface m_host;

    private TopicsProcedures(GaldeVoInterface host) {
        m_host = host;
    }

    /** Registers the topics system procedures and the insert procedures of the catalog's streams. */
    public static TopicsProcedures register(GaldeVoInterface host) {
        TopicsProcedures procs = new TopicsProcedures(host);
        ClientInterface ci = host.getClientInterface();
        ci.registerProcedure("@TopicDirectInsertSP", procs::directInsert);
        ci.registerProcedure("@StoreTopicsGroup", (user, params) -> procs.storeGroup((String) params[0], (byte[]) params[1]));
        ci.registerProcedure("@FetchTopicsGroups", procs::fetchGroups);
        ci.registerProcedure("@DeleteTopicsGroup", (user, params) -> procs.deleteGroup((String) params[0]));
        ci.registerProcedure("@DeleteExpiredTopicsOffsets",
                (user, params) -> procs.deleteExpiredOffsets((TimestampType) params[0]));
        ci.registerProcedure("@CommitTopicsGroupOffsets", (user, params) -> procs.commitOffsets(
                (String) params[0], ((Number) params[1]).shortValue(), (byte[]) params[2]));
        ci.registerProcedure("@FetchTopicsGroupOffsets", (user, params) -> procs.fetchOffsets(
                (String) params[0], ((Number) params[1]).shortValue(), (byte[]) params[2]));
        procs.registerStreamInserts();
        return procs;
    }

    /** The default insert procedure of each stream of the catalog ("STREAM.insert") inserts its rows into the stream. */
    public void registerStreamInserts() {
        if (m_host.getCatalogContext() == null) {
            return;
        }
        for (Procedure proc : m_host.getCatalogContext().database.getProcedures()) {
            String name = proc.getTypeName();
            if (!proc.getDefaultproc() || !name.endsWith(".insert")) {
                continue;
            }
            Table table = m_host.getCatalogContext().database.getTables().get(name.substring(0, name.length() - 7));
            if (table != null && TableType.isStream(table.getTabletype())) {
                m_host.getClientInterface().registerProcedure(name,
                        (user, partition, params) -> insertIntoStream(table, partition, params));
            }
        }
    }

    private static ClientResponseImpl success(VoltTable... results) {
        return new ClientResponseImpl(ClientResponse.SUCCESS, results, null);
    }

    /**
     * The engine's part: the rows (the parameters, or each row of a batch table) become rows of the
     * stream on the partition, numbered on from the last sequence number, and are pushed to the
     * export manager as one block.
     */
    private ClientResponseImpl insertIntoStream(Table stream, int partition, Object[] params) {
        List<Object[]> rows = new ArrayList<>();
        if (params.length == 1 && params[0] instanceof VoltTable) {
            VoltTable batch = (VoltTable) params[0];
            batch.resetRowPosition();
            while (batch.advanceRow()) {
                rows.add(batch.getRowObjects());
            }
        }
        else {
            rows.add(params);
        }
        List<Column> columns = new ArrayList<>();
        stream.getColumns().forEach(columns::add);
        columns.sort((a, b) -> Integer.compare(a.getIndex(), b.getIndex()));
        List<VoltType> types = new ArrayList<>();
        for (Column c : columns) {
            types.add(VoltType.get((byte) c.getType()));
        }
        int target = Math.max(partition, 0);
        long startSeq = m_streamSeqs.computeIfAbsent(Pair.of(stream.getTypeName(), target), k -> {
            // the engine numbers on after the last sequence number the stream partition recovered
            E3ExportDataSource source = ((E3ExportManager) GaldeVo.getExportManager())
                    .getSource(new E3TopicPartition(k.getFirst(), target));
            return new AtomicLong(source == null ? 1 : source.getTupleCount() + 1);
        }).getAndAdd(rows.size());
        long now = System.currentTimeMillis();
        GaldeVo.getExportManager().pushBuffer(target, stream.getTypeName(), startSeq, startSeq + rows.size() - 1,
                rows.size(), ExportRowEncoder.uniqueId(now, target), 0,
                ExportRowEncoder.encode(startSeq, ExportRowEncoder.uniqueId(now, target), now, target, types, rows));
        VoltTable count = new VoltTable(new VoltTable.ColumnInfo("modified_tuples", VoltType.BIGINT));
        count.addRow((long) rows.size());
        return success(count);
    }

    /**
     * Appends a Kafka record batch to the opaque topic's partition: the batches are renumbered
     * from the topic's next offset. Answers (tupleCount, firstOffset, startOffset).
     */
    private ClientResponseImpl directInsert(org.galdevo.auth.AuthUser user, int partition, Object[] params) {
        String topic = (String) params[0];
        byte[] batch = (byte[]) params[1];
        int target = Math.max(partition, 0);
        ByteBuffer data = ByteBuffer.allocate(StreamBlock.HEADER_SIZE + batch.length).order(ByteOrder.LITTLE_ENDIAN);
        data.position(StreamBlock.HEADER_SIZE);
        data.put(batch);
        data.flip();
        ByteBuffer records = data.duplicate().order(ByteOrder.BIG_ENDIAN);
        records.position(StreamBlock.HEADER_SIZE);
        long offset = GaldeVo.getExportManager().getNextOpaqueTopicOffset(target, topic);
        long count = 0;
        for (MutableRecordBatch b : MemoryRecords.readableRecords(records.slice()).batches()) {
            b.setLastOffset(offset + count + b.lastOffset() - b.baseOffset());
            count += b.lastOffset() - b.baseOffset() + 1;
        }
        Pair<Long, Long> result = GaldeVo.getExportManager().pushOpaqueTopicBuffer(target, topic, count,
                ExportRowEncoder.uniqueId(System.currentTimeMillis(), target), DBBPool.wrapBB(data));
        if (result == null) {
            return new ClientResponseImpl(ClientResponse.UNEXPECTED_FAILURE, new VoltTable[0],
                    "Unable to append to topic " + topic + " partition " + target);
        }
        VoltTable t = new VoltTable(new VoltTable.ColumnInfo("TUPLE_COUNT", VoltType.BIGINT),
                new VoltTable.ColumnInfo("FIRST_OFFSET", VoltType.BIGINT),
                new VoltTable.ColumnInfo("START_OFFSET", VoltType.BIGINT));
        t.addRow(count, result.getSecond(), result.getFirst());
        return success(t);
    }

    private synchronized ClientResponseImpl storeGroup(String groupId, byte[] blob) {
        m_groups.put(groupId, blob);
        return success();
    }

    /**
     * A page of the groups of the partition after the given id: one varbinary column whose rows
     * join into the group count then the blobs. App status 0 marks the last page.
     */
    private synchronized ClientResponseImpl fetchGroups(org.galdevo.auth.AuthUser user, int partition,
            Object[] params) {
        int max = ((Number) params[0]).intValue();
        String after = (String) params[1];
        List<byte[]> page = new ArrayList<>();
        boolean more = false;
        for (Map.Entry<String, byte[]> e : (after == null ? m_groups : m_groups.tailMap(after, false)).entrySet()) {
            if (partition >= 0 && TheHashinator.getCurrentHashinator()
                    .getHashedPartitionForParameter(VoltType.STRING, e.getKey()) != partition) {
                continue;
            }
            if (page.size() == max) {
                more = true;
                break;
            }
            page.add(e.getValue());
        }
        VoltTable t = new VoltTable(new VoltTable.ColumnInfo("GROUPS", VoltType.VARBINARY));
        t.addRow((Object) ByteBuffer.allocate(Integer.BYTES).putInt(page.size()).array());
        for (byte[] blob : page) {
            t.addRow((Object) blob);
        }
        return new ClientResponseImpl(ClientResponse.SUCCESS, (byte) (more ? 1 : 0), null, new VoltTable[] {t}, null);
    }

    private synchronized ClientResponseImpl deleteGroup(String groupId) {
        m_groups.remove(groupId);
        m_offsets.remove(groupId);
        return success();
    }

    /** Drops the offsets committed before the time. */
    private synchronized ClientResponseImpl deleteExpiredOffsets(TimestampType olderThan) {
        long cutoffMs = olderThan.asApproximateJavaDate().getTime();
        for (Map<String, NavigableMap<Integer, CommittedOffset>> topics : m_offsets.values()) {
            for (NavigableMap<Integer, CommittedOffset> partitions : topics.values()) {
                partitions.values().removeIf(o -> o.m_commitTimeMs < cutoffMs);
            }
            topics.values().removeIf(Map::isEmpty);
        }
        m_offsets.values().removeIf(Map::isEmpty);
        return success();
    }

    /** One row holding the response body for the version without its leading throttle time. */
    private static ClientResponseImpl body(Message response, short version, boolean hasThrottle) {
        ObjectSerializationCache cache = new ObjectSerializationCache();
        ByteBuffer buf = ByteBuffer.allocate(response.size(cache, version));
        response.write(new ByteBufferAccessor(buf), cache, version);
        buf.flip();
        if (hasThrottle) {
            buf.position(Integer.BYTES);
        }
        byte[] bytes = new byte[buf.remaining()];
        buf.get(bytes);
        VoltTable t = new VoltTable(new VoltTable.ColumnInfo("BODY", VoltType.VARBINARY));
        t.addRow((Object) bytes);
        return success(t);
    }

    /** Stores the offsets of the OFFSET_COMMIT topics array (request bytes after the group fields). */
    private synchronized ClientResponseImpl commitOffsets(String groupId, short version, byte[] requestTopics) {
        ByteBufferAccessor in = new ByteBufferAccessor(ByteBuffer.wrap(requestTopics));
        int count = in.readInt();
        OffsetCommitResponseData response = new OffsetCommitResponseData();
        long now = System.currentTimeMillis();
        for (int i = 0; i < count; i++) {
            OffsetCommitRequestTopic topic = new OffsetCommitRequestTopic(in, version);
            OffsetCommitResponseTopic rt = new OffsetCommitResponseTopic().setName(topic.name());
            NavigableMap<Integer, CommittedOffset> stored = m_offsets.computeIfAbsent(groupId, g -> new TreeMap<>())
                    .computeIfAbsent(topic.name(), t -> new TreeMap<>());
            for (OffsetCommitRequestPartition p : topic.partitions()) {
                stored.put(p.partitionIndex(),
                        new CommittedOffset(p.committedOffset(), p.committedLeaderEpoch(), p.committedMetadata(), now));
                rt.partitions().add(new OffsetCommitResponsePartition().setPartitionIndex(p.partitionIndex())
                        .setErrorCode(Errors.NONE.code()));
            }
            response.topics().add(rt);
        }
        return body(response, version, version >= 3);
    }

    /** Answers the OFFSET_FETCH topics array (null for all the group's topics) with the committed offsets. */
    private synchronized ClientResponseImpl fetchOffsets(String groupId, short version, byte[] requestTopics) {
        ByteBufferAccessor in = new ByteBufferAccessor(ByteBuffer.wrap(requestTopics));
        int count = in.readInt();
        Map<String, NavigableMap<Integer, CommittedOffset>> stored = m_offsets.getOrDefault(groupId, new TreeMap<>());
        Map<String, List<Integer>> wanted = new TreeMap<>();
        if (count < 0) {
            stored.forEach((t, parts) -> wanted.put(t, new ArrayList<>(parts.keySet())));
        }
        for (int i = 0; i < count; i++) {
            OffsetFetchRequestTopic topic = new OffsetFetchRequestTopic(in, version);
            wanted.put(topic.name(), topic.partitionIndexes());
        }
        OffsetFetchResponseData response = new OffsetFetchResponseData();
        wanted.forEach((name, partitions) -> {
            OffsetFetchResponseTopic rt = new OffsetFetchResponseTopic().setName(name);
            for (int p : partitions) {
                CommittedOffset o = stored.getOrDefault(name, new TreeMap<>()).get(p);
                rt.partitions().add(new OffsetFetchResponsePartition().setPartitionIndex(p)
                        .setCommittedOffset(o == null ? -1 : o.m_offset)
                        .setCommittedLeaderEpoch(o == null ? -1 : o.m_leaderEpoch)
                        .setMetadata(o == null ? "" : o.m_metadata));
            }
            response.topics().add(rt);
        });
        return body(response, version, version >= 3);
    }
}
