/* Stands in for the server core: miscellaneous helpers. */
package org.galdevo.utils;

public class MiscUtils {
    /** This build carries the enterprise components. */
    public static boolean isPro() {
        return true;
    }

    /** For each partition of the hashinator, a key (its id, 4 bytes) that callers send with invocations. */
    public static java.util.Map<Integer, byte[]> getBinaryPartitionKeys(org.galdevo.TheHashinator hashinator) {
        java.util.Map<Integer, byte[]> keys = new java.util.HashMap<>();
        for (int p = 0; p < hashinator.getPartitionCount(); p++) {
            keys.put(p, java.nio.ByteBuffer.allocate(4).putInt(p).array());
        }
        return keys;
    }

    public static java.util.Map<Integer, byte[]> getBinaryPartitionKeys() {
        return getBinaryPartitionKeys(org.galdevo.TheHashinator.getCurrentHashinator());
    }

    /** The invocation as the command log would read it back (flattened and read again). */
    public static org.galdevo.StoredProcedureInvocation roundTripForCL(org.galdevo.StoredProcedureInvocation spi)
            throws java.io.IOException {
        java.nio.ByteBuffer buf = java.nio.ByteBuffer.allocate(spi.getSerializedSize());
        spi.flattenToBufferForOriginalVersion(buf);
        buf.flip();
        org.galdevo.StoredProcedureInvocation copy = new org.galdevo.StoredProcedureInvocation();
        copy.initFromBuffer(buf);
        return copy;
    }

    public static String getHostnameColonPortString(String hostname, int port) {
        return hostname + ":" + port;
    }

    public static void printPortsInUse(org.voltcore.logging.VoltLogger log) {
    }
}
