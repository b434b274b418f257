/*
 * Runs a Kafka-protocol network listener and drives the lifecycle of a fixed, ordered list of
 * components. create() builds those components around one shared TopicPartitionInfo view of
 * cluster state, and initialize() fills a shared message registry with their handlers. start() and
 * updateCatalog() read the deployment's topics settings and then do one of two things: mark the
 * gateway DISABLED, or bind a Netty server whose per-connection pipeline frames, decrypts,
 * serializes, throttles and dispatches requests. Components are started only after the bind
 * succeeds, and the state then moves from STARTING to STARTED or ERROR. shutdown waits out
 * STARTING, closes the server channel and event loops, and then stops the components in reverse
 * order.
 */
package org.galdevo.e3.topics;

import com.google_voltpatches.common.annotations.VisibleForTesting;
import com.google_voltpatches.common.base.Preconditions;
import com.google_voltpatches.common.collect.ImmutableList;
import com.google_voltpatches.common.collect.Lists;
import com.google_voltpatches.common.net.HostAndPort;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.ChannelPromise;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.ChannelInputShutdownEvent;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;
import io.netty.handler.codec.MessageToByteEncoder;
import io.netty.handler.ssl.SslContext;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.apache.kafka.common.protocol.Errors;
import org.apache.zookeeper_voltpatches.KeeperException;
import org.voltcore.logging.VoltLogger;
import org.voltcore.messaging.HostMessenger;
import org.voltcore.utils.CoreUtils;
import org.voltcore.utils.Pair;
import org.galdevo.CatalogContext;
import org.galdevo.ClientInterface;
import org.galdevo.TheHashinator;
import org.galdevo.GaldeVo;
import org.galdevo.VoltType;
import org.galdevo.auth.AuthUser;
import org.galdevo.catalog.Topic;
import org.galdevo.compiler.deploymentfile.SslType;
import org.galdevo.compiler.deploymentfile.TopicsType;
import org.galdevo.e3.topics.security.TopicsAuthenticator;
import org.galdevo.e3.topics.security.TopicsSaslUtil;
import org.galdevo.iv2.Cartographer;
import org.galdevo.utils.BlockingSupplier;

/**
 * Advanced Topics gateway networking component. This component manages the network and installs the handlers for
 * Kafka APIs. It is also responsible for starting and stopping the various topics related services, which are all
 * implemented as components.
 *
 */
public class TopicsGateway {

    public static final VoltLogger LOG = new VoltLogger("TOPICS");

    /** The host and port that were specified at startup */
    private final HostAndPort m_initialHostAndPort;
    /**
     * Immutable and ordered: startInternal starts the components in this order, and shutdown stops
     * them in the reverse order.
     */
    private final List<Component> m_components;
    /**
     * Accepts connections and is created once for the gateway's life, so it survives restarts
     * caused by catalog updates; only a complete shutdown shuts it down.
     */
    private final EventLoopGroup m_bossGroup = new NioEventLoopGroup();
    /**
     * Shared across restarts: startInternal hands it the new configuration, or null when the
     * gateway is disabled, and each new worker group schedules its garbage cleanup.
     */
    private final QuotaManager m_quotaManager = new QuotaManager();
    /**
     * Read and written under this object's monitor; shutdown waits on that monitor while the state
     * is STARTING, and the component-start callbacks notifyAll when they leave STARTING.
     */
    private State state = State.INITIAL;

    // Fields below are instantiated during {@link start()}
    private EventLoopGroup m_workerGroup;
    private TopicsConfiguration m_configuration;
    /**
     * Assigned as soon as bind is initiated, before the bind completes, so shutdown can close the
     * listener even while startup is still in progress.
     */
    private volatile Channel m_serverChannel;
    /**
     * Encryption setting of the last startInternal call, compared by isSameConfiguration to decide
     * whether a catalog update needs a restart.
     */
    private boolean m_encryptionEnabled;
    /**
     * Filled by registerMessageHandlers from every component; the shared deserializer reads every
     * incoming request through it.
     */
    final ChannelMessageRegistry m_messageRegistry = new ChannelMessageRegistry();

