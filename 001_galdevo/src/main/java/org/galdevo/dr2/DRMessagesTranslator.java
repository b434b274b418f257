/*
 * Converts DR control responses between two protobuf shapes, chosen by protocol version. Versions
 * at or above MIN_CTRL_PROTO_VERSION exchange CtrlProtoResponse directly. Older peers use the flat
 * Response message, which toCtrlProtoResponse and toResponse map to and from CtrlProtoResponse's
 * nested sub-messages.
 */
package org.galdevo.dr2;

import com.google.protobuf.CodedInputStream;

import java.io.IOException;

import org.galdevo.pmsg.DRAgent;

public class DRMessagesTranslator {

    public static byte[] getResponseByteArray(DRAgent.CtrlProtoResponse.Builder ctrlRespb, int protocolVersion) {
        // Peers at or above the minimum version get the builder's own encoding; older peers get it
        // converted to the flat Response layout first.
        if (protocolVersion >= DRProducerProtocol.MIN_CTRL_PROTO_VERSION) {
            return ctrlRespb.build().toByteArray();
        } else {
            return toResponse(ctrlRespb).toByteArray();
        }
    }

    public static DRAgent.CtrlProtoResponse deserializeResponse(byte[] serializedResponse, int protocolVersion) throws IOException {
        // the first byte is skipped
        if (protocolVersion >= DRProducerProtocol.MIN_CTRL_PROTO_VERSION) {
            // Parses from offset 1 for length - 1, so a 10-byte array decodes bytes 1 through 9.
            return DRAgent.CtrlProtoResponse.parseFrom(
                    CodedInputStream.newInstance(serializedResponse, 1,
                            serializedResponse.length - 1));
        } else {
            DRAgent.Response response = DRAgent.Response.parseFrom(
                    CodedInputStream.newInstance(serializedResponse, 1,
                            serializedResponse.length - 1));
            return toCtrlProtoResponse(response);
        }
    }

    // Translates a pre-v7 response to the v7 message format.
    public static DRAgent.CtrlProtoResponse toCtrlProtoResponse(DRAgent.Response response) {
        // Optional fields are copied only when present, so unset fields stay unset in the result
        // instead of taking default values.
        DRAgent.CtrlProtoResponse.Builder builder = DRAgent.CtrlProtoResponse.newBuilder();
        builder.setId(response.getId());
        if (response.hasType()) {
            builder.setType(response.getType());
        }
        if (response.hasStatus()) {
            builder.setStatus(response.getStatus());
        }
        if (response.hasFailureCause()) {
            builder.setFailureCause(response.getFailureCause());
        }
        // A type-specific sub-message is built only for a matching type; a response without a type
        // reads as the enum default here.
        if (response.getType() == DRAgent.CtrlEnvelope.Type.CONNECT) {
            DRAgent.ConnectResponse.Builder connectResponse = DRAgent.ConnectResponse.newBuilder();
            if (response.hasCatalogCRC()) {
                connectResponse.setCatalogCRC(response.getCatalogCRC());
            }
            if (response.hasCatalogSignature()) {
                connectResponse.setCatalogSignature(response.getCatalogSignature());
            }
            if (response.hasProtocolVersion()) {
                connectResponse.setProtocolVersion(response.getProtocolVersion());
            }
            builder.setConnectResponse(connectResponse);
        }
        if (response.getType() == DRAgent.CtrlEnvelope.Type.QUERY) {
            DRAgent.QueryResponse.Builder queryResponse = DRAgent.QueryResponse.newBuilder();
            DRAgent.ClusterInfo.Builder clusterInfo = DRAgent.ClusterInfo.newBuilder();
            // The flat format carries no cluster or creation id, so both are filled with -1.
            clusterInfo.setClusterId(-1);
            clusterInfo.setCreationId(-1);
            if (response.getNodeInfoCount() > 0) {
                clusterInfo.addAllNodeInfo(response.getNodeInfoList());
            }
            if (response.hasGlobalPartitionCount()) {
                clusterInfo.setGlobalPartitionCount(response.getGlobalPartitionCount());
            }
            if (response.getPartitionInfoCount() > 0) {
                clusterInfo.addAllPartitionInfo(response.getPartitionInfoList());
            }
            if (response.hasProtocolVersion()) {
                clusterInfo.setProtocolVersion(response.getProtocolVersion());
            }
            // The old response describes exactly one cluster, so the query response always holds a
            // single ClusterInfo.
            queryResponse.addClusterInfo(clusterInfo);
            builder.setQueryResponse(queryResponse);
        }
        if (response.getType() == DRAgent.CtrlEnvelope.Type.ACK) {
            DRAgent.AckResponse.Builder ackResponse = DRAgent.AckResponse.newBuilder();
            // Copied even when unset in the source, so an absent flag becomes an explicit false.
            ackResponse.setIsEndOfStream(response.getIsEndOfStream());
            builder.setAckResponse(ackResponse);
        }
        return builder.build();
    }

    // Translates a v7 response to the pre-v7 message format.
    public static DRAgent.Response toResponse(DRAgent.CtrlProtoResponse.Builder ctrlResponse) {
        DRAgent.Response.Builder builder = DRAgent.Response.newBuilder();
        builder.setId(ctrlResponse.getId());
        if (ctrlResponse.hasType()) {
            builder.setType(ctrlResponse.getType());
        }
        if (ctrlResponse.hasStatus()) {
            builder.setStatus(ctrlResponse.getStatus());
        }
        if (ctrlResponse.hasFailureCause()) {
            builder.setFailureCause(ctrlResponse.getFailureCause());
        }
        if (ctrlResponse.hasConnectResponse()) {
            DRAgent.ConnectResponse connResponse = ctrlResponse.getConnectResponse();
            if (connResponse.hasCatalogCRC()) {
                builder.setCatalogCRC(connResponse.getCatalogCRC());
            }
            if (connResponse.hasCatalogSignature()) {
                builder.setCatalogSignature(connResponse.getCatalogSignature());
            }
            if (connResponse.hasProtocolVersion()) {
                builder.setProtocolVersion(connResponse.getProtocolVersion());
            }
        }
        // Cluster details are flattened only when there is exactly one ClusterInfo; zero or
        // several leave node and partition info out.
        if (ctrlResponse.hasQueryResponse() && ctrlResponse.getQueryResponse().getClusterInfoCount() == 1) {
            DRAgent.ClusterInfo clusterInfo = ctrlResponse.getQueryResponse().getClusterInfo(0);
            if (clusterInfo.getNodeInfoCount() > 0) {
                builder.addAllNodeInfo(clusterInfo.getNodeInfoList());
            }
            if (clusterInfo.hasGlobalPartitionCount()) {
                builder.setGlobalPartitionCount(clusterInfo.getGlobalPartitionCount());
            }
            if (clusterInfo.getPartitionInfoCount() > 0) {
                builder.addAllPartitionInfo(clusterInfo.getPartitionInfoList());
            }
            // The version written is this producer's PROTOCOL_VERSION, not the one carried in the
            // ClusterInfo.
            builder.setProtocolVersion(DRProducerProtocol.PROTOCOL_VERSION);
        }
        // Copied only when the ack explicitly sets the flag, so the old message keeps it unset
        // otherwise.
        if (ctrlResponse.hasAckResponse() && ctrlResponse.getAckResponse().hasIsEndOfStream()) {
            builder.setIsEndOfStream(ctrlResponse.getAckResponse().getIsEndOfStream());
        }
        return builder.build();
    }
}
