package org.galdevo.dr2;

/**
 * The replication protocol version this build speaks, under the name the catalog and consumer
 * code use. It is the producer's version: both sides share one.
 */
public class DRProtocol {
    public static final int PROTOCOL_VERSION = DRProducerProtocol.PROTOCOL_VERSION;
}
