/* Stands in for the server core: the process-wide hashinator that maps hashed partition keys to partitions. */
package org.galdevo;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.CRC32;

import org.apache.kafka.common.utils.Utils;
import org.voltcore.utils.Pair;

public abstract class TheHashinator {
    /** Version of the current hashinator and the hashinator; one partition until the host sets it */
    private static volatile Pair<Long, TheHashinator> s_current = Pair.of(0L, new ElasticHashinator(1));

    public abstract int getPartitionCount();

    public abstract byte[] getCookedBytes();

    public abstract int getPartitionFromHashedToken(int hashedToken);

    public static Class<? extends TheHashinator> getConfiguredHashinatorClass() {
        return ElasticHashinator.class;
    }

    /** Sets the first hashinator of the process, version 0 */
    public static synchronized void initialize(Class<? extends TheHashinator> hashinatorClass, byte[] config) {
        s_current = Pair.of(0L, constructHashinator(hashinatorClass, config, true));
    }

    /** The host sets the partition count of the cluster. */
    public static void initialize(int partitionCount) {
        initialize(ElasticHashinator.class, new ElasticHashinator(partitionCount).getCookedBytes());
    }

    public static TheHashinator getCurrentHashinator() {
        Pair<Long, TheHashinator> current = s_current;
        return current == null ? null : current.getSecond();
    }

    /** The version and cooked configuration of the current hashinator */
    public static Pair<Long, byte[]> getCurrentVersionedConfigCooked() {
        Pair<Long, TheHashinator> current = s_current;
        return Pair.of(current.getFirst(), current.getSecond().getCookedBytes());
    }

    /**
     * Installs the configuration if its version is newer than the current one.
     * @return the version and the hashinator in force afterwards
     */
    public static synchronized Pair<Long, TheHashinator> updateHashinator(
            Class<? extends TheHashinator> hashinatorClass, long version, byte[] config, boolean cooked) {
        if (s_current.getFirst() < version || s_current.getFirst() == 0) {
            s_current = Pair.of(version, constructHashinator(hashinatorClass, config, cooked));
        }
        return s_current;
    }

    private static TheHashinator constructHashinator(Class<? extends TheHashinator> hashinatorClass, byte[] config,
            boolean cooked) {
        if (hashinatorClass != ElasticHashinator.class) {
            throw new IllegalArgumentException("Unsupported hashinator " + hashinatorClass);
        }
        return new ElasticHashinator(config, cooked);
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

    /** The hashed token of a value: murmur2 of its bytes */
    public static int hashinateObject(Object value) {
        return Utils.murmur2(bytes(value));
    }

    public static int getPartitionFromToken(int token) {
        return getCurrentHashinator().getPartitionFromHashedToken(token);
    }

    public int getHashedPartitionForParameter(VoltType type, Object value) {
        return getPartitionFromHashedToken(hashinateObject(value));
    }

    /** The token DR places a partition key by */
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

    /** The configuration another cluster installs with updateHashinator */
    public byte[] getConfigBytes() {
        return getCookedBytes();
    }

    /** Identifies the configuration in force; equal on two clusters with the same partitioning. */
    public static long getConfigurationSignature() {
        CRC32 crc = new CRC32();
        crc.update(getCurrentHashinator().getCookedBytes());
        return crc.getValue();
    }

    public static int getPartitionForParameter(int type, Object value) {
        return getCurrentHashinator().getPartitionFromHashedToken(hashToken(value));
    }
}
