/*
 * Builds the control requests a consumer sends to a producer and wraps the producer's replies in
 * typed views. Each request class builds a CtrlEnvelope with a type and an id and serializes it
 * once when constructed. It can then be queued as a DeferredSerialization that writes a 4-byte
 * length followed by those bytes. deserializeRequest turns frame bytes back into the matching
 * request class by envelope type, and toCtrlResponse wraps a CtrlProtoResponse in a class chosen
 * by its type. Accessors read straight from the held protobuf message, which, with the cached
 * request bytes, is the only state the objects keep.
 */
package org.galdevo.dr2;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

import org.voltcore.network.util.DeferredSerialization;
import org.galdevo.pmsg.DRAgent;
import org.galdevo.pmsg.DRAgent.CtrlEnvelope;

import com.google.protobuf.InvalidProtocolBufferException;

/**
 * What a consumer sends to a producer, and the consumer's view of the producer's answers.
 * A request is framed as [int length][CtrlEnvelope]; the producer answers with a
 * CtrlProtoResponse carrying the request's id and type.
 */
public class DRConsumerProtocol {

    /**
     * Mirrors DRAgent.Status one to one so callers can switch on a local enum; each constant keeps
     * its proto value for conversion in both directions.
     */
    public enum ResponseStatus {
        SUCCESS(DRAgent.Status.SUCCESS),
        FAILURE(DRAgent.Status.FAILURE),
        ERROR(DRAgent.Status.ERROR),
        RESPONSE_UNAVAILABLE(DRAgent.Status.RESPONSE_UNAVAILABLE);

        final DRAgent.Status m_status;

        ResponseStatus(DRAgent.Status status) {
            m_status = status;
        }

        public DRAgent.Status toProto() {
            return m_status;
        }

        /**
         * A linear scan over the four constants; a status that matches none of them maps to
         * RESPONSE_UNAVAILABLE instead of throwing, so callers always get a usable value.
         */
        public static ResponseStatus fromProto(DRAgent.Status status) {
            for (ResponseStatus s : values()) {
                if (s.m_status == status) {
                    return s;
                }
            }
            return RESPONSE_UNAVAILABLE;
        }
    }

    /**
     * A request id is the pair (instance, count); e.g. makeId(7, 3) gives a UUID with instance 7
     * and count 3, which the producer's response carries back so the two can be matched.
     */
    public static DRAgent.UUID makeId(long instance, long count) {
        return DRAgent.UUID.newBuilder().setInstance(instance).setCount(count).build();
    }

    /** A request, framed by itself so it can be queued on a connection as is. */
    public static abstract class CtrlRequest implements DeferredSerialization {
        protected final CtrlEnvelope m_envelope;
        private final byte[] m_bytes;

        protected CtrlRequest(CtrlEnvelope envelope) {
            m_envelope = envelope;
            // Serialized once here, so serialize and getSerializedSize work from the same array
            // and always agree on the length; the envelope is immutable, so these bytes can't
            // drift from it.
            m_bytes = envelope.toByteArray();
        }

        /**
         * Starts a builder with the type and id that every request needs; subclasses add their own
         * body and call build.
         */
        protected static CtrlEnvelope.Builder envelope(CtrlEnvelope.Type type, DRAgent.UUID id) {
            return CtrlEnvelope.newBuilder().setType(type).setId(id);
        }

        public DRAgent.UUID getId() {
            return m_envelope.getId();
        }

        public CtrlEnvelope.Type getType() {
            return m_envelope.getType();
        }

        public CtrlEnvelope getEnvelope() {
            return m_envelope;
        }

        @Override
        public void serialize(ByteBuffer buf) throws IOException {
            // Writes the frame the producer reads, the length of the envelope bytes and then the
            // bytes; the buffer needs getSerializedSize() bytes remaining or ByteBuffer throws
            // BufferOverflowException.
            buf.putInt(m_bytes.length);
            buf.put(m_bytes);
        }

        /**
         * Nothing to release, since the bytes are an ordinary heap array.
         */
        @Override
        public void cancel() {
        }

        @Override
        public int getSerializedSize() {
            // Four bytes for the int length plus the envelope; e.g. a 37-byte envelope makes a
            // 41-byte frame.
            return 4 + m_bytes.length;
        }

        @Override
        public String toString() {
            return com.google.protobuf.TextFormat.shortDebugString(m_envelope);
        }
    }

    public static class ConnectRequest extends CtrlRequest {
        public ConnectRequest(DRAgent.UUID id, int clusterId, long clusterCreationId, long clusterRecoveryId,
                int protocolVersion, String drInterface, int drPort) {
            super(build(id, clusterId, clusterCreationId, clusterRecoveryId, protocolVersion, drInterface, drPort));
        }