    public static TopicsGateway create(final GaldeVo.Configuration configuration, final HostMessenger hostMessenger) {
        HostAndPort cliHostAndPort = configuration.m_topicsHostPort;
        if (cliHostAndPort == null) {
            // An empty host with no port means later binding uses the wildcard address and the
            // default port.
            cliHostAndPort = HostAndPort.fromHost("");
        }

        // The command-line value is kept for binding, while this copy is what the cluster tracker
        // advertises. For example, a blank host with port 9095 becomes <local hostname>:9095, and
        // a blank host without a port becomes just the hostname.
        HostAndPort publicHostAndPort = cliHostAndPort;
        // Set the host to the local host name if none specified
        if (StringUtils.isBlank(publicHostAndPort.getHost())) {
            String hostName = CoreUtils.getHostnameOrAddress();
            publicHostAndPort = publicHostAndPort.hasPort()
                    ? HostAndPort.fromParts(hostName, publicHostAndPort.getPort())
                    : HostAndPort.fromHost(hostName);
        }

        TopicsManager topicsManager = new TopicsManager();
        // One instance is shared by the ClusterTracker and the GroupCoordinator and gives them
        // partition, leader, hashing, topic permission and catalog lookups.
        TopicPartitionInfo topicPartitionInfo = new TopicPartitionInfo() {

            // Evaluated once, when create() builds this anonymous object, so the cartographer of
            // the running instance at that moment is captured.
            final Cartographer m_cartographer = GaldeVo.instance().getCartographer();

            @Override
            public Map<Integer, BlockingSupplier<List<Integer>, KeeperException>> getReplicaPartitions() {
                // Replicas are looked up asynchronously for every partition; a failure for one
                // partition is logged with that partition and does not stop the others.
                List<Cartographer.AsyncPartition> replicas = Cartographer.getPartitionsAsync(
                        hostMessenger.getZK(),  true, (p, e) -> LOG.error("Error retrieving:" + p, e));

                if (replicas == null) {
                    return null;
                }

                Map<Integer, BlockingSupplier<List<Integer>, KeeperException>> result = new HashMap<>();
                for (Cartographer.AsyncPartition ap : replicas) {
                    // Each map value is a supplier that, when called, blocks on that partition's
                    // replica list and maps every child entry to a host id through a lazy
                    // Lists.transform view.
                    result.put(ap.getPid(),
                            () -> Lists.transform(ap.getReplicas(), Cartographer::getHostIdFromPartitionChild));
                }

                return result;
            }

            @Override
            public int getLeaderHostForPartition(int partitionId) {
                Long hsId = m_cartographer.getHSIdForSinglePartitionMaster(partitionId);
                // -1 signals that no master is currently known for the partition.
                if (hsId == null) { return -1; }
                return CoreUtils.getHostIdFromHSId(hsId);
            }

            @Override
            public Pair<Errors, Integer> checkAllowedTopic(AuthUser authUser, String topic, boolean autoCreate) {
                return topicsManager.checkAllowedTopic(authUser, topic, autoCreate);
            }

            @Override
            public int getHashTokenOfGroupId(String groupId) {
                return TheHashinator.hashinateObject(groupId);
            }

            @Override
            public int getPartitionForHashToken(int hashedToken) {
                return TheHashinator.getPartitionFromToken(hashedToken);
            }

            @Override
            public int getPartitionForGroupId(String groupId) {
                // Maps a group id to a partition through the current hashinator, treating the id
                // as a STRING parameter.
                TheHashinator hashinator = TheHashinator.getCurrentHashinator();
                int partition = hashinator.getHashedPartitionForParameter(VoltType.STRING, groupId);
                if (LOG.isTraceEnabled()) {
                    LOG.trace("Group " + groupId + " hashes to partition " + partition);
                }
                return partition;
            }

            @Override
            public Collection<String> getAllowedTopics(AuthUser authUser) {
                return topicsManager.getAllowedTopics(authUser);
            }

            @Override
            public TopicRetention getTopicRetentionPolicy(String topicName) {
                Topic topic = GaldeVo.instance().getCatalogContext().database.getTopics().get(topicName);
                if (topic == null) {
                    // A topic missing from the catalog has no retention policy, so null is
                    // returned.
                    return null;
                }
                return TopicRetention.parse(topic);
            }

            @Override
            public NavigableMap<String, Topic> getAllOpaqueTopics() {
                CatalogContext catalogContext = GaldeVo.instance().getCatalogContext();
                if (catalogContext != null) {
                    return TopicUtils.getAllOpaqueTopics(catalogContext.getDatabase());
                }
                // null when no catalog context exists yet.
                return null;
            }
        };

        // Gets the public (advertised) address plus the separately configured public topics
        // host/port, not the address used for binding.
        ClusterTracker tracker = new ClusterTracker(
                configuration.m_clusterName,
                hostMessenger.getZK(),
                hostMessenger.getHostId(),
                publicHostAndPort,
                topicPartitionInfo,
                configuration.m_topicsPublicHostPort);

        GroupCoordinator coordinator = new GroupCoordinator(topicPartitionInfo);

        // Binds with the command-line address; the component order here sets the start order and
        // the reverse shutdown order: coordinator, tracker, topics manager, SASL.
        TopicsGateway gateway = new TopicsGateway(
                cliHostAndPort,
                ImmutableList.of(
                        coordinator, tracker, topicsManager, new TopicsSaslComponent()));

        return gateway;
    }

