/*
 * Accepts consumer-cluster connections for DR (optionally over TLS) on a dedicated acceptor
 * thread, registers each with the network pool, and serves the control messages they send. Each
 * connection gets a CtrlMsgInputHandler that deserializes requests on the network thread and
 * queues them on the producer's task queue, where handleCtrlMsg dispatches by request type. A
 * CONNECT must come first on a connection: it creates the ConnectionMetadata that every other
 * request type needs, and SUBSCRIBE then records which connection and client instance own each
 * cluster/partition stream. prepareForDispatch reads both maps to decide whether a partition
 * reader sends a buffer, sends a heartbeat or waits, and a disconnect removes both kinds of entry
 * for that connection.
 */
package org.galdevo.dr2;

import com.google_voltpatches.common.net.HostAndPort;

import io.netty.buffer.ByteBufAllocator;
import io.netty.handler.ssl.SslContext;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLEngine;

import org.voltcore.logging.VoltLogger;
import org.voltcore.network.CipherExecutor;
import org.voltcore.network.Connection;
import org.voltcore.network.QueueMonitor;
import org.voltcore.network.VoltNetworkPool;
import org.voltcore.network.VoltProtocolHandler;
import org.voltcore.utils.EstTime;
import org.galdevo.DRLogSegmentId;
import org.galdevo.ProducerDRGateway;
import org.galdevo.GaldeVo;
import org.galdevo.client.TLSHandshaker;
import org.galdevo.dr2.DRConsumerProtocol.AckRequest;
import org.galdevo.dr2.DRConsumerProtocol.ConnectRequest;
import org.galdevo.dr2.DRConsumerProtocol.CtrlRequest;
import org.galdevo.dr2.DRConsumerProtocol.QueryRequest;
import org.galdevo.dr2.DRConsumerProtocol.ResponseStatus;
import org.galdevo.dr2.DRConsumerProtocol.SnapshotRequest;
import org.galdevo.dr2.DRConsumerProtocol.StartCursorRequest;
import org.galdevo.dr2.DRConsumerProtocol.SubscribeRequest;
import org.galdevo.dr2.DRPartitionStreamReader.SubscribeId;
import org.galdevo.dr2.DRProducerProtocol.DRProducerDispatcher;
import org.galdevo.iv2.UniqueIdGenerator;
import org.galdevo.jni.ExecutionEngine;
import org.galdevo.pmsg.DRAgent;
import org.galdevo.pmsg.DRAgent.CtrlEnvelope;
import org.galdevo.pmsg.DRAgent.CtrlProtoResponse;
import org.galdevo.utils.MiscUtils;
import org.galdevo.utils.VoltTrace;

/**
 * Interface used by {@link DRProducer} to deal with {@link DRConsumer}s reading
 * data from this cluster
 */
public class DRProducerConnectionInterface extends DRProducerDispatcher {

    /**
     * Both loggers are shared by every connection; CONSOLE_LOG is used only to print the ports in
     * use when binding fails.
     */
    private static final VoltLogger DR_LOG = new VoltLogger("DR");
    private static final VoltLogger CONSOLE_LOG = new VoltLogger("CONSOLE");
    /**
     * Idle interval after which a heartbeat goes out: the system property is read in seconds and
     * multiplied by 1000, so the default of 30 gives 30000 ms.
     */
    private final static int HEARTBEAT_TIME_MS =
            Integer.getInteger("CONNECTION_HEARTBEAT_TIME_SECONDS", 30) * 1000;

    /**
     * Owner of the DR state; its task queue is where control messages and disconnects are
     * processed.
     */
    private final DRProducer m_server;
    /**
     * Pool that accepted sockets are registered with and whose connections all get a heartbeat on
     * each accept.
     */
    private final VoltNetworkPool m_network;
    /**
     * Created here with the server socket open but unbound; binding and accepting wait for
     * startListeningForClientConnections.
     */
    private final ConnectionAcceptor m_acceptor;

    /**
     * Stores information about connected clients
     */
    private final Map<Connection, ConnectionMetadata> m_connectionMetadata = new HashMap<>();
    /**
     * Map of stream partitions to whether or not they are covering and the client that owns
     * the stream
     */
    private final Map<SubscribeId, SubscribeMetadata> m_subscribeMetadata = new HashMap<>();

    DRProducerConnectionInterface(DRProducer server) {
        m_server = server;
        m_network = server.m_network;
        // The acceptor takes the producer's configured listen interface and DR port.
        m_acceptor = new ConnectionAcceptor(m_server.m_portInterface, m_server.m_drListenPort);
    }

    /**
     * Drops every subscription owned by this connection (matched by identity, so other
     * connections' entries stay), unregisters it, and returns its metadata, or null if it never
     * completed a CONNECT.
     */
    private ConnectionMetadata cleanupMetadataByConnection(Connection connection) {
        m_subscribeMetadata.entrySet().removeIf(entry -> entry.getValue().connection == connection);
        connection.unregister();
        return m_connectionMetadata.remove(connection);
    }

    /**
     * Metadata about every client that has connected, stored
     * by connection instance once that connection has sent
     * its CONNECT
     */
    private static class ConnectionMetadata {
        /**
         * Consumer cluster id, creation id and protocol version as sent in the CONNECT; together
         * with nodeInfo they decide when the last connection from a consumer is gone.
         */
        final byte clusterId;
        final long clusterCreationId;
        final int protocolVersion;
        /**
         * Advertised DR interface and port; null when the CONNECT carried no interface, in which
         * case disconnects are not reported.
         */
        final HostAndPort nodeInfo;
        /**
         * Wall-clock millis of the last data or heartbeat sent; starting at 0 makes the first
         * dispatch check heartbeat at once, because the elapsed time is always above the interval.
         */
        long lastSentTime = 0;