        ConnectRequest(CtrlEnvelope envelope) {
            super(envelope);
        }

        private static CtrlEnvelope build(DRAgent.UUID id, int clusterId, long clusterCreationId,
                long clusterRecoveryId, int protocolVersion, String drInterface, int drPort) {
            DRAgent.Connect.Builder connect = DRAgent.Connect.newBuilder()
                    .setClusterId(clusterId)
                    .setClusterCreationId(clusterCreationId)
                    .setClusterRecoveryId(clusterRecoveryId)
                    .setProtocolVersion(protocolVersion);
            // The port is only written together with an interface; a null interface leaves both
            // unset, and getDrInterface then reports null.
            if (drInterface != null) {
                connect.setDrInterface(drInterface).setDrPort(drPort);
            }
            return envelope(CtrlEnvelope.Type.CONNECT, id).setConnect(connect).build();
        }

        public byte getClusterId() {
            // The proto carries an int but the value is narrowed to a byte, keeping its low 8
            // bits; ids from 0 to 127 come through unchanged.
            return (byte) m_envelope.getConnect().getClusterId();
        }

        public long getClusterCreationId() {
            return m_envelope.getConnect().getClusterCreationId();
        }

        public long getClusterRecoveryId() {
            return m_envelope.getConnect().getClusterRecoveryId();
        }

        public int getProtocolVersion() {
            return m_envelope.getConnect().getProtocolVersion();
        }

        /** The host the consumer advertises for connections back to it; null if none. */
        public String getDrInterface() {
            return m_envelope.getConnect().hasDrInterface() ? m_envelope.getConnect().getDrInterface() : null;
        }

        public int getDrPort() {
            return m_envelope.getConnect().getDrPort();
        }
    }

    public static class QueryRequest extends CtrlRequest {
        public QueryRequest(DRAgent.UUID id, boolean includeMesh) {
            // With includeMesh set, the producer's answer lists the other clusters it knows after
            // its own entry (see QueryResponse).
            super(envelope(CtrlEnvelope.Type.QUERY, id)
                    .setQuery(DRAgent.Query.newBuilder().setIncludeMesh(includeMesh)).build());
        }

        QueryRequest(CtrlEnvelope envelope) {
            super(envelope);
        }

        public boolean isMeshQuery() {
            return m_envelope.getQuery().getIncludeMesh();
        }
    }

    public static class SnapshotRequest extends CtrlRequest {
        public SnapshotRequest(DRAgent.UUID id, int globalPartitionCount) {
            super(envelope(CtrlEnvelope.Type.SNAPSHOT_REQ, id)
                    .setSnapshotReq(DRAgent.SnapshotRequest.newBuilder().setGlobalPartitionCount(globalPartitionCount))
                    .build());
        }

        SnapshotRequest(CtrlEnvelope envelope) {
            super(envelope);
        }

        public int getGlobalPartitionCount() {
            return m_envelope.getSnapshotReq().getGlobalPartitionCount();
        }
    }

    public static class SubscribeRequest extends CtrlRequest {
        public SubscribeRequest(DRAgent.UUID id, int partitionId, long ackedDRId, boolean isCovering,
                boolean isSyncingSnapshot) {
            super(envelope(CtrlEnvelope.Type.SUBSCRIBE, id)
                    .setSubscribe(subscribe(partitionId, ackedDRId, isCovering, isSyncingSnapshot)).build());
        }

        /** A subscribe that also tells the producer the consumer's buffer limits. */
        public SubscribeRequest(DRAgent.UUID id, int partitionId, long ackedDRId, boolean isCovering,
                boolean isSyncingSnapshot, boolean usePermits, int consumerBufferMax, int consumerBufferBytesMax) {
            // Same subscribe body as the shorter constructor, plus the permit flag and the buffer
            // limits counted in buffers and in bytes.
            super(envelope(CtrlEnvelope.Type.SUBSCRIBE, id)
                    .setSubscribe(subscribe(partitionId, ackedDRId, isCovering, isSyncingSnapshot)
                            .setConsumerUsePermits(usePermits)
                            .setConsumerBufferMax(consumerBufferMax)
                            .setConsumerBufferBytesMax(consumerBufferBytesMax))
                    .build());
        }

        SubscribeRequest(CtrlEnvelope envelope) {
            super(envelope);
        }

