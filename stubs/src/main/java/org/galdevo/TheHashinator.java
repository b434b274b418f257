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
}
