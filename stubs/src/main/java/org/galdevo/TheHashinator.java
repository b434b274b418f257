/* Stands in for the server core: maps values to partitions by a hash of their bytes. */
package org.galdevo;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.apache.kafka.common.utils.Utils;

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

    /** The partition of a hash token, in this hashinator. */
    public int getPartitionFromHashedToken(int token) {
        return partitionForToken(token);
    }

    public static int getPartitionForParameter(int type, Object value) {
        return s_current.partitionForToken(hashinateObject(value));
    }

    public static Class<? extends TheHashinator> getConfiguredHashinatorClass() {
        return TheHashinator.class;
    }

    /** The configuration: the partition count, 4 bytes. */
    public byte[] getConfigBytes() {
        return ByteBuffer.allocate(4).putInt(m_partitionCount).array();
    }

    /**
     * Installs the configuration of the given version if it is newer than the one in force; the
     * version and hashinator in force.
     */
    public static synchronized org.voltcore.utils.Pair<Long, TheHashinator> updateHashinator(
            Class<? extends TheHashinator> hashinatorClass, long version, byte[] config, boolean cooked) {
        if (version > s_version) {
            s_version = version;
            s_current = new TheHashinator(ByteBuffer.wrap(config).getInt());
        }
        return org.voltcore.utils.Pair.of(s_version, s_current);
    }

    /** Identifies the partitioning in force: equal on clusters that partition alike. */
    public static long getConfigurationSignature() {
        return s_current.m_partitionCount;
    }
}
