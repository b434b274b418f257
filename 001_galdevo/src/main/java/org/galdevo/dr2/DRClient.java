/*
 * Manages the consumer side of a DR link to one producer host. The private constructor opens the
 * socket, optionally runs a TLS handshake and registers the channel with the network pool, and
 * create() then sends the connect request and settles the protocol version. Each control request
 * is stored in a sorted map keyed by its id count before it is written. The network handler later
 * finds that entry when the matching response arrives and completes its future, while data buffers
 * go straight to the response handler. A timeout or close() empties the map, cancels every waiting
 * future, and stops further sends.
 */
package org.galdevo.dr2;

import com.google.protobuf.TextFormat;
import com.google_voltpatches.common.util.concurrent.SettableFuture;

import io.netty.buffer.ByteBufAllocator;
import io.netty.handler.ssl.SslContext;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.SortedMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;

import org.voltcore.logging.VoltLogger;
import org.voltcore.network.CipherExecutor;
import org.voltcore.network.Connection;
import org.voltcore.network.QueueMonitor;
import org.voltcore.network.VoltNetworkPool;
import org.voltcore.network.VoltProtocolHandler;
import org.voltcore.utils.EstTime;
import org.galdevo.client.TLSHandshaker;
import org.galdevo.iv2.UniqueIdGenerator;
import org.galdevo.pmsg.DRAgent;

/**
 * <code>DRClient</code> manages a connection to a DR producer host
 *
 */
public class DRClient extends AbstractDRClient
{
    /**
     * Static so that openSocketChannel can use it too.
     */
    private static final VoltLogger m_log = new VoltLogger("DRAGENT");

    /**
     * Time in milliseconds to wait for a response from the producer
     */
    static int RECV_TIMEOUT = Integer.getInteger("DR_RECV_TIMEOUT", 5 * 60 * 1000);
    /**
     * Read once at class load from a system property. The value is in milliseconds (default 60000)
     * and is the polling limit given to openSocketChannel.
     */
    static int DR_CONNECT_TIMEOUT = Integer.getInteger("DR_CONNECT_TIMEOUT", 60 * 1000);

    /**
     * The default of 0 leaves the socket's traffic class alone; the constructor applies it only
     * when it is greater than 0.
     */
    public static int DR_SOCKET_TRAFFIC_CLASS = Integer.getInteger("DR_SOCKET_TRAFFIC_CLASS",0);
    /**
     * Network pool the connection is registered with
     */
    final VoltNetworkPool m_network;

    /**
     * Assigned only after the constructor registers the channel; send, close and connectionId all
     * depend on it.
     */
    Connection m_conn;

    /**
     * The connection and response handling code
     */
    class ForwardingInputHandler extends VoltProtocolHandler
    {
        @Override
        public int getMaxRead()
        {
            return Integer.MAX_VALUE;
        }

