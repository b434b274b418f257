/*
 * Builds a one-host setup for the topics tests. catalog() gives the catalog and deployment() gives
 * a deployment with topics enabled. The constructor fills in export and security defaults when
 * missing, makes HOST_ID the leader of both partitions, switches the hashinator to 2 partitions,
 * initializes a RealGaldeVo and starts the export manager with the gateway on a free loopback
 * port. It then waits, under one 10 s deadline, until the port accepts connections and each
 * topic's sources report isTopic. close shuts everything down in reverse and restores the static
 * export manager and the hashinator count.
 */
package org.galdevo.e3.topics;

import java.io.File;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.kafka.common.requests.AbstractRequest;
import org.apache.kafka.common.requests.AbstractResponse;
import org.apache.kafka.common.requests.RequestHeader;
import org.galdevo.CatalogContext;
import org.galdevo.ExportStarter;
import org.galdevo.GaldeVo;
import org.galdevo.RealGaldeVo;
import org.galdevo.TableType;
import org.galdevo.TheHashinator;
import org.galdevo.VoltType;
import org.galdevo.catalog.Catalog;
import org.galdevo.catalog.Column;
import org.galdevo.catalog.Database;
import org.galdevo.catalog.ProcParameter;
import org.galdevo.catalog.Procedure;
import org.galdevo.catalog.Table;
import org.galdevo.catalog.Topic;
import org.galdevo.compiler.deploymentfile.DeploymentType;
import org.galdevo.compiler.deploymentfile.ExportType;
import org.galdevo.compiler.deploymentfile.PropertyType;
import org.galdevo.compiler.deploymentfile.SecurityType;
import org.galdevo.compiler.deploymentfile.TopicsType;
import org.galdevo.e3.E3ExportDataSource;
import org.galdevo.e3.E3ExportManager;
import org.galdevo.e3.consumer.E3TopicPartition;
import org.galdevo.iv2.Cartographer;
import org.galdevo.utils.CatalogUtil;

import com.google_voltpatches.common.net.HostAndPort;

/**
 * A host with two partitions, a stream S(ID BIGINT, NAME VARCHAR) behind topic T (produced
 * through S.insert) and an opaque topic O, and its export manager with the topics gateway on
 * 127.0.0.1 and a free port, started as the host starts its components (ExportStarter).
 */
class TopicsHost implements AutoCloseable {
    final RealGaldeVo m_host;
    final E3ExportManager m_manager;
    final int m_port;
    /**
     * The hashinator's partition count from before the constructor set it to 2; close restores it.
     */
    private final int m_hashinatorPartitions;

    static Catalog catalog() {
        Catalog catalog = new Catalog();
        // Adds the cluster and database, so CatalogUtil.getDatabase finds the database below.
        catalog.execute("add / clusters cluster\nadd /clusters[cluster] databases database");
        Database db = CatalogUtil.getDatabase(catalog);
        Table stream = db.getTables().add("S");
        stream.setTabletype(TableType.STREAM.get());
        stream.setTopicname("T");
        Procedure proc = db.getProcedures().add("S.insert");
        proc.setDefaultproc(true);
        // S.insert is a single-partition default procedure, and its parameters match the columns
        // by index and type.
        proc.setSinglepartition(true);
        VoltType[] types = {VoltType.BIGINT, VoltType.STRING};
        for (int i = 0; i < types.length; i++) {
            // Index 0 is ID (BIGINT) and index 1 is NAME (STRING).
            Column c = stream.getColumns().add(i == 0 ? "ID" : "NAME");
            c.setIndex(i);
            c.setType(types[i].getValue());
            c.setNullable(true);
            ProcParameter p = proc.getParameters().add(String.valueOf(i));
            p.setIndex(i);
            p.setType(types[i].getValue());
        }
        // Set after the loop, because the ID column has to exist first.
        stream.setPartitioncolumn(stream.getColumns().get("ID"));
        Topic t = db.getTopics().add("T");
        t.setStreamname("S");
        t.setProcedurename("S.insert");
        t.setRetentionunit(TopicUtilsDefault.RETENTION);
        Topic o = db.getTopics().add("O");
        // O is opaque and names stream O, which has no table in this catalog.
        o.setIsopaque(true);
        o.setStreamname("O");
        o.setRetentionunit(TopicUtilsDefault.RETENTION);
        return catalog;
    }

    static final class TopicUtilsDefault {
        static final String RETENTION = TopicUtils.TOPIC_DEFAULT_RETENTION;
    }