        ConnectionMetadata(byte clusterId, int protocolVersion, long clusterCreationId,
                HostAndPort nodeInfo) {
            this.clusterId = clusterId;
            this.protocolVersion = protocolVersion;
            this.clusterCreationId = clusterCreationId;
            this.nodeInfo = nodeInfo;
        }
    }


    /**
     * Metadata for a subscription
     */
    private static class SubscribeMetadata {
        /**
         * Connection that took the subscription; prepareForDispatch writes data and heartbeats to
         * it.
         */
        final Connection connection;
        /**
         * Instance of the subscribe request's id; checkPartitionOwnership accepts an ack only if
         * its request id has the same instance.
         */
        final long client;
        /**
         * Non-covering subscribers only get heartbeats from prepareForDispatch, never data
         * buffers.
         */
        final boolean isCovering;
        SubscribeMetadata(Connection connection, SubscribeRequest subscribe) {
            this.connection = connection;
            client = subscribe.getId().getInstance();
            isCovering = subscribe.isCovering();
        }
    }

    /**
     * Thin wrapper that fills the response builder with the failure cause for the given id and
     * format arguments.
     */
    private void setFailureCause(DRCtrlRespFailure id, CtrlProtoResponse.Builder responseb, Object...args) {
        DRCtrlRespFailure.setFailureCause(id, responseb, args);
    }

    /**
     * One handler is created per accepted socket, so m_firstMsgSeen tracks the first message of
     * that one connection.
     */
    private class CtrlMsgInputHandler extends VoltProtocolHandler {

        private boolean m_firstMsgSeen;

        @Override
        public int getMaxRead() {
            // No read limit is set by this handler.
            return Integer.MAX_VALUE;
        }

        @Override
        public void handleMessage(ByteBuffer message, Connection c) {
            // Logs the new connection once, when its first message arrives rather than at accept
            // time.
            if (!m_firstMsgSeen) {
                m_firstMsgSeen = true;
                DR_LOG.info(String.format("New connection active from %s, Traffic Class: %d", c.getHostnameOrIP(), DRClient.DR_SOCKET_TRAFFIC_CLASS));
            }
            // The whole backing array is handed to the deserializer, so the buffer must be
            // heap-backed; the TLS remnant path allocates a heap buffer, which satisfies this.
            final byte ctrl[] = message.array();
            final CtrlRequest request;
            try {
                request = DRConsumerProtocol.deserializeRequest(ctrl);
            } catch (Exception e) {
                DR_LOG.warn("Failed to deserialize request from DR consumer", e);
                // A request that cannot be parsed is answered by unknownRequest and never reaches
                // the task queue.
                unknownRequest(ctrl, c);
                return;
            }
            // During a reset every request is refused straight from the network thread, with the
            // producer's cluster id as the cause argument and reply protocol version 7, without
            // touching DR state.
            if (m_server.IsResetAllInitiated()) {
                CtrlProtoResponse.Builder responseb = responseFor(request);
                setFailureCause(DRCtrlRespFailure.RESET_IN_PROGRESS, responseb, m_server.getDRClusterId());
                reply(responseb, ResponseStatus.FAILURE, c, 7);
                return;
            }
            /*
             * Can't manipulate DRProducer state from network threads, reschedule on the task
             * queue
             */
            m_server.m_taskQueue.offer(() -> handleCtrlMsg(request, c));
        }

        /**
         * Handle cleaning up state that associates a connection with a DR ID
         * once the connection has been closed.
         */
        @Override
        public void stopped(final Connection connection) {
            // The cleanup runs on the task queue, so it is ordered after any CONNECT or SUBSCRIBE
            // from this connection already queued there.
            m_server.m_taskQueue.offer(() -> {
                //Metadata is managed on the task queue so that ordering between
                //accepting a new connection and a disconnect is consistent
                final ConnectionMetadata metadata = cleanupMetadataByConnection(connection);
                // Null metadata means the connection closed before a CONNECT was handled; null
                // nodeInfo means the consumer advertised no DR interface. Neither case reports a
                // disconnect.
                if (metadata == null || metadata.nodeInfo == null) {
                    return;
                }
                /*
                 * Only deliver the disconnect if no other connection from the same
                 * consumer and advertised address remains.
                 */
                if (!hasConnectionMetadata (
                        metadata.clusterId,
                        metadata.clusterCreationId,
                        metadata.nodeInfo)
                        ) {
                    if (DR_LOG.isDebugEnabled()) {
                        DR_LOG.debug("Removing connection info for " + metadata.clusterId + "/" + metadata.clusterCreationId + "[" + metadata.nodeInfo + "]");
                    }
                    // Example: two connections from cluster 2 with the same creation id and
                    // advertised host:port; closing the first leaves the second's entry, so
                    // nothing is reported, and closing the second then reports the disconnect.
                    m_server.handleConsumerDisconnect(metadata.clusterId, metadata.clusterCreationId, metadata.nodeInfo);
                }
            });
        }

