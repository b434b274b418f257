/*
 * Runs an E3ExportManager end to end against a CSV file export client. Each test builds a catalog
 * in which stream S is exported to target T, starts a host and its manager, pushes encoded row
 * buffers for partition 0, and waits for the output file and the export statistics to reach the
 * expected state. Hosts, managers and executor factories are recorded in start order in shared
 * lists, so stop() can shut them down in reverse after each test. m_joinPort makes a later host
 * join the first one's cluster. Other tests cover gaps and their release, restarts on the same
 * directories, gap filling from a replica, and the gap slicers for row blocks and encoded-topic
 * blocks.
 */
package org.galdevo.e3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.apache.kafka.common.record.CompressionType;
import org.apache.kafka.common.record.MemoryRecords;
import org.apache.kafka.common.record.Record;
import org.apache.kafka.common.record.SimpleRecord;
import org.galdevo.CatalogContext;
import org.galdevo.ClientInterface;
import org.galdevo.SnapshotCompletionMonitor;
import org.galdevo.StatsSelector;
import org.galdevo.VoltTable;
import org.galdevo.client.SyncCallback;
import org.galdevo.export.ExportDataSource;
import org.galdevo.export.StreamControlOperation;
import org.galdevo.ExportStatsRow;
import org.galdevo.GaldeVo;
import org.galdevo.RealGaldeVo;
import org.galdevo.TableType;
import org.galdevo.VoltType;
import org.galdevo.catalog.Catalog;
import org.galdevo.catalog.Column;
import org.galdevo.catalog.Connector;
import org.galdevo.catalog.ConnectorProperty;
import org.galdevo.catalog.Database;
import org.galdevo.catalog.Table;
import org.galdevo.compiler.deploymentfile.DeploymentType;
import org.galdevo.compiler.deploymentfile.ExportType;
import org.galdevo.catalog.Topic;
import org.galdevo.e3.consumer.E3TopicPartition;
import org.galdevo.e3.consumer.PollStatus;
import org.galdevo.e3.topics.EncodedTopicGapSlicer;
import org.galdevo.export.ExportRowEncoder;
import org.galdevo.export.StreamBlock;
import org.galdevo.exportclient.ExportRow;
import org.galdevo.exportclient.ExportRowSchema;
import org.galdevo.utils.BinaryDequeReader;
import org.galdevo.utils.PbdSegmentName;

import com.google_voltpatches.common.collect.Range;
import org.galdevo.exportclient.CsvFileExportClient;
import org.galdevo.iv2.Cartographer;
import org.galdevo.utils.CatalogUtil;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.voltcore.utils.CoreUtils;

public class E3ExportManagerTest {
    /**
     * Column types of S in column order, ID as BIGINT and NAME as STRING; push and the slicer
     * tests encode their rows with these.
     */
    static final List<VoltType> TYPES = Arrays.asList(VoltType.BIGINT, VoltType.STRING);

    @TempDir
    Path m_dir;
    final List<RealGaldeVo> m_hosts = new ArrayList<>();
    final List<E3ExportManager> m_managers = new ArrayList<>();
    final List<E3ExecutorFactory> m_factories = new ArrayList<>();

    /** A stream S(ID BIGINT, NAME VARCHAR) exported to target T by the given client writing to out. */
    static Catalog catalog(boolean enabled, String clientClass, File out) {
        Catalog catalog = new Catalog();
        // Creates the cluster and database nodes that CatalogUtil.getDatabase then looks up.
        catalog.execute("add / clusters cluster\nadd /clusters[cluster] databases database");
        Database db = CatalogUtil.getDatabase(catalog);
        Table stream = db.getTables().add("S");
        stream.setTabletype(TableType.STREAM.get());
        for (int i = 0; i < TYPES.size(); i++) {
            // Index 0 becomes ID and index 1 becomes NAME, in the same order as TYPES.
            Column c = stream.getColumns().add(i == 0 ? "ID" : "NAME");
            c.setIndex(i);
            c.setType(TYPES.get(i).getValue());
            c.setNullable(true);
        }
        Connector conn = db.getConnectors().add("T");
        conn.setEnabled(enabled);
        conn.setThreadpoolname("");
        // Ties stream S to connector T; the client class and the output path are given as
        // connector properties.
        conn.getTableinfo().add("S").setTable(stream);
        property(conn, "__EXPORT_TO_TYPE__", clientClass);
        property(conn, "file", out.getAbsolutePath());
        return catalog;
    }