    static int freePort() throws Exception {
        // The socket closes on return, so the port is free but not held.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** The host id differs from the gateway's ZooKeeper sequence number (0), as after a restart. */
    static final int HOST_ID = 1;

    TopicsHost(File root) throws Exception {
        this(root, catalog(), deployment());
    }

    TopicsHost(File root, Catalog catalog, DeploymentType deployment) throws Exception {
        // Defaults are filled in only when absent, so a caller's own export or security settings
        // stay in place.
        if (deployment.getExport() == null) {
            ExportType export = new ExportType();
            export.setDefaultpoolsize(2);
            deployment.setExport(export);
        }
        if (deployment.getSecurity() == null) {
            deployment.setSecurity(new SecurityType());
        }
        m_port = freePort();
        m_host = new RealGaldeVo(HOST_ID);
        m_host.setRoot(root);
        // Partitions 0 and 1, both led by HOST_ID, so each one is local to this host.
        Cartographer cartographer = new Cartographer(HOST_ID, Set.of(0, 1));
        cartographer.setLeader(0, HOST_ID);
        cartographer.setLeader(1, HOST_ID);
        m_host.setCartographer(cartographer);
        // The old count is read before initialize(2) replaces it.
        m_hashinatorPartitions = TheHashinator.getCurrentHashinator().getPartitionCount();
        TheHashinator.initialize(2);
        CatalogContext context = new CatalogContext(catalog, deployment, null, 1, 1);
        m_host.initialize(context);
        GaldeVo.Configuration config = new GaldeVo.Configuration();
        // The only setting given to the export starter is the gateway address.
        config.m_topicsHostPort = HostAndPort.fromParts("127.0.0.1", m_port);
        m_manager = ExportStarter.start(m_host, config);
        // the gateway starts listening asynchronously
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // A connection that succeeds, even one closed at once, shows the gateway is listening.
            try (Socket s = new Socket("127.0.0.1", m_port)) {
                break;
            } catch (java.io.IOException e) {
                if (System.currentTimeMillis() > end) {
                    // Past the deadline, the last connection failure is rethrown.
                    throw e;
                }
                Thread.sleep(10);
            }
        }
        // each source takes its topic on its own executor, after the start has returned
        for (Topic topic : CatalogUtil.getDatabase(catalog).getTopics()) {
            for (int partition : cartographer.getPartitionIdsForLocalhost()) {
                // Sources are keyed by stream name, so topic T is looked up as S and topic O as O.
                E3ExportDataSource source = m_manager.getSource(new E3TopicPartition(topic.getStreamname(), partition));
                // A missing source is skipped, and waiting stops at the deadline without throwing.
                while (source != null && !source.isTopic() && System.currentTimeMillis() < end) {
                    Thread.sleep(10);
                }
            }
        }
    }

    Properties clientProps() {
        Properties props = new Properties();
        props.put("bootstrap.servers", "127.0.0.1:" + m_port);
        return props;
    }

    /** Sends the requests at the version one after the other on one new connection and reads their responses. */
    List<AbstractResponse> send(short version, AbstractRequest.Builder<?>... builders) throws Exception {
        List<AbstractResponse> responses = new ArrayList<>();
        try (Socket s = new Socket("127.0.0.1", m_port)) {
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            DataInputStream in = new DataInputStream(s.getInputStream());
            for (AbstractRequest.Builder<?> builder : builders) {
                AbstractRequest request = builder.build(version);
                // The correlation id is the number of responses so far (0, 1, 2, ...), and the
                // client id is "raw".
                RequestHeader header = new RequestHeader(request.apiKey(), version, "raw", responses.size());
                ByteBuffer buf = request.serializeWithHeader(header);
                // Each request is framed by a 4-byte big-endian length, then the header and the
                // body.
                out.writeInt(buf.remaining());
                // The array is written from the buffer's own offset and position, so only the
                // serialized bytes go out.
                out.write(buf.array(), buf.arrayOffset() + buf.position(), buf.remaining());
                // Reads the length prefix, then exactly that many bytes; the header tells
                // parseResponse the API and version.
                byte[] response = new byte[in.readInt()];
                in.readFully(response);
                responses.add(AbstractResponse.parseResponse(ByteBuffer.wrap(response), header));
            }
        }
        return responses;
    }

    AbstractResponse send(AbstractRequest.Builder<?> builder, short version) throws Exception {
        return send(version, builder).get(0);
    }

    /** A deployment with the broker properties (name, value, ...). */
    static DeploymentType deployment(String... properties) {
        DeploymentType deployment = new DeploymentType();
        TopicsType topics = new TopicsType();
        topics.setEnabled(true);
        topics.setBroker(new TopicsType.Broker());
        // Arguments are read as name and value pairs; an odd count ends in
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < properties.length; i += 2) {
            topics.getBroker().getProperty().add(new PropertyType(properties[i], properties[i + 1]));
        }
        deployment.setTopics(topics);
        return deployment;
    }

    @Override
    public void close() throws Exception {
        // The manager stops first, then the cartographer and the host, then the static export
        // manager and hashinator count are reset.
        m_manager.shutdown();
        m_host.getCartographer().shutdown();
        m_host.shutdown();
        GaldeVo.setExportManager(null);
        TheHashinator.initialize(m_hashinatorPartitions);
    }
}