        /**
         * Shared by both constructors so the core subscribe fields are always set the same way; it
         * returns the builder so the longer form can add fields before build.
         */
        private static DRAgent.Subscribe.Builder subscribe(int partitionId, long ackedDRId, boolean isCovering,
                boolean isSyncingSnapshot) {
            return DRAgent.Subscribe.newBuilder().setPartitionId(partitionId).setAckedDRId(ackedDRId)
                    .setIsCovering(isCovering).setIsSyncingSnapshot(isSyncingSnapshot);
        }

        public int getPartitionId() {
            return m_envelope.getSubscribe().getPartitionId();
        }

        public long getAckedDRId() {
            return m_envelope.getSubscribe().getAckedDRId();
        }

        public boolean isCovering() {
            return m_envelope.getSubscribe().getIsCovering();
        }

        public boolean isSyncingSnapshot() {
            return m_envelope.getSubscribe().getIsSyncingSnapshot();
        }

        public boolean hasConsumerUsePermits() {
            // Tells a subscribe built with the buffer-limit fields apart from one built without
            // them.
            return m_envelope.getSubscribe().hasConsumerUsePermits();
        }

        public boolean getConsumerUsePermits() {
            return m_envelope.getSubscribe().getConsumerUsePermits();
        }

        public int getConsumerBufferMax() {
            return m_envelope.getSubscribe().getConsumerBufferMax();
        }

        public int getConsumerBufferBytesMax() {
            return m_envelope.getSubscribe().getConsumerBufferBytesMax();
        }
    }

    public static class AckRequest extends CtrlRequest {
        public AckRequest(DRAgent.UUID id, int partitionId, long ackDRId, long averageRowLatencyNanos,
                int consumerBufferUsed, int consumerBufferBytesUsed) {
            // Each ack carries the acked DR id for one partition, an average row latency, and the
            // consumer's buffer use counted in buffers and in bytes.
            super(envelope(CtrlEnvelope.Type.ACK, id)
                    .setAck(DRAgent.Ack.newBuilder().setPartitionId(partitionId).setAckDRId(ackDRId)
                            .setAverageRowLatencyNanos(averageRowLatencyNanos)
                            .setConsumerBufferUsed(consumerBufferUsed)
                            .setConsumerBufferBytesUsed(consumerBufferBytesUsed))
                    .build());
        }

        AckRequest(CtrlEnvelope envelope) {
            super(envelope);
        }

        public int getPartitionId() {
            return m_envelope.getAck().getPartitionId();
        }

        public long getAckDRId() {
            return m_envelope.getAck().getAckDRId();
        }

        public long getAverageRowLatencyNanos() {
            return m_envelope.getAck().getAverageRowLatencyNanos();
        }

        public int getConsumerBufferUsed() {
            return m_envelope.getAck().getConsumerBufferUsed();
        }

        public int getConsumerBufferBytesUsed() {
            return m_envelope.getAck().getConsumerBufferBytesUsed();
        }

        public boolean hasConsumerBufferBytesUsed() {
            // Lets a reader tell a decoded ack that carried the byte usage from one where it was
            // never set.
            return m_envelope.getAck().hasConsumerBufferBytesUsed();
        }
    }

    public static class StartCursorRequest extends CtrlRequest {
        public StartCursorRequest(DRAgent.UUID id, List<DRAgent.ClusterInfo> clusters) {
            // The cluster entries are added in list order.
            super(envelope(CtrlEnvelope.Type.START_CURSOR, id)
                    .setStartCursor(DRAgent.StartCursor.newBuilder().addAllClusterInfo(clusters)).build());
        }

        StartCursorRequest(CtrlEnvelope envelope) {
            super(envelope);
        }

        public List<DRAgent.ClusterInfo> getClusterInfoList() {
            return m_envelope.getStartCursor().getClusterInfoList();
        }
    }

    /** Reads a request from its bytes (the frame without its length). */
    public static CtrlRequest deserializeRequest(byte[] ctrl) throws InvalidProtocolBufferException {
        // Expects the envelope bytes alone, that is, a frame whose 4-byte length has already been
        // stripped; parseFrom throws InvalidProtocolBufferException on malformed bytes.
        CtrlEnvelope envelope = CtrlEnvelope.parseFrom(ctrl);
        // Dispatches on the envelope type to the package-private constructors, which keep the
        // parsed envelope and reserialize it for the cached bytes.
        switch (envelope.getType()) {
        case CONNECT:
            return new ConnectRequest(envelope);
        case QUERY:
            return new QueryRequest(envelope);
        case SNAPSHOT_REQ:
            return new SnapshotRequest(envelope);
        case SUBSCRIBE:
            return new SubscribeRequest(envelope);
        case ACK:
            return new AckRequest(envelope);
        case START_CURSOR:
            return new StartCursorRequest(envelope);
        default:
            // A well-formed envelope whose type has no request class is reported with the same
            // exception as corrupt bytes, so callers handle both in one catch.
            throw new InvalidProtocolBufferException("Unknown DR control request type " + envelope.getType());
        }
    }

