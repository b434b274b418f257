/*
 * Turns the positional parameter array of an apply-binary-log call into named fields. Indices 0 to
 * 5 are required. Indices 6 to 8 are read only when the array is long enough, and default to 0, an
 * empty byte array and null. The second constructor takes typed values directly and always uses
 * those defaults.
 */
package org.galdevo.dr2;

import org.galdevo.ParameterSet;

// Data structure that holds the parameters in a readable form
public class ApplyBinaryLogParams {

    public final byte[] partitionKey;
    public final int producerClusterId;
    public final byte protocolVersion;
    public final Object logIds;         // not always a long[], so kept as Object
    public final byte[] tracker;
    public final byte[] log;
    public final byte extraOption;
    public final byte[] extraParameters;
    public final String[] replicableTables;

    public ApplyBinaryLogParams(ParameterSet params) {
        this(params.toArray());
    }

    /**
     * The casts throw ClassCastException on a type mismatch, and unboxing a null at index 1 or 2
     * throws NullPointerException. A 7-element array, for example, takes extraOption from index 6,
     * leaves extraParameters empty and sets replicableTables to null.
     */
    public ApplyBinaryLogParams(Object[] params) {
        partitionKey = (byte[])params[0];
        producerClusterId = (Integer)params[1];
        protocolVersion = (Byte)params[2];
        logIds = params[3];
        tracker = (byte[])params[4];
        log = (byte[])params[5];
        extraOption = (params.length > 6 ? (Byte)params[6] : 0);
        extraParameters = (params.length > 7 ? (byte[])params[7] : new byte[0]);
        replicableTables = (params.length > 8 ? (String[])params[8] : null);
    }

    public ApplyBinaryLogParams(
            byte[] partitionKey,
            int producerClusterId,
            byte protocolVersion,
            long[] logIds,
            byte[] tracker,
            byte[] log)
    {
        this.partitionKey = partitionKey;
        this.producerClusterId = producerClusterId;
        this.protocolVersion = protocolVersion;
        this.logIds = logIds;
        this.tracker = tracker;
        this.log = log;
        extraOption = 0;
        extraParameters = new byte[0];
        replicableTables = null;
    }

}
