/* Stands in for the server core: the multi-partition initiator. */
package org.galdevo.iv2;

public class MpInitiator {
    public static final int MP_INIT_PID = 16383;
}
