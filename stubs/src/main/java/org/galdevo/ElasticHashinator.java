/* Stands in for the server core: a token ring hashinator; each token owns the hashes from it up to the next token. */
package org.galdevo;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import com.google_voltpatches.common.collect.ImmutableSortedMap;

/**
 * The ring made for a partition count has TOKEN_COUNT evenly spaced tokens, each given to a
 * partition by jump consistent hashing of the token's index: a ring for n+1 partitions differs
 * from the ring for n only in tokens that now go to partition n. The configuration bytes are the
 * token count, then each token and its partition, as ints.
 */
public class ElasticHashinator extends TheHashinator {
    public static final int TOKEN_COUNT = 1024;

    private final ImmutableSortedMap<Integer, Integer> m_tokens;

    public ElasticHashinator(int partitionCount) {
        TreeMap<Integer, Integer> tokens = new TreeMap<>();
        long step = (1L << 32) / TOKEN_COUNT;
        for (int i = 0; i < TOKEN_COUNT; i++) {
            tokens.put((int) (Integer.MIN_VALUE + i * step), jumpHash(i, partitionCount));
        }
        m_tokens = ImmutableSortedMap.copyOf(tokens);
    }

    /** From configuration bytes; cooked and raw configurations have the same form here */
    public ElasticHashinator(byte[] config, boolean cooked) {
        ByteBuffer buf = ByteBuffer.wrap(config);
        int count = buf.getInt();
        TreeMap<Integer, Integer> tokens = new TreeMap<>();
        for (int i = 0; i < count; i++) {
            tokens.put(buf.getInt(), buf.getInt());
        }
        m_tokens = ImmutableSortedMap.copyOf(tokens);
    }

    private ElasticHashinator(NavigableMap<Integer, Integer> tokens) {
        m_tokens = ImmutableSortedMap.copyOf(tokens);
    }

    /** Lamping and Veach's jump consistent hash */
    private static int jumpHash(long key, int buckets) {
        long k = key * 0x9E3779B97F4A7C15L + 1;
        long b = -1, j = 0;
        while (j < buckets) {
            b = j;
            k = k * 2862933555777941757L + 1;
            j = (long) ((b + 1) * ((double) (1L << 31) / (double) ((k >>> 33) + 1)));
        }
        return (int) b;
    }

    /** Token to partition, in token order */
    public NavigableMap<Integer, Integer> getTokens() {
        return m_tokens;
    }

    @Override
    public byte[] getCookedBytes() {
        ByteBuffer buf = ByteBuffer.allocate(4 + 8 * m_tokens.size());
        buf.putInt(m_tokens.size());
        for (Map.Entry<Integer, Integer> e : m_tokens.entrySet()) {
            buf.putInt(e.getKey());
            buf.putInt(e.getValue());
        }
        return buf.array();
    }

    @Override
    public int getPartitionCount() {
        return (int) m_tokens.values().stream().distinct().count();
    }

    @Override
    public int getPartitionFromHashedToken(int hashedToken) {
        return partitionForToken(m_tokens, hashedToken);
    }

    /** The partition of the last token at or below hash; below the first token the ring wraps to the last */
    public static int partitionForToken(NavigableMap<Integer, Integer> tokens, int hash) {
        Map.Entry<Integer, Integer> e = tokens.floorEntry(hash);
        return e == null ? tokens.lastEntry().getValue() : e.getValue();
    }

    /** A ring where the hashes [rangeStart, rangeEnd) belong to partition; the rest unchanged */
    public ElasticHashinator withRange(int rangeStart, int rangeEnd, int partition) {
        TreeMap<Integer, Integer> tokens = new TreeMap<>(m_tokens);
        if (rangeEnd != Integer.MAX_VALUE && !tokens.containsKey(rangeEnd)) {
            tokens.put(rangeEnd, partitionForToken(m_tokens, rangeEnd));
        }
        tokens.subMap(rangeStart, true, rangeEnd, false).clear();
        tokens.put(rangeStart, partition);
        return new ElasticHashinator(tokens);
    }
}
