package org.galdevo.dr2;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.galdevo.CatalogContext;
import org.galdevo.GaldeVo;
import org.galdevo.RealGaldeVo;
import org.galdevo.VoltTable;
import org.galdevo.catalog.Catalog;
import org.galdevo.compiler.deploymentfile.DeploymentType;
import org.galdevo.compiler.deploymentfile.DrRoleType;
import org.galdevo.compiler.deploymentfile.DrType;

/**
 * A replica host (cluster 2) in its own process, started at the components step, consuming from
 * the producer at 127.0.0.1:args[0], its own DR port args[2]. It prints the first column of the rows the snapshot
 * loaded into T and the rows applied to table handle args[1] ("ROWS 1,2|a,b") whenever they change, until its input closes.
 */
public class DRConsumerHostMain {
    public static void main(String[] args) throws Exception {
        Catalog catalog = new Catalog();
        catalog.execute("add / clusters cluster\nadd /clusters[cluster] databases database\n"
                + "set /clusters[cluster] drClusterId 2\nset /clusters[cluster] drConsumerEnabled true\n"
                + "set /clusters[cluster] drProducerEnabled true\n"
                + "set /clusters[cluster] drRole \"replica\"\n"
                + "add /clusters[cluster]/databases[database] tables T\n"
                + "set /clusters[cluster]/databases[database]/tables[T] isDRed true\n"
                + "set /clusters[cluster]/databases[database]/tables[T] signature \"T|i\"");
        DeploymentType deployment = new DeploymentType();
        DrType dr = new DrType();
        dr.setId(2);
        dr.setRole(DrRoleType.REPLICA);
        DrType.Connection connection = new DrType.Connection();
        connection.setSource("127.0.0.1:" + args[0]);
        connection.setEnabled(true);
        dr.setConnection(connection);
        deployment.setDr(dr);
        RealGaldeVo host = new RealGaldeVo(0);
        GaldeVo.setInstanceForTest(host);
        host.initialize(new CatalogContext(catalog, deployment, null, 1, 1));
        GaldeVo.Configuration config = new GaldeVo.Configuration();
        config.m_sitesperhost = 2;
        config.m_drInterface = "127.0.0.1";
        // a replica's own DR agent, which keeps the state of its conversations
        config.m_drAgentPortStart = Integer.parseInt(args[2]);
        config.m_galdevoRoot = java.nio.file.Files.createTempDirectory("replica").toFile();
        GaldeVo.startComponents(config);

        long handle = Long.parseLong(args[1]);
        Thread printer = new Thread(() -> {
            String last = "";
            while (true) {
                List<String> loaded = new ArrayList<>();
                List<String> rows = new ArrayList<>();
                // one look at the engine: what the snapshot loaded into T and what the logs applied
                synchronized (host.getDRConsumerEngine()) {
                    for (VoltTable t : host.getDRConsumerEngine().getLoadedTables("T")) {
                        for (int i = 0; i < t.getRowCount(); i++) {
                            loaded.add(Long.toString(t.fetchRow(i).getLong(0)));
                        }
                    }
                    for (ByteBuffer b : host.getDRConsumerEngine().getRows(handle)) {
                        rows.add(new String(b.array(), StandardCharsets.UTF_8));
                    }
                }
                String now = "ROWS " + String.join(",", loaded) + "|" + String.join(",", rows);
                if (!now.equals(last)) {
                    System.out.println(now);
                    System.out.flush();
                    last = now;
                }
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        printer.setDaemon(true);
        printer.start();
        new BufferedReader(new InputStreamReader(System.in)).readLine();
        System.exit(0);
    }
}
