/*
 * Starts a full host through GaldeVo.startComponents from a serialized catalog and checks that
 * export runs. Rows pushed straight to the manager, or inserted through S.insert, reach the CSV
 * file. A restart on the same root exports each row once, and @ExportControl releases a gap but
 * fails for an unknown stream. startHost writes catalog.txt into the temporary root before the
 * host initializes, and the helpers call procedures through the host's client interface.
 */
package org.galdevo.e3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.galdevo.GaldeVo;
import org.galdevo.RealGaldeVo;
import org.galdevo.StartAction;
import org.galdevo.VoltTable;
import org.galdevo.catalog.Catalog;
import org.galdevo.client.ClientResponse;
import org.galdevo.exportclient.CsvFileExportClient;
import org.galdevo.testutil.TestHost;
import org.galdevo.utils.CatalogUtil;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The components step of the start creates the export manager; rows the engine pushes reach the target. */
public class ExportStartTest {
    @TempDir
    Path m_dir;
    RealGaldeVo m_host;

    @AfterEach
    void stop() throws Exception {
        // Stops the host after each test; the restart test also calls it in the middle of the
        // test.
        TestHost.stop(m_host);
    }

    @Test
    void theComponentsStepStartsExport() throws Exception {
        File out = startHost();
        E3ExportManager manager = (E3ExportManager) GaldeVo.getExportManager();
        E3ExportManagerTest.push(manager, 1, new Object[] {1L, "a"}, new Object[] {2L, "b"});
        E3ExportManagerTest.waitFor(() -> E3ExportManagerTest.lines(out).size() == 2);
        assertEquals(Arrays.asList("\"1\",\"a\"", "\"2\",\"b\""), E3ExportManagerTest.lines(out));
    }

    /** The start's host on the root with stream S (inserted through S.insert) exported to the file, on two sites. */
    File startHost() throws Exception {
        File out = m_dir.resolve("out.csv").toFile();
        Catalog catalog = E3ExportManagerTest.catalog(true, CsvFileExportClient.class.getName(), out);
        // Adds the default insert procedure S.insert so that rows can reach the stream through a
        // procedure call.
        CatalogUtil.getDatabase(catalog).getProcedures().add("S.insert").setDefaultproc(true);
        // The serialized catalog is written into the root before the host is initialized.
        Files.writeString(m_dir.resolve("catalog.txt"), catalog.serialize());
        GaldeVo.Configuration config = new GaldeVo.Configuration();
        config.m_startAction = StartAction.START;
        config.m_galdevoRoot = m_dir.toFile();
        // Two sites per host; the restart test inserts into both partitions 0 and 1.
        config.m_sitesperhost = 2;
        // what the start does after the licence check
        m_host = new RealGaldeVo(0);
        m_host.initialize(config);
        GaldeVo.startComponents(config);
        return out;
    }

    ClientResponse call(String proc, int partition, Object... params) {
        return m_host.getClientInterface().invoke(null, proc, partition, params);
    }

    long pending() {
        // Adds up TUPLE_PENDING over every row that @Statistics EXPORT returns, which gives the
        // total across partitions.
        VoltTable t = call("@Statistics", -1, "EXPORT", 0).getResults()[0];
        long pending = 0;
        while (t.advanceRow()) {
            pending += t.getLong("TUPLE_PENDING");
        }
        return pending;
    }

    @Test
    void aRestartOnTheSameRootExportsEachRowOnce() throws Exception {
        File out = startHost();
        call("S.insert", 0, 1L, "a");
        call("S.insert", 1, 2L, "b");
        E3ExportManagerTest.waitFor(() -> E3ExportManagerTest.lines(out).size() == 2 && pending() == 0);
        // the target is unavailable: row 3 is stored but not acknowledged at the stop
        File kept = m_dir.resolve("kept.csv").toFile();
        // Renames the file aside and puts a directory in its place so the client cannot write; row
        // 3 then stays pending.
        assertTrue(out.renameTo(kept) && out.mkdir());
        call("S.insert", 0, 3L, "c");
        E3ExportManagerTest.waitFor(() -> pending() == 1);
        stop();
        // Removes the directory and puts back the file holding the first two rows before the
        // restart.
        assertTrue(out.delete() && kept.renameTo(out));

        startHost();
        call("S.insert", 1, 4L, "d");
        E3ExportManagerTest.waitFor(() -> E3ExportManagerTest.lines(out).size() >= 4 && pending() == 0);
        // Sorted, because rows from the two partitions can arrive in either order; row 3 is
        // exported after the restart and appears only once.
        assertEquals(List.of("\"1\",\"a\"", "\"2\",\"b\"", "\"3\",\"c\"", "\"4\",\"d\""),
                E3ExportManagerTest.lines(out).stream().sorted().toList());
    }

    @Test
    void exportControlReleasesAGapAndFailsAnUnknownStream() throws Exception {
        File out = startHost();
        E3ExportManager manager = (E3ExportManager) GaldeVo.getExportManager();
        E3ExportManagerTest.push(manager, 1, new Object[] {1L, "a"});
        E3ExportManagerTest.push(manager, 4, new Object[] {4L, "d"});
        // Seqs 1 and 4 leave a gap, so some stats row reports BLOCKED.
        E3ExportManagerTest.waitFor(() -> manager.getStats(false).stream().anyMatch(r -> "BLOCKED".equals(r.m_status)));

        // The lower-case operation name release is accepted here, as is RELEASE below.
        VoltTable t = call("@ExportControl", -1, "S", new String[] {"T"}, "release").getResults()[0];
        assertTrue(t.advanceRow());
        assertEquals(List.of("S", 0L, "SUCCESS"), List.of(t.getString("SOURCE"), t.getLong("PARTITION_ID"), t.getString("STATUS")));
        E3ExportManagerTest.waitFor(() -> E3ExportManagerTest.lines(out).size() == 2);

        t = call("@ExportControl", -1, "NOPE", new String[] {"T"}, "RELEASE").getResults()[0];
        assertTrue(t.advanceRow());
        // The failed row also explains that the name is not an exporting stream.
        assertEquals(List.of("FAILED", "NOPE is not an exporting stream"), List.of(t.getString("STATUS"), t.getString("REASON")));
    }
}
