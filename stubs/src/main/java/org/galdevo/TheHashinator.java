/* Stands in for the server core: maps values to partitions by a hash of their bytes. */
package org.galdevo;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.apache.kafka.common.utils.Utils;
import java.util.Arrays;
import org.voltcore.utils.Pair;

public class TheHashinator {

    private static volatile TheHashinator s_current = new TheHashinator(1);

    private final int m_partitionCount;

    public TheHashinator(int partitionCount) {
        m_partitionCount = partitionCount;
    }

    /** The host sets the partition count of the cluster. */
    public static void initialize(int partitionCount) {
        s_current = new TheHashinator(partitionCount);
    }

    public static TheHashinator getCurrentHashinator() {
        return s_current;
    }

    public int getPartitionCount() {
        return m_partitionCount;
    }

    private static byte[] bytes(Object value) {
        if (value == null) {
            return new byte[0];
        }
        if (value instanceof byte[]) {
            return (byte[]) value;
        }
        if (value instanceof Number) {
            return ByteBuffer.allocate(8).putLong(((Number) value).longValue()).array();
        }
        return value.toString().getBytes(StandardCharsets.UTF_8);
    }

    public static int hashinateObject(Object value) {
        return Utils.murmur2(bytes(value));
    }

    public static int getPartitionFromToken(int token) {
        return s_current.partitionForToken(token);
    }

    private int partitionForToken(int token) {
        return Utils.toPositive(token) % m_partitionCount;
    }

    public int getHashedPartitionForParameter(VoltType type, Object value) {
        return partitionForToken(hashinateObject(value));
    }

    private static volatile long s_version = 0;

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