        @Override
        public void handleMessage(ByteBuffer serializedMessage, Connection c) throws IOException
        {
            // Until the version handshake finishes, -1 is passed in place of a version. So the
            // connect response, and any follow-up query response, is decoded without an agreed
            // version.
            final DRProducerProtocol.ProducerMessage message;
            try {
                message = DRProducerProtocol.deserialize(serializedMessage, m_host,
                        m_setAgreedProtocolVersion ? DRClient.this.m_agreedProtocolVersion : -1);
            } catch (Exception e) {
                // A message that cannot be decoded is logged and dropped, and the connection stays
                // open.
                m_log.warn("Received unrecognized message from the producer", e);
                return;
            }

            switch (message.getMessageType())
            {
                case BUFFER_DATA:
                {
                    // Buffers that arrive after close() are dropped instead of being handed to the
                    // response handler.
                    if (m_isClosed) {
                        return;
                    }
                    DRProducerProtocol.BufferDataMessage bufferMessage = (DRProducerProtocol.BufferDataMessage) message;
                    // Data buffers are handed over on the network thread itself; control responses
                    // below are deferred to the handler's async task thread.
                    m_responseHandler.offer(bufferMessage.ib);
                    // Stats are optional; create() can be given a null stats object.
                    if (m_stats != null) {
                        m_stats.reportIncomingBuffer(bufferMessage.ib.size());
                    }
                    break;
                }
                case CTRL_RESPONSE:
                {
                    final DRProducerProtocol.CtrlResponseMessage responseTask = (DRProducerProtocol.CtrlResponseMessage)message;
                    // send to the async thread for processing
                    m_responseHandler.submitAsyncTask(new DRClientResponseTask() {
                        @Override
                        public void run() {
                            // The task runs later on another thread, so the closed flag is checked
                            // again when it actually runs.
                            if (m_isClosed) {
                                return;
                            }

                            final DRConsumerProtocol.CtrlResponse response;
                            try {
                                response = responseTask.call();
                            } catch (Exception e) {
                                m_log.warn("Error deserializing response message from DR producer", e);
                                return;
                            }

                            // A response whose id names a different instance is ignored, and its
                            // pending future is left in the pool.
                            if (!checkInstance(response.getId().getInstance())) {
                                m_log.warn("Received response message for an incorrect host");
                                return;
                            }

                            // Removing the entry, rather than just reading it, means each id
                            // completes at most one future. It is null when the request was
                            // already drained by close() or timed out, or was never sent by this
                            // client.
                            ResponseFuture requestFuture = m_responsePool.remove(response.getId().getCount());
                            if (requestFuture == null) {
                                m_log.debug("Received response for unrecognized or timed out message " +
                                        "of type " + response.getType());
                                return;
                            }

                            // validate we have the right REQUEST - RESPONSE handshake
                            assert(response.getType() == requestFuture.m_request.getType());

                            SettableFuture<DRConsumerProtocol.CtrlResponse> fut = requestFuture.m_future;
                            // This wakes the thread blocked in ResponseFutureImpl.get, which
                            // returns this response.
                            fut.set(response);
                        }

                        @Override
                        public String getTaskName() {
                            return "Handle server ctrl response";
                        }
                    });
                    break;
                }
                case UNKNOWN_REQUEST:
                {
                    // Here the producer hands back a request it did not recognise. Its id count is
                    // used to find the pending future, which is completed with null, so the waiter
                    // gets null instead of waiting out RECV_TIMEOUT.
                    final DRProducerProtocol.UnknownRequestMessage unknownRequestTask = (DRProducerProtocol.UnknownRequestMessage)message;
                    // send to the async thread for processing
                    m_responseHandler.submitAsyncTask(new DRClientResponseTask() {
                        @Override
                        public void run() {
                            final DRAgent.CtrlEnvelope request;
                            try {
                                request = unknownRequestTask.call();
                            } catch (IOException e) {
                                m_log.warn("Could not deserialize unknown control request returned by DR producer", e);
                                return;
                            }

                            assert(request != null);

                            String requestString = TextFormat.shortDebugString(request);
                            // Heartbeats have no pool entry, so they end up on this branch.
                            ResponseFuture requestFuture = m_responsePool.remove(request.getId().getCount());
                            if (requestFuture == null) {
                                m_log.debug("Heartbeat message or unrecognized request: " + requestString);
                                return;
                            }

                            m_log.debug("Heartbeat message or unrecognized request: " + requestString);

                            SettableFuture<DRConsumerProtocol.CtrlResponse> fut = requestFuture.m_future;
                            fut.set(null);
                        }

                        @Override
                        public String getTaskName() {
                            return "Handle server ctrl response (unknown)";
                        }
                    });
                    break;
                }
                case CATALOG_UPDATE:
                {
                    // Legacy catalog update messages are ignored
                    m_log.info("Ignoring legacy catalog update message from DR producer");
                    break;
                }
                default:
                {
                    m_log.warn("Discarding invalid message type from DR producer: "
                            + message.getMessageType());
                }
            }
        }

        /**
         * Neither back-pressure transition has an action to run.
         */
        @Override
        public Runnable onBackPressure() {
            return null;
        }

        @Override
        public Runnable offBackPressure() {
            return null;
        }

        @Override
        public QueueMonitor writestreamMonitor() {
            return null;
        }

        /**
         * Called when the connection stops. After close() this is expected and nothing is
         * reported; otherwise the remote side hung up, and the response handler is told to
         * disconnect this host.
         */
        @Override
        public void stopping(Connection c) {
            if (!m_isClosed) {
                if (m_log.isDebugEnabled()) {
                    m_log.debug("Closing DR client to " + m_host + " due to remote socket hang up.");
                }
                m_responseHandler.disconnectClient(DRClient.this.m_host);
            }
        }
    };

    /**
     * A response token formed from the control request and a future to collect the
     * response.
     */
    class ResponseFutureImpl extends ResponseFuture
    {
        /**
         * expectResponse is false only for requests made after the client closed; those are never
         * registered or written.
         */
        ResponseFutureImpl(DRConsumerProtocol.CtrlRequest request, boolean expectResponse)
        {
            super(request, expectResponse);
        }