    static void property(Connector conn, String name, String value) {
        ConnectorProperty p = conn.getConfig().add(name);
        p.setName(name);
        p.setValue(value);
    }

    /** Starts host hostId with the catalog and its export manager as the host does, leading partition 0. */
    E3ExportManager start(int hostId, Catalog catalog, File root, boolean leader) throws Exception {
        return start(hostId, catalog, root, leader, m -> { });
    }

    /** A second host of the first one's cluster (its ZooKeeper), holding a replica of partition 0. */
    E3ExportManager startReplica(Catalog catalog, File root) throws Exception {
        RealGaldeVo first = m_hosts.get(0);
        E3ExportManager firstManager = m_managers.get(0);
        // Stores the first host's ZooKeeper port so that the nested start() makes host 1 join that
        // cluster.
        m_joinPort = first.getHostMessenger().getZKPort();
        E3ExportManager replica = start(1, catalog, root, false);
        // This process runs both hosts; the first one stays the running host.
        GaldeVo.setInstance(first);
        GaldeVo.setExportManager(firstManager);
        GaldeVo.setE3ExecutorFactoryInstance(m_factories.get(0));
        return replica;
    }

    /**
     * Port of the cluster that a newly started host joins; -1 means the host starts on its own,
     * and stop() resets it to that.
     */
    int m_joinPort = -1;

    E3ExportManager start(int hostId, Catalog catalog, File root, boolean leader,
            java.util.function.Consumer<E3ExportManager> afterInitialize) throws Exception {
        DeploymentType deployment = new DeploymentType();
        ExportType export = new ExportType();
        export.setDefaultpoolsize(2);
        deployment.setExport(export);
        RealGaldeVo host = new RealGaldeVo(hostId);
        m_hosts.add(host);
        host.setRoot(root);
        // Each host's cartographer maps only partition 0 to that host.
        host.setCartographer(new Cartographer(hostId, Set.of(0)));
        if (m_joinPort >= 0) {
            host.getHostMessenger().joinCluster(m_joinPort);
        }
        CatalogContext context = new CatalogContext(catalog, deployment, null, 1, 1);
        host.initialize(context);
        E3ExportManager manager = new E3ExportManager(hostId, new GaldeVo.Configuration(), context, host.getHostMessenger());
        m_managers.add(manager);
        // The factory is read right after the manager is built, while it is the current instance,
        // so that startReplica and stop() can reinstall it after a later start replaces it.
        m_factories.add(GaldeVo.getE3ExecutorFactory());
        GaldeVo.setExportManager(manager);
        // Partition 0 is initialized on site 0; afterInitialize runs before the listeners and
        // polling start, which restart() uses to set the recovered sequence number of S.
        manager.initialize(context, Map.of(0, 0), false);
        afterInitialize.accept(manager);
        // Registering the stats source is what makes @Statistics EXPORT return this manager's
        // rows.
        host.getStatsAgent().registerGlobalStatsSource(StatsSelector.EXPORT, manager.getExportStats());
        manager.startListeners(host.getClientInterface());
        manager.startPolling(context);
        // A host started without leading can receive pushed rows before lead() is called, which is
        // how the gap tests push rows out of order.
        if (leader) {
            lead(hostId);
        }
        return manager;
    }

    /** Makes the host the leader of partition 0, as the repair does. */
    void lead(int hostId) {
        // Reports repair of partition 0 as completed, with the HSId of site 0 on that host.
        m_hosts.get(hostId).getClientInterface().repairCompleted(0, CoreUtils.getHSIdFromHostAndSite(hostId, 0));
    }

