package org.galdevo.e3;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.galdevo.GaldeVo;
import org.galdevo.RealGaldeVo;
import org.galdevo.StartAction;
import org.galdevo.exportclient.CsvFileExportClient;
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
        ((E3ExportManager) GaldeVo.getExportManager()).shutdown();
        GaldeVo.setExportManager(null);
        m_host.getCartographer().shutdown();
        m_host.shutdown();
    }

    @Test
    void theComponentsStepStartsExport() throws Exception {
        File out = m_dir.resolve("out.csv").toFile();
        Files.writeString(m_dir.resolve("catalog.txt"),
                E3ExportManagerTest.catalog(true, CsvFileExportClient.class.getName(), out).serialize());
        GaldeVo.Configuration config = new GaldeVo.Configuration();
        config.m_startAction = StartAction.START;
        config.m_galdevoRoot = m_dir.toFile();
        config.m_sitesperhost = 1;
        // what the start does after the licence check
        m_host = new RealGaldeVo(0);
        m_host.initialize(config);
        GaldeVo.startComponents(config);

        E3ExportManager manager = (E3ExportManager) GaldeVo.getExportManager();
        E3ExportManagerTest.push(manager, 1, new Object[] {1L, "a"}, new Object[] {2L, "b"});
        E3ExportManagerTest.waitFor(() -> E3ExportManagerTest.lines(out).size() == 2);
        assertEquals(Arrays.asList("\"1\",\"a\"", "\"2\",\"b\""), E3ExportManagerTest.lines(out));
    }
}
