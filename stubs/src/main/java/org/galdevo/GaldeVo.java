/* Stands in for the server core: the host's entry point, its configuration and its process-wide statics. */
package org.galdevo;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.TimeZone;

import org.galdevo.capabilities.CapabilitiesUtil;
import org.galdevo.licensing.Licensing;
import org.galdevo.licensing.ProLicensing;
import org.voltcore.logging.VoltLogger;

/**
 * <pre>
 *   java -cp ... org.galdevo.GaldeVo init  --dir DIR [--license FILE]
 *   java -cp ... org.galdevo.GaldeVo start --dir DIR [--license FILE]
 * </pre>
 * The start reads the license first; the components start only after it has been accepted.
 */
public class GaldeVo {

    /** The time zone of the machine, taken before anything changes the default. */
    public static final TimeZone REAL_DEFAULT_TIMEZONE = TimeZone.getDefault();

    /** Who to contact about licenses, named in the license messages. */
    static final String LICENSING_CONTACT = "sales@galdevo.org";

    private static final String USAGE = "Usage: GaldeVo init|start --dir DIR [--license FILE] [--topicsHostPort=[HOST][:PORT]]";

    private static final VoltLogger hostLog = new VoltLogger("HOST");

    private static volatile GaldeVoInterface s_instance;
    private static volatile boolean s_simulateExit = false;

    /** Thrown by exit and the crash methods instead of ending the process, once setSimulatedExit(true). */
    public static class SimulatedExitException extends RuntimeException {
        private static final long serialVersionUID = 1L;
        private final int m_status;

        public SimulatedExitException(int status) {
            super("Simulated exit with status " + status);
            m_status = status;
        }

        public int getStatus() {
            return m_status;
        }
    }

    /** The start's settings, from the command line. */
    public static class Configuration {
        public StartAction m_startAction = StartAction.START;
        /** The database root. */
        public File m_galdevoRoot = new File(System.getProperty("user.dir"));
        public String m_pathToLicense = null;
        public boolean m_forceGaldevoCreate = false;
        public int m_sitesperhost = 8;
        /** Where "get license" writes the license, "-" for standard output. */
        public String m_getOutput = null;
        public boolean m_forceGetCreate = false;
        /** Whether the DR port takes TLS connections. */
        public boolean m_sslDR = false;
        /** The port and interface the DR producer listens on (blank interface for all). */
        public int m_drAgentPortStart = 5555;
        public String m_drInterface = "";
        /** The placement group of this host, and its cloud region and zone; empty when not set. */
        public String m_placementGroup = "";
        public String m_cloudRegion = "";
        public String m_cloudZone = "";
        /** The interface the metrics endpoint binds; empty for all interfaces. */
        public String m_metricsInterface = "";
        public boolean m_isRunningUnderKubernetes = false;

        public boolean runningUnderKubernetes() {
            return m_isRunningUnderKubernetes;
        }

        public Configuration() {
        }

        public Configuration(String[] args) {
            if (args.length == 0) {
                usage("No start action given");
            }
            if ("init".equals(args[0])) {
                m_startAction = StartAction.INITIALIZE;
            }
            else if (!"start".equals(args[0])) {
                usage("Unknown start action: " + args[0]);
            }
            for (int i = 1; i < args.length; i++) {
                String arg = args[i];
                if (arg.startsWith("--dir=")) {
                    m_galdevoRoot = new File(arg.substring("--dir=".length()));
                }
                else if (arg.startsWith("--license=")) {
                    m_pathToLicense = arg.substring("--license=".length());
                }
                else if (arg.startsWith("--topicsHostPort=")) {
                    m_topicsHostPort = com.google_voltpatches.common.net.HostAndPort.fromString(arg.substring("--topicsHostPort=".length()));
                }
                else if (arg.equals("--dir") && i + 1 < args.length) {
                    m_galdevoRoot = new File(args[++i]);
                }
                else if (arg.equals("--license") && i + 1 < args.length) {
                    m_pathToLicense = args[++i];
                }
                else {
                    usage("Unknown or incomplete option: " + arg);
                }
            }
        }

        private static void usage(String error) {
            System.err.println(error);
            System.err.println(USAGE);
            exit(1);
        }

        /** Name of the cluster, and where the topics gateway listens (and is reached from outside). */
        public String m_clusterName = "database";
        public com.google_voltpatches.common.net.HostAndPort m_topicsHostPort;
        public com.google_voltpatches.common.net.HostAndPort m_topicsPublicHostPort;

    }

    public static void main(String[] args) {
        // one line per log record: time, level, logger, message
        if (System.getProperty("java.util.logging.SimpleFormatter.format") == null) {
            System.setProperty("java.util.logging.SimpleFormatter.format", "%1$tF %1$tT %4$s %3$s: %5$s%6$s%n");
        }
        start(new Configuration(args));
    }