    static void push(E3ExportManager manager, long startSeq, Object[]... rows) {
        long now = System.currentTimeMillis();
        // The end sequence number is startSeq plus the row count minus one; for example, push(m,
        // 2, r2, r3) covers seqs 2 to 3.
        manager.pushBuffer(0, "S", startSeq, startSeq + rows.length - 1, rows.length,
                ExportRowEncoder.uniqueId(now, 0), 0,
                ExportRowEncoder.encode(startSeq, 100 + startSeq, now, 0, TYPES, Arrays.asList(rows)));
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 10 seconds; on a timeout the assertion message includes a
        // frame of the current stack.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, () -> "timed out " + Thread.currentThread().getStackTrace()[2]);
            Thread.sleep(20);
        }
    }

    static List<String> lines(File f) {
        try {
            // A file that has not been created yet reads as no lines, so waitFor can poll before
            // the client writes anything.
            return f.exists() ? Files.readAllLines(f.toPath()) : Collections.emptyList();
        } catch (Exception e) {
            // Wraps the checked exception so that lines can be called from inside lambdas.
            throw new RuntimeException(e);
        }
    }

    static ExportStatsRow stats(E3ExportManager manager) {
        List<ExportStatsRow> rows = manager.getStats(false);
        // Each test's stream has one target and one partition, so exactly one stats row is
        // expected and anything else fails with the rows printed.
        assertEquals(1, rows.size(), rows.toString());
        return rows.get(0);
    }

    @AfterEach
    void stop() throws Exception {
        // Shuts down in reverse start order, putting each manager's own executor factory back
        // first so that its shutdown uses that factory.
        for (int i = m_managers.size() - 1; i >= 0; i--) {
            GaldeVo.setE3ExecutorFactoryInstance(m_factories.get(i));
            m_managers.get(i).shutdown();
        }
        for (int i = m_hosts.size() - 1; i >= 0; i--) {
            m_hosts.get(i).getCartographer().shutdown();
            m_hosts.get(i).shutdown();
        }
        m_joinPort = -1;
        // Clears the global manager so that the next test starts with none.
        GaldeVo.setExportManager(null);
    }

    @Test
    void rowsPushedForAStreamReachTheTargetInOrder() throws Exception {
        File out = m_dir.resolve("out.csv").toFile();
        E3ExportManager manager = start(0, catalog(true, CsvFileExportClient.class.getName(), out), m_dir.toFile(), true);
        push(manager, 1, new Object[] {1L, "a"}, new Object[] {2L, null});
        // Seq 3 follows directly after the first buffer's seqs 1 to 2, so no gap forms.
        push(manager, 3, new Object[] {3L, "c,d"});

        waitFor(() -> lines(out).size() == 3);
        // Row 2's null NAME is written as an empty quoted field, and the comma in "c,d" stays
        // inside the quotes.
        assertEquals(Arrays.asList("\"1\",\"a\"", "\"2\",\"\"", "\"3\",\"c,d\""), lines(out));
        waitFor(() -> stats(manager).m_tuplesPending == 0);
    }

    @Test
    void statisticsReportTuplesPendingAndStatusPerTargetAndPartition() throws Exception {
        File out = m_dir.resolve("out.csv").toFile();
        E3ExportManager manager = start(0, catalog(true, CsvFileExportClient.class.getName(), out), m_dir.toFile(), true);
        push(manager, 1, new Object[] {1L, "a"}, new Object[] {2L, "b"});
        // Both the tuple count and zero pending are awaited, so the row checked below is read only
        // after delivery.
        waitFor(() -> stats(manager).m_tupleCount == 2 && stats(manager).m_tuplesPending == 0);

        ExportStatsRow row = stats(manager);
        assertEquals(Arrays.asList(0, "S", "T", 2L, "ACTIVE"),
                Arrays.asList(row.m_partitionId, row.m_sourceName, row.m_exportTarget, row.m_tupleCount, row.m_status));

        SyncCallback cb = new SyncCallback();
        ClientInterface ci = GaldeVo.instance().getClientInterface();
        // Runs @Statistics EXPORT through the internal connection, so the same values are checked
        // in the system procedure's result table.
        assertTrue(ci.getInternalConnectionHandler().callProcedure(ci.getInternalUser(), false, -1, cb,
                "@Statistics", "EXPORT", 0));
        cb.waitForResponse();
        VoltTable t = cb.getResponse().getResults()[0];
        assertEquals(1, t.getRowCount());
        t.advanceRow();
        assertEquals(Arrays.asList("S", "T", 2L, 0L, "ACTIVE"), Arrays.asList(t.getString("SOURCE"),
                t.getString("TARGET"), t.getLong("TUPLE_COUNT"), t.getLong("TUPLE_PENDING"), t.getString("STATUS")));
    }

    static VoltTable controlResults() {
        return new VoltTable(new VoltTable.ColumnInfo("SOURCE", VoltType.STRING),
                new VoltTable.ColumnInfo("TARGET", VoltType.STRING),
                new VoltTable.ColumnInfo("PARTITION_ID", VoltType.BIGINT),
                new VoltTable.ColumnInfo("STATUS", VoltType.STRING),
                new VoltTable.ColumnInfo("REASON", VoltType.STRING));
    }

    @Test
    void releaseMovesPastAGapAndAnUnknownStreamFails() throws Exception {
        File out = m_dir.resolve("out.csv").toFile();
        // The host does not lead yet, so seqs 1 and 4 can be stored with 2 and 3 missing; once it
        // leads, the reader stops at the gap, and BLOCKED with a queue gap of 2 follows.
        E3ExportManager manager = start(0, catalog(true, CsvFileExportClient.class.getName(), out), m_dir.toFile(), false);
        push(manager, 1, new Object[] {1L, "a"});
        push(manager, 4, new Object[] {4L, "d"});
        lead(0);
        waitFor(() -> "BLOCKED".equals(stats(manager).m_status));
        assertEquals(2, stats(manager).m_queueGap);

        VoltTable results = controlResults();
        // Lower-case stream and target names still match S and T; the release moves the reader
        // past seqs 2 and 3, so row 4 follows row 1 in the file.
        manager.processExportControl("s", List.of("t"), StreamControlOperation.RELEASE, results);
        results.advanceRow();
        assertEquals(Arrays.asList("S", 0L, "SUCCESS"),
                Arrays.asList(results.getString(0), results.getLong(2), results.getString(3)));
        waitFor(() -> lines(out).size() == 2);
        assertEquals(Arrays.asList("\"1\",\"a\"", "\"4\",\"d\""), lines(out));

        results = controlResults();
        // An unknown stream adds a FAILED row to the results rather than throwing.
        manager.processExportControl("NOPE", List.of("T"), StreamControlOperation.RELEASE, results);
        results.advanceRow();
        assertEquals("FAILED", results.getString(3));
    }

    /** Stops the managers and starts host 0's again on the same directories, recovering up to seqNo. */
    private E3ExportManager restart(File out, long seqNo) throws Exception {
        // Runs the normal teardown, then empties the lists so that the new host is index 0 again.
        stop();
        m_managers.clear();
        m_factories.clear();
        m_hosts.clear();
        // The recovery of partition 0 of S up to seqNo is set in afterInitialize, before polling
        // begins.
        return start(0, catalog(true, CsvFileExportClient.class.getName(), out), m_dir.toFile(), true,
                m -> m.updateInitialExportStateToSeqNo(0, "S", ExportDataSource.StreamStartAction.RECOVER,
                        Map.of(0, new SnapshotCompletionMonitor.ExportSnapshotTuple(0, seqNo, 1))));
    }

    @Test
    void aNewManagerOnTheSameDirectoriesResumesAfterTheLastAckedRow() throws Exception {
        File out = m_dir.resolve("out.csv").toFile();
        E3ExportManager first = start(0, catalog(true, CsvFileExportClient.class.getName(), out), m_dir.toFile(), true);
        push(first, 1, new Object[] {1L, "a"}, new Object[] {2L, "b"});
        waitFor(() -> stats(first).m_tupleCount == 2 && stats(first).m_tuplesPending == 0);
        // The restart recovers the last sequence number pushed, as the snapshot and log replay would.
        E3ExportManager second = restart(out, 2);
        // Seq 3 follows directly after the recovered seq 2, so no row is written twice.
        push(second, 3, new Object[] {3L, "c"});
        waitFor(() -> lines(out).size() >= 3 && stats(second).m_tupleCount == 3 && stats(second).m_tuplesPending == 0);
        assertEquals(Arrays.asList("\"1\",\"a\"", "\"2\",\"b\"", "\"3\",\"c\""), lines(out));
    }

    @Test
    void rowsPushedButNotCommittedAreExportedAgainAfterARestart() throws Exception {
        File out = m_dir.resolve("out.csv").toFile();
        E3ExportManager first = start(0, catalog(true, CsvFileExportClient.class.getName(), out), m_dir.toFile(), true);
        long now = System.currentTimeMillis();
        // Three rows are pushed in a single buffer that starts at seq 1.
        first.pushBuffer(0, "S", 1, 1, 3, ExportRowEncoder.uniqueId(now, 0), 0, ExportRowEncoder.encode(1, 101, now, 0,
                TYPES, Arrays.asList(new Object[] {1L, "a"}, new Object[] {2L, "b"}, new Object[] {3L, "c"})));
        waitFor(() -> stats(first).m_tupleCount == 3 && stats(first).m_tuplesPending == 0);
        // Only row 1 was committed: the restart recovers it and the log replay pushes rows 2 and 3 again.
        E3ExportManager second = restart(out, 1);
        push(second, 2, new Object[] {2L, "b"}, new Object[] {3L, "c"});
        waitFor(() -> lines(out).size() >= 5 && stats(second).m_tupleCount == 3 && stats(second).m_tuplesPending == 0);
        // Rows 2 and 3 reach the file a second time, after the first three, so it ends with five
        // lines.
        assertEquals(Arrays.asList("\"1\",\"a\"", "\"2\",\"b\"", "\"3\",\"c\"", "\"2\",\"b\"", "\"3\",\"c\""),
                lines(out));
    }

    @Test
    void aGapOfTheLeaderIsFilledFromAReplica() throws Exception {
        File out = m_dir.resolve("out.csv").toFile();
        Catalog catalog = catalog(true, CsvFileExportClient.class.getName(), out);
        // The leader and the replica get separate roots, h0 and h1, but both are configured to
        // write to the same output file.
        E3ExportManager leader = start(0, catalog, m_dir.resolve("h0").toFile(), false);
        E3ExportManager replica = startReplica(catalog(true, CsvFileExportClient.class.getName(), out),
                m_dir.resolve("h1").toFile());
        // The replica holds seqs 1 to 4, while the leader gets only seqs 1 and 4; once it leads,
        // it finds the gap 2..3 and fills it from the replica's rows.
        push(replica, 1, new Object[] {1L, "a"});
        push(replica, 2, new Object[] {2L, "b"}, new Object[] {3L, "c"});
        push(replica, 4, new Object[] {4L, "d"});
        push(leader, 1, new Object[] {1L, "a"});
        push(leader, 4, new Object[] {4L, "d"});
        lead(0);

        waitFor(() -> lines(out).size() == 4 && stats(leader).m_tuplesPending == 0);
        assertEquals(Arrays.asList("\"1\",\"a\"", "\"2\",\"b\"", "\"3\",\"c\"", "\"4\",\"d\""), lines(out));
        // the leader's acks reach the replica, which releases its rows too
        waitFor(() -> stats(replica).m_tuplesPending == 0);
    }

    @Test
    void aDisabledConnectorExportsNothing() throws Exception {
        File out = m_dir.resolve("out.csv").toFile();
        E3ExportManager manager = start(0, catalog(false, CsvFileExportClient.class.getName(), out), m_dir.toFile(), true);
        push(manager, 1, new Object[] {1L, "a"});
        waitFor(() -> stats(manager).m_tupleCount == 1);
        ExportStatsRow row = stats(manager);
        // With the connector disabled, the row has no target, the host is not in the exporting
        // role, the pushed row stays pending, and no file is ever created.
        assertEquals(Arrays.asList("", "FALSE", 1L), Arrays.asList(row.m_exportTarget, row.m_exportingRole, row.m_tuplesPending));
        assertFalse(out.exists());
    }

    @Test
    void anExportClientThatCannotBeLoadedFailsTheInitialization() {
        File out = m_dir.resolve("out.csv").toFile();
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> start(0, catalog(true, "org.galdevo.NoSuchClient", out), m_dir.toFile(), true));
        // The ClassNotFoundException arrives wrapped twice inside the thrown exception.
        assertTrue(e.getCause().getCause() instanceof ClassNotFoundException, e.toString());
    }

    @Test
    void aSlicedBlockKeepsTheLastRowOfTheRange() throws Exception {
        List<Object[]> rows = new ArrayList<>();
        for (long i = 10; i <= 20; i++) {
            rows.add(new Object[] {i, "r" + i});
        }
        // Eleven rows with IDs 10 to 20 form one block that covers seqs 10 to 20.
        StreamBlock block = new StreamBlock(BinaryDequeReader.Entry.wrap(ExportRowEncoder.encode(10, 1, 0, 0, TYPES, rows)),
                10, 20, 11, 0);
        // Slicing to 13..15 keeps seqs 13, 14 and 15, including the upper bound.
        StreamBlock slice = ExportGapSlicer.INSTANCE.slice(block, block.unreleasedContainer().b(), 13, 15, "S", 0);

        ByteBuffer b = slice.unreleasedContainer().b().order(ByteOrder.LITTLE_ENDIAN);
        ExportRowSchema schema = new ExportRowSchema("S", Arrays.asList("ID", "NAME"), TYPES, 0, 1, 1);
        List<Object> ids = new ArrayList<>();
        while (b.hasRemaining()) {
            // Skips the int that precedes each encoded row.
            b.getInt();
            // The ID compared below is read from index 6 of the decoded values.
            ids.add(ExportRow.decodeRow(schema, 0, b).values[6]);
        }
        assertEquals(Arrays.asList(13L, 14L, 15L), ids);
        assertEquals(3, slice.rowCount());
    }

    @Test
    void aSlicedEncodedTopicBlockKeepsItsKeylessRecords() throws Exception {
        SimpleRecord[] records = new SimpleRecord[11];
        for (int i = 0; i < records.length; i++) {
            records[i] = new SimpleRecord(("r" + (10 + i)).getBytes(StandardCharsets.UTF_8));
        }
        // Kafka records with offsets 10 to 20, values r10 to r20, and no keys.
        ByteBuffer encoded = MemoryRecords.withRecords(10, CompressionType.NONE, records).buffer();
        // The records are placed after a StreamBlock header of HEADER_SIZE bytes, and flip returns
        // the position to 0.
        ByteBuffer data = ByteBuffer.allocate(StreamBlock.HEADER_SIZE + encoded.remaining());
        data.position(StreamBlock.HEADER_SIZE);
        data.put(encoded).flip();
        StreamBlock block = new StreamBlock(GapSlicer.bufferAsEntry(data), 10, 20, 11, 0);
        // Only offsets 13 to 15 remain, and each kept record keeps its own offset and value.
        StreamBlock slice = EncodedTopicGapSlicer.INSTANCE.slice(block, block.unreleasedContainer().b(), 13, 15, "T", 0);

        List<String> kept = new ArrayList<>();
        for (Record r : MemoryRecords.readableRecords(slice.unreleasedContainer().b()).records()) {
            kept.add(r.offset() + ":" + StandardCharsets.UTF_8.decode(r.value()));
        }
        assertEquals(Arrays.asList("13:r13", "14:r14", "15:r15"), kept);
        assertEquals(3, slice.rowCount());
    }

    @Test
    void aGapLeftAfterAGapFillStartsAtTheFirstUnpolledRow() throws Exception {
        File out = m_dir.resolve("out.csv").toFile();
        E3ExportManager manager = start(0, catalog(true, CsvFileExportClient.class.getName(), out), m_dir.toFile(), false);
        push(manager, 1, new Object[] {1L, "a"});
        push(manager, 4, new Object[] {4L, "d"});
        lead(0);
        waitFor(() -> "BLOCKED".equals(stats(manager).m_status));

        // A separate reader on the same source for target T: its first poll returns the block that
        // starts at seq 1, and its second poll reports the gap.
        E3ExportDataSourceReader reader = manager.getSource(new E3TopicPartition("S", 0)).openForRead("probe", "T", true);
        assertEquals(1L, reader.poll().getSecond().getStartSeqNo());
        assertEquals(PollStatus.GAP, reader.poll().getFirst());
        // After the gap fill completes without filling anything, the gap runs from seq 2 up to,
        // but not including, seq 4.
        reader.onGapFillCompletion();
        assertEquals(Range.closedOpen(2L, 4L), reader.getGap());
    }

    @Test
    void directoriesOfOtherPartitionsOfASinglePartitionOpaqueTopicAreRemoved() throws Exception {
        Catalog catalog = catalog(true, CsvFileExportClient.class.getName(), m_dir.resolve("out.csv").toFile());
        // An opaque, single-partition topic OT, with an empty segment file placed under a
        // directory for its partition 1.
        Topic topic = CatalogUtil.getDatabase(catalog).getTopics().add("OT");
        topic.setIsopaque(true);
        topic.setIssingle(true);
        File other = m_dir.resolve("topics_data").resolve("OT").resolve("1").toFile();
        assertTrue(other.mkdirs());
        Files.write(new File(other, PbdSegmentName.createName("OT_1", 1)).toPath(), new byte[0]);

        // Starting the host and its manager deletes the partition 1 directory.
        start(0, catalog, m_dir.toFile(), true);
        assertFalse(other.exists());
    }

    @Test
    void anIdleReaderMeetsAGapThatArrivesLater() throws Exception {
        File out = m_dir.resolve("out.csv").toFile();
        E3ExportManager manager = start(0, catalog(true, CsvFileExportClient.class.getName(), out), m_dir.toFile(), true);
        push(manager, 1, new Object[] {1L, "a"});
        waitFor(() -> stats(manager).m_tupleCount == 1 && stats(manager).m_tuplesPending == 0);
        // The reader has already delivered seq 1 and is idle when seq 3 arrives, so seq 2 is
        // missing.
        push(manager, 3, new Object[] {3L, "c"});
        waitFor(() -> "BLOCKED".equals(stats(manager).m_status));
    }
}
