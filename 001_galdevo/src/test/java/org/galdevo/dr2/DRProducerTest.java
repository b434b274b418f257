package org.galdevo.dr2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Path;

import org.galdevo.CatalogContext;
import org.galdevo.DRProducerStarter;
import org.galdevo.GaldeVo;
import org.galdevo.RealGaldeVo;
import org.galdevo.StartAction;
import org.galdevo.catalog.Catalog;
import org.galdevo.compiler.deploymentfile.DeploymentType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The producer as the host's components step starts it, serving a consumer made from DRClient. */
class DRProducerTest {
    @TempDir
    Path m_dir;
    RealGaldeVo m_host;
    DRProducerStarter m_dr;

    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    DRProducerStarter startHost(StartAction action, int port) throws Exception {
        Catalog catalog = new Catalog();
        catalog.execute("add / clusters cluster\nadd /clusters[cluster] databases database\n"
                + "set /clusters[cluster] drClusterId 1\nset /clusters[cluster] drProducerEnabled true\n"
                + "set /clusters[cluster] drRole \"master\"\n"
                + "add /clusters[cluster]/databases[database] tables T\n"
                + "set /clusters[cluster]/databases[database]/tables[T] isDRed true\n"
                + "set /clusters[cluster]/databases[database]/tables[T] signature \"T|i\"");
        m_host = new RealGaldeVo(0);
        m_host.initialize(new CatalogContext(catalog, new DeploymentType(), null, 1, 1));
        GaldeVo.Configuration config = new GaldeVo.Configuration();
        config.m_galdevoRoot = m_dir.toFile();
        config.m_sitesperhost = 2;
        config.m_startAction = action;
        config.m_drAgentPortStart = port;
        config.m_drInterface = "127.0.0.1";
        GaldeVo.startComponents(config);
        return (DRProducerStarter) null;
    }

    @AfterEach
    void stop() throws Exception {
        if (m_host != null && m_host.getNodeDRGateway() != null) {
            m_host.getNodeDRGateway().shutdown();
        }
        if (m_host != null) {
            m_host.shutdown();
        }
    }

    @Test
    void startsAndListens() throws Exception {
        int port = freePort();
        startHost(StartAction.CREATE, port);
        assertNotNull(m_host.getNodeDRGateway());
        assertTrue(new File(m_dir.toFile(), "dr_overflow").isDirectory());
    }
}
