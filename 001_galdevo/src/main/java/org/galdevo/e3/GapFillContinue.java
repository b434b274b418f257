/*
 * A gap-fill message built with the fixed type byte 43, with or without a stream name and
 * partition.
 */
package org.galdevo.e3;

public class GapFillContinue extends GapFillMessage {

    public GapFillContinue() {
        super((byte) 43);
    }

    GapFillContinue(String streamName, int partitionId) {
        super((byte) 43, streamName, partitionId);
    }
}