        @Override
        public DRConsumerProtocol.CtrlResponse get()
        {
            try {
                // Blocks for at most RECV_TIMEOUT. On timeout this client is closed and the
                // handler is told the connection was lost. Cancellation comes from close()
                // draining the pool. Every failure path returns null, so callers must handle null.
                return m_future.get(RECV_TIMEOUT, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                // if we don't hear back within RECV_TIMEOUT, force close() this client and move on
                close();
                m_responseHandler.connectionLost(m_host, m_instance);
            } catch (CancellationException e) {
                if (m_log.isTraceEnabled()) {
                    // Request id counts are unique ids with a timestamp built in, so the send time
                    // can be recovered for the trace.
                    m_log.trace("Discarding in-flight message type " + m_request.getType() + ", timestamp " +
                            UniqueIdGenerator.getTimestampFromUniqueId(m_request.getId().getCount()));
                }
            } catch (Throwable e) {
                m_log.warn("Unexpected error communication with host " + m_host, e);
            }

            return null;
        }
    }

    /**
     * Volatile because the network thread, the async task thread and callers of send/close all
     * read it.
     */
    volatile boolean m_isClosed = false;
    private volatile int m_agreedProtocolVersion;
    /**
     * Written after m_agreedProtocolVersion. Through volatile ordering, the network thread sees a
     * set version once it sees this flag as true.
     */
    private volatile boolean m_setAgreedProtocolVersion;
    /**
     * The list of clusters from the connect response; the last entry is taken as the producer
     * actually connected to.
     */
    private List<DRAgent.ClusterInfo> m_clustersAtConnection;
    /**
     * Keys are request id counts, which carry timestamps, so firstKey is the oldest pending
     * request. The map must be concurrent because senders add entries while the async task and
     * close() remove them.
     */
    private final SortedMap<Long, ResponseFuture> m_responsePool = new ConcurrentSkipListMap<>();

    /**
     * Called only when the connect response carried no version. A failed query closes the client
     * and throws, so create() fails as a whole.
     */
    private int determineAgreedProtocolVersionWithExtraQuery() throws DRConsumerException {
        DRConsumerProtocol.QueryResponse queryResponse = query().get();
        ResponseSummary querySummary = summaryForResponse(queryResponse, m_host, this, m_stats, m_clusterStats);
        if (querySummary.m_status != DRConsumerProtocol.ResponseStatus.SUCCESS) {
            String err = "Could not query DR producer host " + m_host + ": " + querySummary.m_failureCause;
            close();
            throw new DRConsumerException(err);
        }

        return queryResponse.getProtocolVersion();
    }

    /**
     * The constructor connects and registers the channel, then the connect handshake runs. A
     * failure at either step surfaces as DRConsumerException. The result pairs the live client
     * with the producer's connect response.
     */
    static DrClientResult create(VoltNetworkPool network, String hostname, int port, SslContext sslContext, boolean sslHostCheck,
            int consumerClusterId, long consumerCreationId, long consumerRecoveryId, int protocolVersion, DRConsumerStats stat,
            DRConsumerClusterStats clusterStat, String drInterface, int drPort,
            DRClientResponseHandler responseHandler) throws DRConsumerException {

        DRClient client = new DRClient(network, hostname, port, sslContext, sslHostCheck, stat, clusterStat, responseHandler);
        DRConsumerProtocol.ConnectResponse response = client.sendConnectRequest(consumerClusterId, consumerCreationId,
                consumerRecoveryId, protocolVersion, drInterface, drPort);

        return new DrClientResult(client, response);
    }