        /**
         * Linear scan over all remaining connections; it runs after the closed connection was
         * removed, so that connection never counts, and nodeInfo is non-null here because of the
         * earlier guard.
         */
        private boolean hasConnectionMetadata(byte clusterId, long clusterCreationId, HostAndPort nodeInfo) {
            for (ConnectionMetadata metadata : m_connectionMetadata.values()) {
                if (metadata.clusterId == clusterId && metadata.clusterCreationId == clusterCreationId && nodeInfo.equals(metadata.nodeInfo)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public Runnable onBackPressure() {
            // No action is taken when back pressure starts or ends; prepareForDispatch checks back
            // pressure itself before writing.
            return null;
        }

        @Override
        public Runnable offBackPressure() {
            return null;
        }

        @Override
        public QueueMonitor writestreamMonitor() {
            // No queue monitor is attached to this connection's write stream.
            return null;
        }
    }

    /**
     * Checks run in a fixed order: protocol version, local drop, test detach, then the producer's
     * connect. Connection metadata is stored only after all pass, and a repeated CONNECT on the
     * same connection replaces the earlier entry.
     */
    private ResponseStatus handleConnectMsg(final Connection c, final CtrlRequest request,
            final DRAgent.CtrlProtoResponse.Builder responseb) {
        final ConnectRequest connect = (ConnectRequest)request;
        // HostAndPort is built only when the consumer sent a DR interface; otherwise it stays null
        // and is passed on as null.
        final HostAndPort hostPort =
                connect.getDrInterface() == null ? null :
                    HostAndPort.fromParts(connect.getDrInterface(), connect.getDrPort());
        if (DR_LOG.isDebugEnabled()) {
            DR_LOG.debug("Connect received from consumer cluster " + connect.getClusterId() +
                    " host " + c.getHostnameAndIPAndPort() + " Advertised " + hostPort);
        }
        // drop support for dr protocol version less than 7.0
        if (connect.getProtocolVersion() < 7) {
            DR_LOG.warn("Rejected connect request from a pre-7.0 cluster because it is not supported");
            setFailureCause(DRCtrlRespFailure.PRE_VERSION7_CONNECT, responseb);
            m_server.updateLastFailure(connect.getClusterId(), DRCtrlRespFailure.PRE_VERSION7_CONNECT);
            // The error reply uses the consumer's own protocol version, and returning null stops
            // handleCtrlMsg from sending a second reply.
            this.reply(responseb, ResponseStatus.ERROR, c, connect.getProtocolVersion());
            return null;
        }
        // While the local DR state is being dropped, only consumers the producer still counts as
        // active may connect; others get an ERROR with this cluster's id as the cause argument.
        if (m_server.isDropLocal() &&
                !m_server.isActiveConsumerCluster(connect.getClusterId(), connect.getClusterCreationId())) {
            setFailureCause(DRCtrlRespFailure.DROP_IN_PROGRESS_CONNECT, responseb, m_server.getDRClusterId());
            m_server.updateLastFailure(connect.getClusterId(), DRCtrlRespFailure.DROP_IN_PROGRESS_CONNECT);
            this.reply(responseb, ResponseStatus.ERROR, c, connect.getProtocolVersion());
            return null;
        }
        // A cluster detached for test is rejected before it reaches m_server.connect.
        if (m_debugDetachedClusterIds.contains(connect.getClusterId())) {
            setFailureCause(DRCtrlRespFailure.TEST_CLUSTER_DETACHED, responseb);
            m_server.updateLastFailure(connect.getClusterId(), DRCtrlRespFailure.TEST_CLUSTER_DETACHED);
            // FAILURE here and below is sent by handleCtrlMsg, carrying the cause the builder
            // already holds.
            return ResponseStatus.FAILURE;
        }
        // The producer's connect fills the response builder itself, for both the success and the
        // failure case.
        if (!m_server.connect(connect.getClusterId(), connect.getClusterCreationId(),
                connect.getProtocolVersion(), connect.getClusterRecoveryId(), hostPort, responseb)) {
            return ResponseStatus.FAILURE;
        }
        m_connectionMetadata.put(c, new ConnectionMetadata(connect.getClusterId(),
                connect.getProtocolVersion(), connect.getClusterCreationId(), hostPort));
        return ResponseStatus.SUCCESS;
    }

    private ResponseStatus handleQueryMsg(final ConnectionMetadata connectionMetadata,
            final Connection c, final CtrlRequest request,
            final DRAgent.CtrlProtoResponse.Builder responseb) {
        // Both query forms always return SUCCESS; the answer is whatever the producer writes into
        // the builder.
        QueryRequest queryRequest = (QueryRequest)request;
        // mesh query
        if (queryRequest.isMeshQuery()) {
            if (DR_LOG.isDebugEnabled()) {
                DR_LOG.debug("Mesh Query received from consumer cluster "
                        + connectionMetadata.clusterId);
            }
            // A mesh query is answered without the consumer's cluster id; a plain query is
            // answered for the connection's cluster.
            m_server.meshQuery(responseb);
            return ResponseStatus.SUCCESS;
        }
        if (DR_LOG.isDebugEnabled()) {
            DR_LOG.debug("Query received from consumer cluster " +
                    connectionMetadata.clusterId);
        }
        m_server.query(connectionMetadata.clusterId, responseb);
        return ResponseStatus.SUCCESS;
    }

    /**
     * Sends a reply from a state-machine callback by queuing it on the producer, using the builder
     * captured by the original handler and the reply protocol version read when the task runs.
     */
    private void replyWithInfo(ResponseStatus status, String failureCause, final Connection c, final DRAgent.CtrlProtoResponse.Builder responseb) {
        m_server.offer(() -> {
            assert status != null;
            if (failureCause != null) {
                // A null cause leaves any cause already in the builder unchanged.
                responseb.setFailureCause(failureCause);
            }
            reply(responseb, status, c, m_server.protocolVersionForReply());
        });
    }

    private ResponseStatus handleSnapshotRequestMsg(final ConnectionMetadata connectionMetadata,
            final Connection c, final CtrlRequest request,
            final DRAgent.CtrlProtoResponse.Builder responseb) {
        SnapshotRequest snapshotRequest = (SnapshotRequest)request;
        // snapshot request
        if (DR_LOG.isDebugEnabled()) {
            DR_LOG.debug("Snapshot request received from consumer cluster " +
                    connectionMetadata.clusterId);
        }

        // A snapshot request during a local drop is answered with ERROR at once.
        if (m_server.isDropLocal()) {
            setFailureCause(DRCtrlRespFailure.DROP_IN_PROGRESS_SNAPSHOT, responseb);
            m_server.updateLastFailure(connectionMetadata.clusterId, DRCtrlRespFailure.DROP_IN_PROGRESS_SNAPSHOT);
            return ResponseStatus.ERROR;
        }

        // A non-null status from requestSnapshot is replied to right away by handleCtrlMsg; null
        // hands the request to the state machine, whose callback replies later through
        // replyWithInfo.
        ResponseStatus status = m_server.requestSnapshot(connectionMetadata.clusterId, responseb);
        if (status == null) {
            m_server.requestSnapshotWithStateMachine(connectionMetadata.clusterId,
                    snapshotRequest.getGlobalPartitionCount(),
                    m_server.new DRSnapshotRequestResponseHandler() {

                @Override
                public void notifyOfResponse(ResponseStatus status, String failureCause) {
                    // reply to the consumer once the state machine has answered
                    replyWithInfo(status, failureCause, c, responseb);
                }
            });
        }
        // Returning null on the state-machine path keeps handleCtrlMsg from sending an early
        // reply.
        return status;
    }

    private ResponseStatus handleSubscribeMsg(final ConnectionMetadata connectionMetadata,
            final Connection c, final CtrlRequest request,
            final DRAgent.CtrlProtoResponse.Builder responseb) {
        SubscribeRequest subscribe = (SubscribeRequest)request;
        // Streams are keyed by consumer cluster id, creation id and partition id, so one consumer
        // cluster has one owner per partition.
        SubscribeId subscribeId = new SubscribeId(connectionMetadata.clusterId,
                connectionMetadata.clusterCreationId, subscribe.getPartitionId());
        if (DR_LOG.isDebugEnabled()) {
            DR_LOG.debug("Received " + (subscribe.isCovering() ? "covering" : "non-covering") +
                    " " + (subscribe.isSyncingSnapshot() ? "snapshot" : "normal" ) +
                    " subscribe for partition " +  subscribeId.clusterId + ":" +
                    subscribeId.partitionId + " drId: " + subscribe.getAckedDRId());
        }
        // A conversation must have been set up by an earlier snapshot request; snapshot subscribes
        // are still answered FAILURE but without a logged warning or a recorded failure.
        if (!m_server.validateConversation(subscribeId.clusterId)) {
            if (DR_LOG.isDebugEnabled()) {
                DR_LOG.debug("This subscribe is for an invalid conversation");
            }
            //only log if this is not a snapshot subscribe
            if (!subscribe.isSyncingSnapshot()) {
                DR_LOG.warn("Received subscribe for a conversation that has not made a Snapshot Request");
                setFailureCause(DRCtrlRespFailure.SUBSCRIBE_FROM_UNKNOWN_CLUSTER, responseb, m_server.getDRClusterId());
                m_server.updateLastFailure(subscribeId.clusterId, DRCtrlRespFailure.SUBSCRIBE_FROM_UNKNOWN_CLUSTER);
            }
            return ResponseStatus.FAILURE;
        }
        // Consumer flow-control limits are applied only when the subscribe carries them.
        if (subscribe.hasConsumerUsePermits()) {
            m_server.setConsumerBufferMax(subscribeId.clusterId, subscribeId.partitionId,
                    subscribe.getConsumerUsePermits(), subscribe.getConsumerBufferMax(),
                    subscribe.getConsumerBufferBytesMax());
        }
        // Put replaces any earlier owner of the same stream, so later data and heartbeats go to
        // this connection and acks must come from this client instance.
        m_subscribeMetadata.put(subscribeId, new SubscribeMetadata(c, subscribe));
        if (!subscribe.isSyncingSnapshot()) {
            if (m_server.isSyncingSnapshot(subscribeId.clusterId)) {
                if (DR_LOG.isDebugEnabled()) {
                    DR_LOG.debug("Received post-snapshot data subscription for partition " +
                            subscribeId);
                }
                // The first data subscribe for a partition after a snapshot sync reports that
                // partition's snapshot as done.
                m_server.reportSnapshotCompletion(subscribeId.clusterId, subscribeId.partitionId);
            }
            // Sync state is read again after the report, so if that report ends the sync the reset
            // to the acked DR id happens in this same call; while the sync continues no reset is
            // done.
            if (!m_server.isSyncingSnapshot(subscribeId.clusterId)) {
                m_server.resetToDRId(subscribeId.clusterId, subscribeId.partitionId,
                        subscribe.getAckedDRId(), responseb);
            }
        } else if (subscribe.isCovering() && subscribe.isSyncingSnapshot()) {
            // Only a covering snapshot subscribe starts snapshot streaming; a non-covering one
            // just records ownership.
            m_server.snapshotSubscribe(subscribeId.clusterId, subscribeId.partitionId);
        }
        return ResponseStatus.SUCCESS;
    }

    private ResponseStatus handleAckMsg(final ConnectionMetadata connectionMetadata,
            final CtrlRequest request, final DRAgent.CtrlProtoResponse.Builder responseb) {
        AckRequest ack = (AckRequest)request;
        if (DR_LOG.isDebugEnabled()) {
            DR_LOG.debug("Received ack for partition " +  connectionMetadata.clusterId +
                    ":" + ack.getPartitionId() + " drId: " + ack.getAckDRId());
        }
        // Acks on a conversation the producer no longer accepts are answered FAILURE without a
        // cause.
        if (!m_server.validateConversation(connectionMetadata.clusterId)) {
            if (DR_LOG.isDebugEnabled()) {
                DR_LOG.debug("This ack is for an invalid conversation");
            }
            return ResponseStatus.FAILURE;
        }
        // Ownership is checked against the client instance that last subscribed to this partition,
        // so acks from an older consumer instance are dropped.
        if (checkPartitionOwnership(connectionMetadata.clusterId, connectionMetadata.clusterCreationId,
                ack.getPartitionId(), request)) {
            // Besides advancing the acked DR id, the ack carries latency and consumer buffer
            // usage; the byte count is paired with a flag saying whether the consumer sent it.
            m_server.ack(connectionMetadata.clusterId, ack.getPartitionId(), ack.getAckDRId(),
                    ack.getAverageRowLatencyNanos(), ack.getConsumerBufferUsed(), ack.getConsumerBufferBytesUsed(),
                    ack.hasConsumerBufferBytesUsed(), responseb);
            return ResponseStatus.SUCCESS;
        }
        return ResponseStatus.FAILURE;
    }

    private ResponseStatus handleStartCursorMsg(final ConnectionMetadata connectionMetadata,
            final Connection c, final CtrlRequest request,
            final DRAgent.CtrlProtoResponse.Builder responseb) {
        StartCursorRequest startCursor = (StartCursorRequest)request;
        if (DR_LOG.isDebugEnabled()) {
            DR_LOG.debug("StartCursor request received from cluster " + connectionMetadata.clusterId);
        }

        // Converts each requested cluster in the message into a MeshMemberInfo, with the node list
        // turned into host:port pairs.
        final List<ProducerDRGateway.MeshMemberInfo> requestedCursorsList = new ArrayList<>();
        for (DRAgent.ClusterInfo info : startCursor.getClusterInfoList()) {
            List<HostAndPort> nodeInfoList = new ArrayList<>(info.getNodeInfoCount());
            for (DRAgent.NodeInfo n : info.getNodeInfoList()) {
                nodeInfoList.add(HostAndPort.fromParts(n.getHostname(), n.getDrport()));
            }
            requestedCursorsList.add(new ProducerDRGateway.MeshMemberInfo((byte)info.getClusterId(),
                    info.getCreationId(), info.getGlobalPartitionCount(), info.getProtocolVersion(),
                    nodeInfoList));
        }
        //forward to producer
        m_server.startCursorWithStateMachineSync(requestedCursorsList,
                true,
                (byte) -1, // no initiating cluster
                m_server.new DRStartCursorRequestResponseHandler() {

                    @Override
                    public void notifyOfResponse(ResponseStatus status, String failureCause) {
                        // reply to the consumer once the state machine has answered
                        replyWithInfo(status, failureCause, c, responseb);
                    }
                });
        // Always null, because replyWithInfo sends the answer once the state machine responds.
        return null;
    }

    /**
     * Runs on the producer task queue. Each handler fills the response builder and returns the
     * status to send, or null when it has replied already or will reply later.
     */
    private void handleCtrlMsg(final CtrlRequest request, final Connection c) {
        CtrlProtoResponse.Builder responseb = responseFor(request);
        // FAILURE is the default sent to a connection whose non-CONNECT request arrives before any
        // CONNECT.
        ResponseStatus status = ResponseStatus.FAILURE;
        ConnectionMetadata connectionMetadata = m_connectionMetadata.get(c);
        CtrlEnvelope.Type requestType = request.getType();
        // For a CONNECT the metadata may be null; the handlers for every other type rely on it
        // being present.
        if (requestType != CtrlEnvelope.Type.CONNECT && connectionMetadata == null) {
            // Any message that's not a CONNECT requires an earlier CONNECT on this connection
            if (DR_LOG.isDebugEnabled()) {
                DR_LOG.debug("Received " + requestType.name() + " from a connection that hasn't sent CONNECT");
            }
            this.reply(responseb, status, c, m_server.protocolVersionForReply());
            return;
        }

        switch (request.getType()) {
        case CONNECT:
            status = handleConnectMsg(c, request, responseb);
            break;
        case QUERY:
            status = handleQueryMsg(connectionMetadata, c, request, responseb);
            break;
        case SNAPSHOT_REQ:
            status = handleSnapshotRequestMsg(connectionMetadata, c, request, responseb);
            break;
        case SUBSCRIBE:
            status = handleSubscribeMsg(connectionMetadata, c, request, responseb);
            break;
        case ACK:
            status = handleAckMsg(connectionMetadata, request, responseb);
            break;
        case START_CURSOR:
            status = handleStartCursorMsg(connectionMetadata, c, request, responseb);
            break;
        default:
            // Every request type the deserializer produces is expected to have a case above.
            assert(false);
            break;
        }

        // A null status means the handler already replied or will reply from a callback, so
        // replying here would answer twice.
        if (status != null) {
            // Send a response for all but a few exceptions
            this.reply(responseb, status, c, m_server.protocolVersionForReply());
        }
    }

    /**
     * Check if the consumer (identified by the instance of the request id) owns the stream
     * context for the specified <code>clusterId</code> and <code>partitionId</code>.
     * If not the message is logged as discarded and <code>false</code> is returned.
     * Otherwise <code>true</code> is returned.
     * @return <code>true</code> if the consumer owns the stream context, <code>false</code>
     * otherwise
     */
    private boolean checkPartitionOwnership(byte clusterId, long clusterCreationId,
            int partitionId, CtrlRequest request)
    {
        // Example: a consumer instance 5 subscribed to partition 3; an ack for partition 3 with
        // instance 5 passes, while one with instance 6, or one for a partition with no
        // subscription, is logged and discarded.
        final long client = request.getId().getInstance();
        SubscribeMetadata subscribeMetadata = m_subscribeMetadata
                .get(new SubscribeId(clusterId, clusterCreationId, partitionId));
        if (subscribeMetadata != null && subscribeMetadata.client == client) {
            return true;
        }

        DR_LOG.info("Discarding ctrl message. Client " + client +
                " does not own data for cluster " + clusterId + " partition " + partitionId);
        return false;
    }

    public String getReaderConnectionStatus(DRPartitionStreamReader reader) {
        // A reader counts as UP exactly when some connection holds its subscription; disconnect
        // cleanup removes the entry, which turns it DOWN.
        SubscribeMetadata subscribeMetadata = m_subscribeMetadata.get(reader.getSubscribeId());
        if (subscribeMetadata == null) {
            return "DOWN";
        } else {
            return "UP";
        }
    }

    /**
     * Check if as of this instant the reader is permitted to send a buffer to the connection.
     *
     * @param reader
     * @return Delay in nanoseconds until the next check for this the reader should be
     *         preformed or -1 if the reader should not be checked until some other
     *         condition occurs (a credit is received for instance)
     */
    long prepareForDispatch(final DRPartitionStreamReader reader) {
        // Returns -1 for no subscription, back pressure, a non-covering subscriber or a buffer
        // that could not be locked; otherwise the reader's delay.
        final SubscribeMetadata subscribeMetadata = m_subscribeMetadata.get(reader.getSubscribeId());

        // No registered connection
        if (subscribeMetadata == null) {
            return -1;
        }

        // Nothing is written while the connection's write stream reports back pressure.
        if (subscribeMetadata.connection.writeStream().hadBackPressure()) {
            return -1;
        }

        ConnectionMetadata connMetadata = m_connectionMetadata.get(subscribeMetadata.connection);
        if (!subscribeMetadata.isCovering) {
            // Example: lastSentTime 10000 and now 40500 gives 30500 ms, at least the 30000 ms
            // default, so a heartbeat goes out and the time is reset.
            if (connMetadata != null &&
                    ((System.currentTimeMillis() - connMetadata.lastSentTime) >= HEARTBEAT_TIME_MS)) {
                heartbeat(subscribeMetadata.connection);
                connMetadata.lastSentTime = System.currentTimeMillis();
            }
            return -1;
        }

        // Covering subscribers get the reader's next buffer if one is ready.
        final InvocationBuffer ib = reader.getToSend();
        if (ib != null) {
            // A buffer that cannot be locked was discarded before dispatch and is skipped.
            if (!ib.lock()) {
                if (DR_LOG.isTraceEnabled()) {
                    DR_LOG.trace("Buffer discarded prior to dispatch: " + ib);
                }
                return -1;
            }
            VoltTrace.TraceEventBatch traceLog = VoltTrace.log(VoltTrace.Category.DRPRODUCER);
            if (traceLog != null) {
                traceLog.add(() -> VoltTrace.beginAsync("sendBinLog",
                        DRUtils.binLogTraceID(m_server.getDRClusterId(), reader.getSubscribeId().clusterId,
                                ib.partitionId(), DRLogSegmentId.getSequenceNumberFromDRId(ib.endDRId())),
                        "producer", m_server.getDRClusterId(),
                        "consumer", reader.getSubscribeId().clusterId,
                        "partition", ib.partitionId(),
                        "startDRID", DRLogSegmentId.getDebugStringFromDRId(ib.startDRId()),
                        "endDRID", DRLogSegmentId.getDebugStringFromDRId(ib.endDRId()),
                        "lastSpUniqueId", UniqueIdGenerator.toShortString(ib.endSpUniqueId()),
                        "lastMpUniqueId", UniqueIdGenerator.toShortString(ib.endMpUniqueId())
                        ));
            }
            if (DR_LOG.isDebugEnabled()) {
                DR_LOG.debug("Dispatching buffer: " + ib);
            }
            // The task queue is passed along with the buffer and connection to sendData.
            sendData(ib, subscribeMetadata.connection, m_server.m_taskQueue);
            if (connMetadata != null) {
                connMetadata.lastSentTime = System.currentTimeMillis();
            }

            // A poison-pill event is still sent first, then replication to that consumer cluster
            // and creation id is broken.
            if (ib.isEventBuffer() && ib.event().m_type == ExecutionEngine.EventType.POISON_PILL) {
                m_server.m_stateMachine.breakReplication(reader.getSubscribeId().clusterId,
                        reader.getSubscribeId().clusterCreationId);
            }
            // Clamped to zero after a send, so a negative reader delay means check again at once.
            return Math.max(0, reader.getDelayNanos());
        } else {
            // With no buffer ready the covering connection still gets a heartbeat when it has been
            // idle for the interval.
            if (connMetadata != null &&
                    ((System.currentTimeMillis() - connMetadata.lastSentTime) >= HEARTBEAT_TIME_MS)) {
                heartbeat(subscribeMetadata.connection);
                connMetadata.lastSentTime = System.currentTimeMillis();
            }
        }
        return reader.getDelayNanos();
    }

    void startListeningForClientConnections() {
        m_acceptor.start();
    }

    void stopListeningForClientConnections() {
        m_acceptor.shutdown();
    }

    boolean isListening() {
        return m_acceptor.isRunning();
    }

    /**
     * Opens the server socket at construction, binds it on start, and accepts in a loop on a
     * daemon thread; shutdown closes the socket to end the blocking accept and waits for the
     * thread.
     */
    class ConnectionAcceptor implements Runnable {
        final String m_hostname;
        final int m_port;
        final ServerSocketChannel m_serverSocket;
        Thread m_thread;
        /**
         * Volatile so the accept thread sees shutdown's false and treats the resulting accept
         * error as expected.
         */
        volatile boolean m_running = false;

        ConnectionAcceptor(String hostname, int port) {
            // A null hostname becomes empty; empty or "*" later means listen on every local
            // interface.
            m_hostname = hostname == null ? "" : hostname.trim();
            m_port = port;
            ServerSocketChannel serverSocket = null;
            try {
                serverSocket = ServerSocketChannel.open();
            } catch (Exception e) {
                // Failing to open the server socket is fatal to the local node.
                GaldeVo.crashLocalGaldeVo("Failed to open socket for DRProducer", true, e);
            }
            m_serverSocket = serverSocket;
        }

        public void start() {
            // m_thread is never cleared, so starting a second time, even after shutdown, throws.
            if (m_thread != null) {
                throw new IllegalStateException(
                        "Connection acceptor thread already running for DRProducer");
            }

            // Binds only on the first start, to the wildcard address or the named interface.
            if (!m_serverSocket.socket().isBound()) {
                InetSocketAddress endpoint;
                if (m_hostname.isEmpty() || m_hostname.equals("*")) {
                    endpoint = new InetSocketAddress(m_port);
                    DR_LOG.info("DR Listening on all local interfaces, port " + m_port);
                } else {
                    endpoint = new InetSocketAddress(m_hostname, m_port);
                    DR_LOG.info("DR Listening on local interface " + m_hostname + ", Port " + m_port);
                }

                try {
                    m_serverSocket.socket().bind(endpoint);
                } catch (IOException e) {
                    // On a bind failure the ports in use are printed to the console before the
                    // node is crashed.
                    MiscUtils.printPortsInUse(CONSOLE_LOG);
                    GaldeVo.crashLocalGaldeVo(
                            "DRProducer failed to bind to port:" + m_port, false, e);
                }
            }
            m_thread = new Thread(null, this, "DRProducer client connection acceptor");
            // Set before the thread starts so the loop's first condition check sees it as running.
            m_running = true;
            m_thread.setDaemon(true);
            m_thread.start();
        }

        @Override
        public void run() {
            final GaldeVo.Configuration config = GaldeVo.instance().getConfig();
            // Whether TLS is used is decided once per acceptor thread from the node configuration.
            boolean sslEnabled = config != null && config.m_sslDR;
            try {
                do {
                    String connectingHost = null;
                    SocketChannel socket = null;
                    Connection conn = null;
                    // The server TLS context is fetched again for each accepted socket.
                    SslContext sslContext = sslEnabled ? GaldeVo.getSslContextHolder().getServerContext() : null;
                    SSLEngine sslEngine = null;
                    // Stays empty for plain connections, so the remnant handling below does
                    // nothing for them.
                    ByteBuffer remnant = ByteBuffer.wrap(new byte[0]);
                    try {
                        socket = m_serverSocket.accept();
                        connectingHost = socket.getRemoteAddress().toString();

                        /*
                         * Send a heartbeat to every existing connection whenever
                         * a new connection is accepted.
                         */
                        for (Connection c : m_network.getConnections()) {
                            heartbeat(c);
                        }

                        // The channel is made non-blocking before it is registered with the
                        // network pool; TCP_NODELAY is set, and a traffic class only when it is
                        // positive.
                        socket.configureBlocking(false);
                        socket.socket().setTcpNoDelay(true);
                        if (DRClient.DR_SOCKET_TRAFFIC_CLASS > 0) {
                            socket.socket().setTrafficClass(DRClient.DR_SOCKET_TRAFFIC_CLASS);
                        }

                        if (sslContext != null) {
                            try {
                                sslEngine = sslContext.newEngine(ByteBufAllocator.DEFAULT);
                            } catch (Exception e) {
                                // Wrapping as IOException sends this case to the outer catch,
                                // which closes the socket and logs the aborted connection.
                                throw new IOException("Rejected accepting new connection, failed to create SSLEngine, indicates problem with SSL configuration.", e);
                            }
                            try {
                                TLSHandshaker handshaker = new TLSHandshaker(socket, sslEngine);
                                boolean handshakeStatus = handshaker.handshake();
                                // A handshake that returns false closes the socket and moves on to
                                // the next accept with no warning logged.
                                if (!handshakeStatus) {
                                    try {
                                        socket.close();
                                    } catch (IOException e) {
                                        DR_LOG.warn("failed to close channel", e);
                                    }
                                    continue;
                                }

                                // Bytes the peer sent after the handshake are kept so they can be
                                // handled as the first message.
                                remnant = handshaker.getRemnant();
                                if (DR_LOG.isDebugEnabled()) {
                                    DR_LOG.debug("SSL Handshake complete with status " + handshakeStatus + " for host " + connectingHost + " with remnant bytes " + remnant.remaining());
                                }
                            } catch (IOException e) {
                                // Close the socket so the client sees a connection failure
                                try {
                                    socket.close();
                                } catch (IOException ioe) {
                                    DR_LOG.warn("failed to close channel", ioe);
                                }
                                throw new IOException("Rejected accepting new connection, SSL handshake failed: " + e.getMessage());
                            }
                        }

                        /*
                         * A remnant left over from the handshake must be one complete
                         * length-prefixed message, otherwise the connection is rejected.
                         */
                        if (remnant.hasRemaining() && (remnant.remaining() <= 4 || remnant.getInt() != remnant.remaining())) {
                            if (DR_LOG.isDebugEnabled()) {
                                DR_LOG.debug("Invalid remnant length for " + connectingHost);
                            }
                            throw new IOException("SSL Handshake remnant is not a valid message: " + remnant);
                        }
                        CtrlMsgInputHandler ctrlMsgInputHandler = new CtrlMsgInputHandler();
                        // Registration attaches the handler and, for TLS, the engine, so later
                        // messages are read and decrypted by the network pool.
                        conn = m_network.registerChannel(socket, ctrlMsgInputHandler, CipherExecutor.SERVER, sslEngine, EstTime::currentTimeMillis);
                        if (remnant.hasRemaining()) {
                            if (DR_LOG.isDebugEnabled()){
                                DR_LOG.debug("Handling remnant message from SSL handshake with size " + remnant.remaining());
                            }
                            // Hand a copy of the remnant to the handler
                            ByteBuffer remnantCopy = ByteBuffer.allocate(remnant.remaining());
                            remnantCopy.put(remnant);
                            ctrlMsgInputHandler.handleMessage(remnantCopy, conn);
                        }
                        DR_LOG.debug("New Connection received from host " + connectingHost + (sslContext != null ? " with SSL" : "") + " Traffic class: " + DRClient.DR_SOCKET_TRAFFIC_CLASS);
                        // Short pause after accepting an SSL connection
                        if (sslContext != null) {
                            Thread.sleep(250);
                        }
                    } catch (Throwable e) {
                        if (m_running) {
                            try {
                                if (socket != null) {
                                    socket.close();
                                }
                                if (conn != null) {
                                    conn.unregister();
                                }
                            } catch (IOException ioe) {
                                if (DR_LOG.isDebugEnabled()) {
                                    DR_LOG.debug("Failed to close accepted socket", ioe);
                                }
                            }
                            DR_LOG.warn("New Connection from " + (connectingHost == null ? "unknown Host" : connectingHost) + " aborted before initialization completed: " + e.getMessage());
                            if (DR_LOG.isDebugEnabled()) {
                                DR_LOG.debug("New connection aborted", e);
                            }
                        }
                    }
                } while (m_running);
            } finally {
                try {
                    // The server socket is closed whenever the loop exits, including after an
                    // unexpected error escapes it.
                    m_serverSocket.close();
                } catch (IOException e) {
                    if (m_running) {
                        //Only log this if running is true, otherwise it is expected
                        DR_LOG.warn("Failed to close socket for DRProducer connection acceptor", e);
                    }
                }
            }
        }

        /**
         * Does nothing if the acceptor never started. Clearing m_running before closing the socket
         * makes the accept error that follows silent, and join waits for the loop to finish.
         */
        public void shutdown() {
            if (m_thread != null) {
                m_running = false;
                try {
                    m_serverSocket.close();
                } catch (IOException e) {
                    DR_LOG.warn("Failed to close socket for DRProducer connection acceptor", e);
                }

                try {
                    m_thread.join();
                } catch (InterruptedException e) {
                    // An interrupt while waiting for the acceptor thread is rethrown unchecked.
                    throw new RuntimeException(e);
                }
            }
        }

        public boolean isRunning() {
            // Reports the flag only; it turns true in start and false in shutdown.
            return m_running;
        }
    }

    /**
     * Cluster ids whose CONNECTs are refused with TEST_CLUSTER_DETACHED until they are removed
     * again.
     */
    private final Set<Byte> m_debugDetachedClusterIds = new HashSet<>();

    /**
     * Detaching unregisters every current connection from that cluster as well as blocking new
     * CONNECTs; reattaching only lifts the block and leaves reconnecting to the consumer.
     */
    void detachClusterIdForTest(boolean detachCluster, byte clusterId) {
        if (detachCluster) {
            m_debugDetachedClusterIds.add(clusterId);
            for (Map.Entry<Connection, ConnectionMetadata> e : m_connectionMetadata.entrySet()) {
                if (e.getValue().clusterId == clusterId) {
                    e.getKey().unregister();
                }
            }
        } else {
            m_debugDetachedClusterIds.remove(clusterId);
        }
    }
}