    /**
     * What the server does first: it reads the license, which ends the process when no valid
     * license is found, then starts the components (or, for init, only stages the license).
     */
    public static void start(Configuration config) {
        s_instance = new RealGaldeVo(0);
        CapabilitiesUtil.loadCapabilities(null);

        Licensing licensing = createLicensing(LICENSING_CONTACT);
        licensing.readLicenseFile(config);

        if (!config.m_galdevoRoot.isDirectory() && !config.m_galdevoRoot.mkdirs()) {
            crashLocalGaldeVo("Unable to create the database root " + config.m_galdevoRoot);
        }
        licensing.stageLicenseFile();
        licensing.logLicensingInfo();
        if (config.m_startAction == StartAction.INITIALIZE) {
            hostLog.info("Initialized the database root " + config.m_galdevoRoot.getAbsolutePath());
            return;
        }
        RealGaldeVo host = (RealGaldeVo) s_instance;
        host.setLicensing(licensing);
        try {
            // the host's ZooKeeper, catalog and system procedures
            host.initialize(config);
        }
        catch (Exception e) {
            crashLocalGaldeVo("Unable to start the host", true, e);
        }
        // the licence rules that need the catalog and the cluster
        licensing.validateLicense();
        startComponents(config);
    }

    /**
     * Starts the components, behind the license check. Metrics, export and topics, replication and
     * elastic join/remove are joined here.
     */
    public static void startComponents(Configuration config) {
        hostLog.info("Starting components");
        try {
            MetricsStarter.start(s_instance, config);
            ExportStarter.start(s_instance, config);
            ElasticComponent.start(instance(), null, 0);
            DRProducerStarter.start(s_instance, config);
            CommandLogRecovery.recoverAtStart(instance(), config);
            DRConsumerStarter.start(s_instance, config);
        }
        catch (SimulatedExitException e) {
            throw e;
        }
        catch (Exception e) {
            crashLocalGaldeVo("Unable to start the components: " + e, true, e);
        }
    }

    /** The licensing implementation has a package-private constructor; the host creates it reflectively. */
    static Licensing createLicensing(String contact) {
        try {
            Constructor<ProLicensing> ctor = ProLicensing.class.getDeclaredConstructor(String.class);
            ctor.setAccessible(true);
            return ctor.newInstance(contact);
        }
        catch (ReflectiveOperationException e) {
            crashLocalGaldeVo("Unable to create the licensing component", true, e);
            throw new AssertionError(e);
        }
    }

    public static GaldeVoInterface instance() {
        return s_instance;
    }

    public static void setInstanceForTest(GaldeVoInterface instance) {
        s_instance = instance;
    }

    public static void setSimulatedExit(boolean simulate) {
        s_simulateExit = simulate;
    }

    /** Ends the process with the given status (or throws SimulatedExitException when simulated). */
    public static void exit(int status) {
        if (s_simulateExit) {
            throw new SimulatedExitException(status);
        }
        System.exit(status);
        throw new AssertionError("unreachable");
    }

    public static void crashLocalGaldeVo(String errMsg) {
        crashLocalGaldeVo(errMsg, false, null);
    }

    /** Logs the reason and ends this process; never returns. */
    public static void crashLocalGaldeVo(String errMsg, boolean stackTrace, Throwable t) {
        hostLog.fatal(errMsg, stackTrace ? t : null);
        if (!stackTrace && t != null) {
            hostLog.fatal(t.toString());
        }
        exit(-1);
    }

    /** With a single process there is no cluster to tell: ends this process; never returns. */
    public static void crashGlobalGaldeVo(String errMsg, boolean stackTrace, Throwable t) {
        crashLocalGaldeVo(errMsg, stackTrace, t);
    }


    public static void setInstance(GaldeVoInterface instance) {
        s_instance = instance;
    }


    private static volatile org.galdevo.export.ExportManagerInterface s_exportManager;
    private static volatile org.galdevo.e3.E3ExecutorFactory s_e3ExecutorFactory;

    /** The export manager the host created, null before. */
    public static org.galdevo.export.ExportManagerInterface getExportManager() {
        return s_exportManager;
    }

    public static void setExportManager(org.galdevo.export.ExportManagerInterface exportManager) {
        s_exportManager = exportManager;
    }

    public static org.galdevo.e3.E3ExecutorFactory getE3ExecutorFactory() {
        return s_e3ExecutorFactory;
    }

    public static void setE3ExecutorFactoryInstance(org.galdevo.e3.E3ExecutorFactory factory) {
        s_e3ExecutorFactory = factory;
    }

    /** The TLS contexts of the host; none are configured here. */
    public static class SslContextHolder {
        public io.netty.handler.ssl.SslContext getServerContext() {
            return null;
        }
    }

    private static final SslContextHolder s_sslContextHolder = new SslContextHolder();

    public static SslContextHolder getSslContextHolder() {
        return s_sslContextHolder;
    }



}