    /** A producer's answer to a request. */
    public static class CtrlResponse {
        protected final DRAgent.CtrlProtoResponse m_response;

        CtrlResponse(DRAgent.CtrlProtoResponse response) {
            m_response = response;
        }

        public DRAgent.UUID getId() {
            return m_response.getId();
        }

        public CtrlEnvelope.Type getType() {
            return m_response.getType();
        }

        public ResponseStatus getStatus() {
            // A missing status and a status outside the enum both come back as
            // RESPONSE_UNAVAILABLE, so getStatus never returns null.
            return m_response.hasStatus() ? ResponseStatus.fromProto(m_response.getStatus())
                                          : ResponseStatus.RESPONSE_UNAVAILABLE;
        }

        public boolean hasFailureCause() {
            return m_response.hasFailureCause();
        }

        public String getFailureCause() {
            return m_response.getFailureCause();
        }

        public DRAgent.CtrlProtoResponse getResponse() {
            return m_response;
        }

        @Override
        public String toString() {
            return com.google.protobuf.TextFormat.shortDebugString(m_response);
        }
    }

    public static class ConnectResponse extends CtrlResponse {
        ConnectResponse(DRAgent.CtrlProtoResponse response) {
            super(response);
        }

        /** The version agreed by the producer, or Integer.MIN_VALUE when it sent none. */
        public int getProtocolVersion() {
            DRAgent.ConnectResponse connect = m_response.getConnectResponse();
            return connect.hasProtocolVersion() ? connect.getProtocolVersion() : Integer.MIN_VALUE;
        }

        public List<DRAgent.ClusterInfo> getClusterInfoList() {
            return m_response.getConnectResponse().getClusterInfoList();
        }

        public long getCatalogCommandsCRC() {
            return m_response.getConnectResponse().getCatalogCRC();
        }

        public String getSerializedCatalogCommands() {
            // Returns the proto's catalog signature field as the serialized catalog commands.
            return m_response.getConnectResponse().getCatalogSignature();
        }
    }

    /** The producer cluster's description; with a mesh query, the clusters it knows follow it. */
    public static class QueryResponse extends CtrlResponse {
        QueryResponse(DRAgent.CtrlProtoResponse response) {
            super(response);
        }

        private DRAgent.ClusterInfo producer() {
            // The producer's own description is the first list entry; every accessor below except
            // getClusters and the hashinator pair reads it, so an empty list makes them throw
            // IndexOutOfBoundsException.
            return m_response.getQueryResponse().getClusterInfo(0);
        }

        public byte getClusterId() {
            // Narrowed to a byte the same way as ConnectRequest.getClusterId.
            return (byte) producer().getClusterId();
        }

        public long getCreationId() {
            return producer().getCreationId();
        }

        public int getGlobalPartitionCount() {
            return producer().getGlobalPartitionCount();
        }

        public int getProtocolVersion() {
            return producer().getProtocolVersion();
        }

        public List<DRAgent.ClusterInfo> getClusters() {
            return m_response.getQueryResponse().getClusterInfoList();
        }

        public boolean hasHashinatorSignature() {
            // Check this before getHashinatorSignature, because the signature field is optional
            // and the getter alone can't tell an unset value from a sent one.
            return m_response.getQueryResponse().hasHashinatorSignature();
        }

        public long getHashinatorSignature() {
            return m_response.getQueryResponse().getHashinatorSignature();
        }
    }

    public static class AckResponse extends CtrlResponse {
        AckResponse(DRAgent.CtrlProtoResponse response) {
            super(response);
        }

        public boolean isEndOfStream() {
            // Also used for SUBSCRIBE responses, since toCtrlResponse wraps those as AckResponse;
            // a response with no ack body reads the default instance's value.
            return m_response.getAckResponse().getIsEndOfStream();
        }
    }

    /** Wraps a response in the class of its request type. */
    public static CtrlResponse toCtrlResponse(DRAgent.CtrlProtoResponse response) {
        // Picks the wrapper by the type the response carries; SUBSCRIBE shares AckResponse with
        // ACK, while SNAPSHOT_REQ, START_CURSOR and any other type get the plain CtrlResponse,
        // which exposes only id, type, status and failure cause.
        switch (response.getType()) {
        case CONNECT:
            return new ConnectResponse(response);
        case QUERY:
            return new QueryResponse(response);
        case ACK:
        case SUBSCRIBE:
            return new AckResponse(response);
        default:
            return new CtrlResponse(response);
        }
    }
}
