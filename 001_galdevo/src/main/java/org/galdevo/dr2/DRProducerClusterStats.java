package org.galdevo.dr2;

import org.galdevo.DRRoleStats;

/**
 * One DRPRODUCERCLUSTER row: the producer's state toward a consumer cluster, the code of the last
 * failure reported to it (DRCtrlRespFailure) and the protocol version agreed with it.
 */
public class DRProducerClusterStats {
    public final short clusterId;
    public final short consumerClusterId;
    public final DRRoleStats.State state;
    public final byte lastErrorCode;
    public final short drProtocolVersion;

    public DRProducerClusterStats(short clusterId, short consumerClusterId, DRRoleStats.State state,
            byte lastErrorCode, short drProtocolVersion) {
        this.clusterId = clusterId;
        this.consumerClusterId = consumerClusterId;
        this.state = state;
        this.lastErrorCode = lastErrorCode;
        this.drProtocolVersion = drProtocolVersion;
    }
}