    @VisibleForTesting
    TopicsGateway(HostAndPort hostAndPort, List<Component> components) {
        m_initialHostAndPort = hostAndPort;
        // The copy means later changes to the caller's list cannot alter the components this
        // gateway manages.
        m_components = ImmutableList.copyOf(components);
    }

    /**
     * Registers the message handlers of all components.
     */
    public void initialize() {
        // Needs to run before connections are accepted, because the deserializer dispatches every
        // request through the registry these handlers populate.
        registerMessageHandlers();
    }

    /**
     * Starts the listeners of all components.
     */
    public void startListeners(ClientInterface cif, int myHostId) {
        // Does not check the gateway state; every component is told to start its listeners, in
        // list order.
        m_components.forEach(c -> c.startListeners(cif, myHostId));
    }

    public synchronized Future<?> start(final CatalogContext context) {
        // A second call, or a call after any other transition, fails with IllegalStateException; a
        // deployment without a topics element leads to a disabled gateway.
        Preconditions.checkState(state == State.INITIAL, "Topics gateway is not in the initial state");

        TopicsType topics = getConfigFromDeployment(context);

        TopicsConfiguration config = topics == null ? null : new TopicsConfiguration(topics.getBroker());

        return startInternal(config, topics == null ? false : topics.isEnabled(), isEncryptionEnabled(context));
    }

