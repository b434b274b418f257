/* Stands in for the server core: maps partitioning values and hash tokens to partitions. The
 * token ring (all int values) is split into equal ranges, one per partition; the configuration
 * is the partition count (a 4-byte int). */
package org.galdevo;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.voltcore.utils.Pair;

public class TheHashinator {
    private static volatile TheHashinator s_current = new TheHashinator(1);
    private static volatile long s_version = 0;

    private final int m_partitionCount;

    public TheHashinator(int partitionCount) {
        m_partitionCount = Math.max(1, partitionCount);
    }

    public int getPartitionCount() {
        return m_partitionCount;
    }

    /** The partition whose range holds the token. */
    public int getPartitionFromHashedToken(int token) {
        return (int) ((((long) token - Integer.MIN_VALUE) * m_partitionCount) >>> 32);
    }

    public static int hashToken(Object value) {
        byte[] bytes;
        if (value instanceof byte[]) {
            bytes = (byte[]) value;
        } else if (value instanceof Number) {
            bytes = ByteBuffer.allocate(8).putLong(((Number) value).longValue()).array();
        } else {
            bytes = String.valueOf(value).getBytes(StandardCharsets.UTF_8);
        }
        return Arrays.hashCode(bytes) * 0x9E3779B1;
    }

    public byte[] getConfigBytes() {
        return ByteBuffer.allocate(4).putInt(m_partitionCount).array();
    }

    public static TheHashinator getCurrentHashinator() {
        return s_current;
    }

    public static Class<? extends TheHashinator> getConfiguredHashinatorClass() {
        return TheHashinator.class;
    }

    /** Installs the configuration of the given version (if newer); the version and hashinator in force. */
    public static synchronized Pair<Long, TheHashinator> updateHashinator(Class<? extends TheHashinator> hashinatorClass,
            long version, byte[] config, boolean cooked) {
        if (version > s_version || s_version == 0) {
            s_version = version;
            s_current = new TheHashinator(ByteBuffer.wrap(config).getInt());
        }
        return Pair.of(s_version, s_current);
    }

    /** Identifies the configuration in force; equal on two clusters with the same partitioning. */
    public static long getConfigurationSignature() {
        return s_current.m_partitionCount;
    }

    public static int getPartitionForParameter(int type, Object value) {
        return s_current.getPartitionFromHashedToken(hashToken(value));
    }
}