    private DRClient(VoltNetworkPool network, String hostname, int port, SslContext sslContext, boolean sslHostCheck,
            DRConsumerStats stat, DRConsumerClusterStats clusterStat, DRClientResponseHandler responseHandler) throws DRConsumerException
    {
        // m_host becomes "hostname:port" and appears in every log message and in handler
        // callbacks.
        super(responseHandler, hostname + ":" + port, stat, clusterStat);
        m_network = network;
        SocketChannel channel = null;
        try {
            SSLEngine sslEngine = null;
            InetSocketAddress addr = new InetSocketAddress(hostname, port);
            // A non-blocking connect polled up to DR_CONNECT_TIMEOUT; TCP_NODELAY keeps small
            // control messages from being held back by Nagle's algorithm.
            channel = openSocketChannel(addr, false, DR_CONNECT_TIMEOUT);
            channel.socket().setTcpNoDelay(true);
            if (DRClient.DR_SOCKET_TRAFFIC_CLASS > 0) {
                channel.socket().setTrafficClass(DR_SOCKET_TRAFFIC_CLASS);
            }

            // TLS is used only when a context is given. The handshake runs on the raw channel
            // before registration, so the pool gets an already established session through
            // sslEngine.
            if (sslContext != null) {
                sslEngine = sslContext.newEngine(ByteBufAllocator.DEFAULT, hostname, port);

                if (sslHostCheck) { // Perform hostname checking if enabled
                    SSLParameters parms = sslEngine.getSSLParameters();
                    // The "HTTPS" identification algorithm makes the engine check that the server
                    // certificate matches the host name.
                    parms.setEndpointIdentificationAlgorithm("HTTPS");
                    sslEngine.setSSLParameters(parms);
                }

                TLSHandshaker handshaker = new TLSHandshaker(channel, sslEngine);
                boolean shookHands;
                try {
                    shookHands = handshaker.handshake();
                } catch (IOException e) {
                    channel.close();
                    throw new IOException("DR SSL handshake failed", e);
                }
                if (!shookHands) {
                    channel.close();
                    throw new IOException("DR SSL handshake failed");
                }
            }

            // After this call, incoming frames start reaching ForwardingInputHandler, and the
            // client uses EstTime as the pool's clock.
            m_conn = m_network.registerChannel(
                    channel,
                    new ForwardingInputHandler(),
                    CipherExecutor.CLIENT,
                    sslEngine,
                    EstTime::currentTimeMillis);

            m_log.info("Establishing DR client connection"
                    + (sslContext != null ? " with SSL" : "")
                    + " to " + hostname + ':' + port
                    + " Traffic Class: "  + DR_SOCKET_TRAFFIC_CLASS);

            // Added to stats only after the connection is registered; close() removes it again.
            if (stat != null) {
                stat.addClient(this);
            }
        } catch (Throwable e) {
            // Any failure, including a failed handshake that already closed the channel, ends
            // here; closing an already closed channel has no effect.
            if (channel != null) {
                try { channel.close(); } catch (Throwable ignored) {}
            }
            throw new DRConsumerException("Could not establish connection to DR producer host " + m_host, e);
        }
    }