    /**
     * Update the state of this gateway on a catalog update. The topics gateway may be enabled or disabled and the
     * configuration may change.
     *
     * @param context  The new catalog context
     * @throws InterruptedException if we were interrupted while waiting for this component to shutdown
     */
    public synchronized Future<?> updateCatalog(final CatalogContext context) throws InterruptedException {
        // Before start() or after a complete shutdown there is nothing to reconfigure, so the
        // update is ignored with an already completed future.
        if (state == State.INITIAL || state == State.SHUTDOWN) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Ignoring catalog update since topics gateway is in state: " + state);
            }
            return CompletableFuture.completedFuture(null);
        }

        TopicsType topics = getConfigFromDeployment(context);

        TopicsConfiguration newConfiguration = topics == null ? null : new TopicsConfiguration(topics.getBroker());

        boolean newConfigEnabled = topics == null ? false : topics.isEnabled();

        boolean enableEncryption = isEncryptionEnabled(context);

        // Unchanged settings keep the running listener, but every component still gets
        // onCatalogUpdate.
        if (isSameConfiguration(m_configuration, newConfiguration, newConfigEnabled, enableEncryption)) {
            // All components are notified of the catalog update even when the gateway configuration is unchanged
            m_components.forEach(component -> component.onCatalogUpdate(GaldeVo.instance().getClientInterface()));
            LOG.debug("No changes to topics gateway on catalog update");
            return CompletableFuture.completedFuture(null);
        }

        // shutdown(false) leaves the boss group running and does not set SHUTDOWN, so
        // startInternal can bind again with the new settings; it also waits out any startup still
        // in progress.
        shutdown(false /* disable */);
        return startInternal(newConfiguration, newConfigEnabled, enableEncryption);
    }

    private static boolean isEncryptionEnabled(final CatalogContext context) {
        SslType ssl = context.getDeployment().getSsl();
        // Only SSL that is both enabled and marked external turns on TLS for topics connections; a
        // missing ssl element means no encryption.
        return ssl == null ? false : ssl.isEnabled() && ssl.isExternal();
    }

    private synchronized Future<?> startInternal(
            TopicsConfiguration newConfiguration,
            boolean enabled, boolean enableEncryption) {
        try {
            m_configuration = newConfiguration;
            m_encryptionEnabled = enableEncryption;
            m_quotaManager.updateConfiguration(enabled ? m_configuration : null);

            // A missing topics configuration or a disabled flag ends here with DISABLED state, no
            // listener and an already completed future; the quota manager was already given null
            // above.
            if (newConfiguration == null || !enabled) {
                LOG.info("Topics gateway disabled");
                state = State.DISABLED;
                return CompletableFuture.completedFuture(null);
            }

            state = State.STARTING;

            // The size of the network thread pool comes from the broker configuration, and the
            // pool is created fresh on each start.
            m_workerGroup = new NioEventLoopGroup(m_configuration
                    .getConfigValue(TopicsConfiguration.Entry.NETWORK_THREAD_COUNT)
                    .intValue());

            // Quota garbage is cleaned one minute after start and every minute afterwards; the
            // task ends when shutdown stops this worker group.
            m_workerGroup.scheduleAtFixedRate(m_quotaManager::cleanupGarbage, 1, 1, TimeUnit.MINUTES);

            // Puts a 4-byte length before each outgoing response, matching the 4-byte length the
            // frame decoder strips from requests.
            ChannelHandler lengthPrepender = new LengthFieldPrepender(4);

            // The handlers below shouldn't maintain state since they get installed into every single connection.

            ChannelHandler serializer = new MessageToByteEncoder<ChannelRequestContext<?>>() {
                // Turns a completed request context into response bytes; the handler holds no
                // per-connection state, so the single instance is shared by every pipeline.
                @Override
                protected void encode(ChannelHandlerContext ctx, ChannelRequestContext<?> msg, ByteBuf out)
                        throws Exception
                {
                    msg.writeResponse(out);
                }

                @Override
                public boolean isSharable() {
                    return true;
                }

                @Override
                protected ByteBuf allocateBuffer(ChannelHandlerContext ctx, ChannelRequestContext<?> msg,
                        boolean preferDirect) throws Exception
                {
                    // The buffer is sized to exactly the response's reported size, so
                    // writeResponse fills it without growing it.
                    return ctx.alloc().ioBuffer(msg.responseSize());
                }
            };

            ChannelHandler deserializer = new ChannelInboundHandlerAdapter() {
                @Override
                public void channelActive(ChannelHandlerContext ctx) {
                    // Each connection gets its own authenticator, stored as a channel attribute
                    // and closed when the channel closes.
                    TopicsAuthenticator authenticator = TopicsSaslUtil.createAuthenticator();
                    Channel channel = ctx.channel();
                    channel.attr(TopicsSaslUtil.CHANNEL_AUTHENTICATOR).set(authenticator);
                    channel.closeFuture().addListener(f -> {
                        authenticator.close();
                    });
                    ctx.fireChannelActive();
                }

                @Override
                public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
                    // The frame buffer is released in the finally block whatever happens. If
                    // decoding returns null or throws, the connection is closed, and the return
                    // inside finally discards any thrown exception, so exceptionCaught is not
                    // reached for it.
                    boolean success = false;
                    ByteBuf buf = (ByteBuf) msg;
                    ChannelRequestContext<?> context = null;
                    try {
                        context = m_messageRegistry.readRequest(
                                ctx.channel(), new ByteBufAccessor(buf), m_quotaManager);
                        success = (context != null);
                    } finally {
                        buf.release();
                        if (! success) {
                            ctx.close();
                            return;
                        }
                    }
                    // Only a successfully decoded request is invoked; its response later travels
                    // back out through the governor, the serializer and the length prepender.
                    context.invoke();
                }

                @Override
                public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
                    // Errors raised later in the pipeline close the connection through the shared
                    // handler.
                    handleMessageException(ctx.channel(), cause);
                }

                @Override
                public boolean isSharable() {
                    return true;
                }
            };

            ServerBootstrap serverBootstrap = new ServerBootstrap()
                    .group(m_bossGroup, m_workerGroup)
                    .channel(NioServerSocketChannel.class)
                    .childHandler(new ChannelInitializer<SocketChannel>() {
                        @Override
                        public void initChannel(SocketChannel ch) throws Exception {
                            if (LOG.isDebugEnabled()) {
                                LOG.debug("Initializing " + (enableEncryption ? "encrypted " : "")
                                        + "connection from: " + ch);
                            }

                            ChannelPipeline pipeline = ch.pipeline();
                            // The TLS handler goes first, so bytes are decrypted before framing
                            // and encrypted after length prefixing.
                            if (enableEncryption) {
                                SslContext sslContext = GaldeVo.getSslContextHolder().getServerContext();
                                assert sslContext != null;
                                pipeline.addFirst(sslContext.newHandler(ch.alloc()));
                            }
                            // Inbound data flows through the frame decoder, which reads a 4-byte
                            // length at offset 0 and strips it, then through the governor, then to
                            // the deserializer; outbound responses pass through the serializer and
                            // then the prepender. The governor is created per connection because
                            // it keeps state.
                            pipeline.addLast(
                                    new LengthFieldBasedFrameDecoder(Integer.MAX_VALUE, 0, 4, 0, 4),
                                    lengthPrepender,
                                    serializer,
                                    new ChannelGovernor(),
                                    deserializer);

                            ch.closeFuture().addListener(f -> {
                                if (LOG.isDebugEnabled()) {
                                    LOG.debug("Connection closed to " + ((ChannelFuture)f).channel());
                                }
                            });
                        }
                    })
                    .option(ChannelOption.SO_BACKLOG, 128)
                    .childOption(ChannelOption.SO_KEEPALIVE, true);

            CompletableFuture<?> future = new CompletableFuture<>();

            // The default Kafka port; a port from the startup arguments overrides it, and a
            // warning is logged when the two differ.
            final int port = 9092;
            if (m_initialHostAndPort.hasPort() && m_initialHostAndPort.getPort() != port) {
                LOG.warn("Using port " + m_initialHostAndPort.getPort()
                        + " from startup arguments, ignoring configured port " + port);
            }

            final InetSocketAddress socketAddress = StringUtils.isBlank(m_initialHostAndPort.getHost())
                    ? // No host given, bind the wildcard address
                    new InetSocketAddress(m_initialHostAndPort.getPortOrDefault(port))
                    : // Otherwise use the "host and port"
                    new InetSocketAddress(m_initialHostAndPort.getHost(), m_initialHostAndPort.getPortOrDefault(port));

            ChannelFuture channelFuture = serverBootstrap.bind(socketAddress)
                    .addListener(f -> {
                        try {
                            // sync rethrows a bind failure, which fails the returned future and
                            // crashes the local node.
                            f.sync();
                            int count = ((NioEventLoopGroup) m_workerGroup).executorCount();
                            LOG.info("Topics gateway listening on " + socketAddress + " using " + count + " network threads");
                        } catch (Throwable t) {
                            future.completeExceptionally(t);
                            GaldeVo.crashLocalGaldeVo("Failed to bind to topics address: " + socketAddress, true, t);
                            return;
                        }

                        // At this point the socket is listening, start running the components
                        AtomicInteger componentsStarting = new AtomicInteger(m_components.size());
                        // Each component starts only after the socket is listening; every success
                        // decrements the counter, and the last success marks the gateway STARTED.
                        for (Component component : m_components) {
                            CompletableFuture<?> componentFuture = component.start(m_configuration);

                            componentFuture.whenComplete((r, e) -> {
                                try {
                                    // Rethrows the component's failure, so the catch marks ERROR.
                                    // Once any component fails, the counter can no longer reach
                                    // zero, so STARTED is never set; further failures cannot
                                    // change the already failed future.
                                    componentFuture.get(); // Already done
                                    if (componentsStarting.decrementAndGet() == 0) {
                                        synchronized (TopicsGateway.this) {
                                            // Transition the state before completing the future in case
                                            // the future completion triggers another state transition
                                            state = State.STARTED;
                                            TopicsGateway.this.notifyAll();
                                        }
                                        future.complete(null);
                                        if (LOG.isDebugEnabled()) {
                                            LOG.debug("All topics gateway components started successfully");
                                        }
                                    }
                                } catch (Throwable t) {
                                    synchronized (TopicsGateway.this) {
                                        state = State.ERROR;
                                        TopicsGateway.this.notifyAll();
                                    }
                                    future.completeExceptionally(t);
                                    LOG.error("Failed to start component: " + component, t);
                                }
                            });
                        }
                    });

            // Stored before the bind has finished, so an early shutdown can still close the
            // channel.
            m_serverChannel = channelFuture.channel();

            return future;
        } catch (Throwable t) {
            // A synchronous failure during setup marks ERROR, which also releases any shutdown
            // waiting for STARTING to end, and is then rethrown.
            state = State.ERROR;
            throw t;
        }
    }

    /**
     * I/O and decoding errors are routine for closed or misbehaving peers and are logged only at
     * debug level; anything else is logged as a warning. The channel is closed in both cases.
     */
    static void handleMessageException(Channel channel, Throwable cause) {
        if (cause instanceof IOException || cause instanceof DecoderException) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Exception encountered in pipeline to " + channel.remoteAddress(), cause);
            }
        } else {
            LOG.warn("Unexpected exception caught in pipeline to " + channel.remoteAddress(), cause);
        }
        channel.close();
    }

    /**
     * Stop the topics gateway. All existing connections are closed and no new connections will be accepted.
     *
     * @throws InterruptedException if interrupted while waiting for startup to finish
     */
    public void shutdown() throws InterruptedException {
        shutdown(true /* Really quit */);
    }

    /**
     * With complete false, the boss group stays running and the state is left unchanged so the
     * gateway can be started again; with complete true, the state ends as SHUTDOWN.
     */
    private synchronized void shutdown(boolean complete) throws InterruptedException {
        try {
            if (state == State.SHUTDOWN) { // Make shutdown idempotent
                return;
            }
            // wait releases the monitor so the component-start callbacks can set STARTED or ERROR
            // and call notifyAll.
            while (state == State.STARTING) {
                wait(); // Wait until STARTED or ERROR
            }
            if (m_serverChannel != null) {
                m_serverChannel.close();
                m_serverChannel = null;
            }
            if (complete) { // Obv, we can't reuse the boss group once shutdown
                m_bossGroup.shutdownGracefully();
            }
            if (m_workerGroup != null) {
                m_workerGroup.shutdownGracefully();
                m_workerGroup = null;
            }

            // Shutdown components in reverse order
            for (ListIterator<Component> iter = m_components.listIterator(m_components.size()); iter.hasPrevious();) {
                iter.previous().shutdown();
            }

            // A partial shutdown keeps the previous state value; startInternal sets the next state
            // itself.
            if (complete) {
                state = State.SHUTDOWN;
            }
        } catch (Throwable t) {
            state = State.ERROR;
            throw t;
        }
    }

    void registerMessageHandlers() {
        for (Component component : m_components) {
            component.registerMessageHandlers(m_messageRegistry);
        }
    }

    private static TopicsType getConfigFromDeployment(final CatalogContext context) {
        return context.getDeployment().getTopics();
    }

    private boolean isSameConfiguration(
            TopicsConfiguration conf1,
            TopicsConfiguration conf2,
            boolean newEnabled,
            boolean encryptionEnabled)
    {
        // Compares the old enabled status, taken as any state except DISABLED, with the new flag.
        // For example, state STARTED with newEnabled false gives false == false, so the
        // configuration is treated as changed; ERROR counts as enabled.
        if ((state == State.DISABLED) == newEnabled) {
            // enabled state has changed
            return false;
        }
        if (! newEnabled) { // prevEnabled and newEnabled will be the same
            LOG.debug("Gateway is still disabled");
            return true; // Both are disabled
        }

        // A change in TLS settings needs a new pipeline initializer, so it forces a restart even
        // when the broker settings are equal.
        boolean prevEncryptionEnabled = m_encryptionEnabled;
        if (prevEncryptionEnabled != encryptionEnabled) {
            return false;
        }
        // Relies on TopicsConfiguration equality; either value may be null.
        return Objects.equals(conf1, conf2);
    }

    /**
     * The normal path is INITIAL to DISABLED or STARTING, then STARTING to STARTED or ERROR, and
     * finally SHUTDOWN; a catalog update can restart from DISABLED, STARTED or ERROR.
     */
    private enum State {
        INITIAL, DISABLED, STARTING, STARTED, ERROR, SHUTDOWN
    }

    /**
     * Ensure requests on a single channel are handled in a serial fashion. Reading from the channel is paused
     * while a request is outstanding, and the next request is delayed while a response is throttled.
     *
     */
    private static class ChannelGovernor extends ChannelDuplexHandler {

        /**
         * True while a scheduled delay is holding back the next request after a throttled
         * response.
         */
        private boolean m_isThrottled = false;
        /**
         * True from the moment a request is passed on until its response is flushed with no delay
         * pending.
         */
        private boolean m_outstandingRead = false;
        /**
         * Frames that arrive while a request is outstanding, kept in arrival order; auto-read is
         * off, so only frames already read are queued here.
         */
        private Queue<Object> m_backlog = new ArrayDeque<>(4);

        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
            // Only one request per connection is in flight; later frames wait in the backlog, and
            // auto-read is switched off so no more are read from the socket.
            if (m_outstandingRead) {
                m_backlog.add(msg);
            } else {
                m_outstandingRead = true;
                ctx.channel().config().setAutoRead(false);
                super.channelRead(ctx, msg);
            }
        }

        @Override
        public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
            // The throttle decision is made from the response before it is written, so the
            // following flush knows whether to delay the next request.
            throttleIfNecessary(ctx, (ChannelRequestContext<?>)msg);
            super.write(ctx, msg, promise);
        }

        @Override
        public void flush(ChannelHandlerContext ctx) throws Exception {
            // Once a response is flushed, the next request is released at once unless it is
            // throttled; the throttled case resumes from the scheduled task.
            super.flush(ctx);
            if (! m_isThrottled) {
                processNextRequest(ctx);
            }
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) throws Exception {
            // Backlogged frames will never be processed once input ends, so their buffers are
            // released to avoid leaking them.
            channelInputClosed();
            super.channelInactive(ctx);
        }

        @Override
        public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
            if (evt instanceof ChannelInputShutdownEvent) {
                channelInputClosed();
            }
            super.userEventTriggered(ctx, evt);
        }

        private void channelInputClosed() {
            Object backlog;
            while ((backlog = m_backlog.poll()) != null) {
                if (backlog instanceof ByteBuf) {
                    ((ByteBuf)backlog).release();
                }
            }
        }

        /**
         * Returns Void so it can be scheduled as a Callable; a failure therefore surfaces through
         * the scheduled future.
         */
        private Void processNextRequest(ChannelHandlerContext ctx) throws Exception {
            m_isThrottled = false;
            // With nothing queued, the connection goes idle and socket reads resume; otherwise the
            // oldest queued frame goes to the deserializer.
            if (m_backlog.isEmpty()) {
                m_outstandingRead = false;
                ctx.channel().config().setAutoRead(true);
            } else {
                super.channelRead(ctx, m_backlog.poll());
            }
            return null;
        }

        private void throttleIfNecessary(ChannelHandlerContext channelContext,
                ChannelRequestContext<?> requestContext)
        {
            int throttleTimeMs = requestContext.getThrottleTimeMs();
            // For example, a throttle time of 250 ms delays the next request on this channel by
            // 250 ms; 0 or less leaves flush to continue at once.
            if (throttleTimeMs > 0) {
                m_isThrottled = true;
                channelContext.executor()
                        .schedule(() -> processNextRequest(channelContext), throttleTimeMs, TimeUnit.MILLISECONDS)
                        .addListener(f -> {
                            try {
                                // Fails only if processNextRequest threw, in which case the
                                // channel is closed because it could not resume reading.
                                f.get();
                            } catch (ExecutionException e) {
                                channelContext.channel().close();
                                LOG.error("Failed to reenable process on channel: " + channelContext.channel(), e.getCause());
                            }
                        });
            }
        }
    }
}
