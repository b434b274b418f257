package org.galdevo.dr2;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.galdevo.GaldeVo;
import org.galdevo.RealGaldeVo;

/**
 * A replica host (cluster 2) in its own process, started from its root's catalog.txt and deployment.xml, consuming from
 * the producer at 127.0.0.1:args[0], its own DR port args[2]. It prints the rows (A INTEGER, B VARCHAR) of table handle
 * args[1], loaded from the snapshot or applied, in order ("ROWS 1:a,2:b") whenever they change, until its input closes.
 */
public class DRConsumerHostMain {
    public static void main(String[] args) throws Exception {
        // the root as the start finds it: catalog.txt and deployment.xml
        java.nio.file.Path root = java.nio.file.Files.createTempDirectory("replica");
        java.nio.file.Files.writeString(root.resolve("catalog.txt"), "add / clusters cluster\nadd /clusters[cluster] databases database\n"
                + "set /clusters[cluster] drClusterId 2\nset /clusters[cluster] drConsumerEnabled true\n"
                + "set /clusters[cluster] drProducerEnabled true\n"
                + "set /clusters[cluster] drRole \"replica\"\n"
                + "add /clusters[cluster]/databases[database] tables T\n"
                + "set /clusters[cluster]/databases[database]/tables[T] isDRed true\n"
                + "set /clusters[cluster]/databases[database]/tables[T] signature \"T|i\"");
        java.nio.file.Files.writeString(root.resolve("deployment.xml"), "<deployment><cluster><sitesperhost>2</sitesperhost></cluster>"
                + "<dr><id>2</id><role>replica</role><connection><source>127.0.0.1:" + args[0]
                + "</source><enabled>true</enabled></connection></dr></deployment>");
        GaldeVo.Configuration config = new GaldeVo.Configuration();
        config.m_galdevoRoot = root.toFile();
        config.m_drInterface = "127.0.0.1";
        // a replica's own DR agent, which keeps the state of its conversations
        config.m_drAgentPortStart = Integer.parseInt(args[2]);
        RealGaldeVo host = new RealGaldeVo(0);
        host.initialize(config);
        GaldeVo.startComponents(config);

        long handle = Long.parseLong(args[1]);
        Thread printer = new Thread(() -> {
            String last = "";
            while (true) {
                List<String> rows = new ArrayList<>();
                for (ByteBuffer b : host.getDRConsumerEngine().getRows(handle)) {
                    int a = b.getInt();
                    rows.add(a + ":" + new String(b.array(), 8, b.getInt(), StandardCharsets.UTF_8));
                }
                String now = "ROWS " + String.join(",", rows);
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