    /**
     * Opens a socket channel to the address, polling for connection completion until the timeout elapses.
     */
    public static SocketChannel openSocketChannel(InetSocketAddress addr, boolean blocking, int timeoutMillis) throws IOException {
        SocketChannel sc = SocketChannel.open();
        try {
            sc.configureBlocking(blocking);
            sc.connect(addr);
            long st = System.currentTimeMillis();
            final long delta = 100;
            // Polls every 100 ms while not connected and elapsed + 100 <= timeout. With a 60000 ms
            // limit, the last sleep starts once about 59900 ms have passed. With blocking true,
            // connect finishes first and the loop body never runs.
            for (long cur = st; !(sc.finishConnect()) && (cur - st + delta) <= timeoutMillis; cur = System.currentTimeMillis()) {
                if (m_log.isDebugEnabled()) {
                    m_log.debug("Failed to connect to " + addr + " after waiting " + (cur - st) + " msec");
                }
                // On interrupt, the interrupt flag is set again and the loop stops; the
                // isConnected check below then throws.
                try { Thread.sleep(delta); } catch (InterruptedException e1) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            if (!sc.isConnected()) {
                throw new IOException("Could not connect to " + addr);
            }
            return sc;
        }
        catch (Throwable x) {
            // The channel is closed on any failure and the original exception is rethrown
            // unchanged.
            try { sc.close(); } catch (Throwable ignored) {}
            throw x;
        }
    }

    private DRConsumerProtocol.ConnectResponse sendConnectRequest(
            int consumerClusterId, long consumerCreationId, long consumerRecoveryId,
            int protocolVersion, String drInterface, int drPort) throws DRConsumerException
    {
        ResponseFuture fut = send(
                connectRequest(consumerClusterId, consumerCreationId, consumerRecoveryId, protocolVersion,
                        drInterface, drPort));
        assert(fut != null);
        // get() may return null on timeout, cancellation or error; that value is still passed to
        // summaryForResponse.
        DRConsumerProtocol.ConnectResponse resp = (DRConsumerProtocol.ConnectResponse)fut.get();

        ResponseSummary connectSummary = summaryForResponse(resp, m_host, this, m_stats, m_clusterStats);
        if (connectSummary.m_status != DRConsumerProtocol.ResponseStatus.SUCCESS) {
            String err = "Could not connect to DR producer host " + m_host + ": " + connectSummary.m_failureCause;
            // Closing here unregisters the connection and cancels any other pending futures before
            // the exception reaches create().
            close();
            throw new DRConsumerException(err);
        }

        // Update the protocol version to what was agreed with the producer cluster. If the producer
        // returned Integer.MIN_VALUE, no version was agreed and an additional query is sent to the
        // producer to determine it.
        int agreedProtocolVersion = resp.getProtocolVersion();
        // For example, a reply of 7 becomes the agreed version directly, while Integer.MIN_VALUE
        // triggers the extra query.
        if (agreedProtocolVersion != Integer.MIN_VALUE) {
            m_agreedProtocolVersion = agreedProtocolVersion;
        } else {
            m_agreedProtocolVersion = determineAgreedProtocolVersionWithExtraQuery();
        }

        // From here on, the input handler decodes messages with the agreed version.
        m_setAgreedProtocolVersion = true;
        m_clustersAtConnection = resp.getClusterInfoList();
        // The producer's creation id comes from the last cluster in the connect response.
        if (m_stats != null && getActualProducerClusterInfo() != null) {
            m_stats.updateProducerCreationId(this, getActualProducerClusterInfo().getCreationId());
        }
        m_log.info("After negotiation the DR protocol version has been set to " + m_agreedProtocolVersion);
        return resp;
    }

    @Override
    public List<DRAgent.ClusterInfo> getClustersAtConnectionTime()
    {
        return m_clustersAtConnection;
    }

    @Override
    public DRAgent.ClusterInfo getActualProducerClusterInfo()
    {
        // Null before a successful connect response has been processed.
        return m_clustersAtConnection != null ? m_clustersAtConnection.get(m_clustersAtConnection.size()-1) : null;
    }

    @Override
    ResponseFuture send(DRConsumerProtocol.CtrlRequest request)
    {
        // A closed client returns a future that is neither stored nor sent.
        if (m_isClosed) {
            return new ResponseFutureImpl(request, false);
        }

        // register the future so the matching response can complete it
        ResponseFuture fut = new ResponseFutureImpl(request, true);
        // Stored before it is written, so a fast reply always finds its entry in the pool.
        m_responsePool.put(request.getId().getCount(), fut);
        m_conn.writeStream().enqueue(request);
        return fut;
    }

    @Override
    boolean checkForTimeout(long currentTimeMillis)
    {
        // For example, if the oldest request was stamped at 1000 and now is 301000, then with
        // RECV_TIMEOUT 300000 it has been outstanding 300000 ms, which meets the limit and closes
        // the client.
        Long oldestKey = getOldestRequestKey();
        if (oldestKey == null) {
            return false;
        }

        long firstTimestamp = UniqueIdGenerator.getTimestampFromUniqueId(oldestKey);
        long requestOutstandingTime = currentTimeMillis - firstTimestamp;
        if (requestOutstandingTime >= RECV_TIMEOUT) {
            m_log.warn("Have not heard from " + m_host + " in " + requestOutstandingTime + " milliseconds.");
            close();
            return true;
        }

        return false;
    }

    /**
     * Makes close() run only once, even when the timeout checker, a timed-out get() and a connect
     * failure all call it.
     */
    private volatile boolean m_once = false;

    @Override
    void close() {
        // don't run this twice
        synchronized (this) {
            // The check and the set happen under the lock, so exactly one caller goes past this
            // point; a second caller returns at once.
            if (m_once) {
                assert(m_isClosed);
                return;
            }
            m_once = true;

            // stop taking requests
            m_isClosed = true;
        }

        // close connection
        m_conn.unregister();

        if (m_log.isDebugEnabled() && !m_responsePool.isEmpty()) {
            m_log.debug("Connection to " + m_host + " closed, timing out " + m_responsePool.size() + " in-flight messages");
        }

        // chain through a cancel to the remaining active futures sent to the host
        Long oldestKey;
        // Drained oldest first. remove can return null if the async task took the entry at the
        // same moment. cancel(false) makes a blocked get() catch CancellationException and return
        // null.
        while ((oldestKey = getOldestRequestKey()) != null) {
            ResponseFuture fut = m_responsePool.remove(oldestKey);
            if (fut != null) {
                fut.m_future.cancel(false);
            }
        }

        if (m_stats != null) {
            m_stats.removeClient(this);
        }
    }

    @Override
    public boolean isClosed() {
        return m_isClosed;
    }

    /**
     * Only valid once the constructor has registered the connection.
     */
    public long connectionId()
    {
        return m_conn.connectionId();
    }

    @Override
    public int getAgreedProtocolVersion() {
        return m_agreedProtocolVersion;
    }

    private Long getOldestRequestKey() {
        if (m_responsePool.isEmpty()) {
            return null;
        }
        // The map can empty between isEmpty and firstKey because other threads remove entries;
        // firstKey then throws, which is turned into null.
        try {
            return m_responsePool.firstKey();
        } catch (NoSuchElementException e) {
            // Someone else must have either nabbed the last item in the map, or
            // the map is now empty.
            return null;
        }
    }

}
