/*
 * Holds the topics gateway's broker settings as typed values keyed by Entry constants. Each Entry
 * registers itself by name when the Entry class loads. The constructor looks each deployment
 * property up by name, parses its text with the entry's parser and stores the result.
 * getConfigValue returns the stored value or the entry's default, and equality and hashing compare
 * every entry with defaults filled in.
 */
package org.galdevo.e3.topics;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import org.galdevo.compiler.deploymentfile.PropertyType;
import org.galdevo.compiler.deploymentfile.TopicsType;

/**
 * The broker settings of the topics gateway, parsed from the {@code <broker>} properties of the
 * deployment with a default for each setting. An unknown name or a value that does not parse
 * throws IllegalArgumentException. Quotas of 0 or less are off.
 */
public class TopicsConfiguration {

    /**
     * A typed, self-registering setting name; declaring a constant is enough for the constructor
     * and asMap to accept and list it.
     */
    public static final class Entry<T> {
        /**
         * Must stay above the constants, since static fields initialize in source order and each
         * Entry constructor puts into this map.
         */
        private static final Map<String, Entry<?>> s_entries = new LinkedHashMap<>();

        public static final Entry<Integer> NETWORK_THREAD_COUNT = new Entry<>("network.thread.count", 5, Entry::positiveInt);
        public static final Entry<Integer> RETENTION_POLICY_THREADS = new Entry<>("retention.policy.threads", 2, Entry::positiveInt);
        public static final Entry<Integer> COMPACTION_THREADS = new Entry<>("log.cleaner.threads", 1, Entry::positiveInt);
        /**
         * The default is 128 MiB; the retention default below is one day in milliseconds and the
         * roll time seven days.
         */
        public static final Entry<Long> COMPACTION_BUFFER_SIZE = new Entry<>("log.cleaner.dedupe.buffer.size", 134217728L, Entry::positiveLong);
        public static final Entry<Long> COMPACTION_DELETE_RETENTION_MS = new Entry<>("log.cleaner.delete.retention.ms", 86400000L, Entry::positiveLong);
        public static final Entry<Long> TOPIC_SEGMENT_ROLL_TIME = new Entry<>("log.roll.ms", 604800000L, Entry::positiveLong);
        public static final Entry<Integer> QUOTA_MAX_THROTTLE_MS = new Entry<>("quota.throttle.max_ms", 1000, Entry::positiveInt);
        /**
         * The quota entries parse with plain valueOf, so any integer, 0 and negatives included, is
         * accepted, and the value is not trimmed: ' 50' fails.
         */
        public static final Entry<Integer> QUOTA_REQUEST_PROCESS_PCT = new Entry<>("quota.request.processing.max", -1, Integer::valueOf);
        public static final Entry<Long> QUOTA_REQUEST_BPS = new Entry<>("quota.request.bytes.per.second", -1L, Long::valueOf);
        public static final Entry<Long> QUOTA_RESPONSE_BPS = new Entry<>("quota.response.bytes.per.second", -1L, Long::valueOf);
        public static final Entry<Integer> GROUP_MAX_SIZE = new Entry<>("group.max.size", Integer.MAX_VALUE, Entry::positiveInt);
        public static final Entry<Integer> GROUP_INITIAL_REBALANCE_DELAY_MS = new Entry<>("group.initial.rebalance.delay.ms", 3000, Entry::nonNegativeInt);
        public static final Entry<Integer> GROUP_MIN_SESSION_TIMEOUT = new Entry<>("group.min.session.timeout.ms", 6000, Entry::positiveInt);
        /**
         * The default is 30 minutes; offsets.retention.minutes defaults to seven days, checked
         * every ten minutes.
         */
        public static final Entry<Integer> GROUP_MAX_SESSION_TIMEOUT = new Entry<>("group.max.session.timeout.ms", 1800000, Entry::positiveInt);
        public static final Entry<Integer> GROUP_MAX_LOAD_SIZE = new Entry<>("group.load.max.size", 1000, Entry::positiveInt);
        public static final Entry<Integer> OFFSET_RETENTION = new Entry<>("offsets.retention.minutes", 10080, Entry::positiveInt);
        public static final Entry<Integer> OFFSET_RETENTION_CHECK = new Entry<>("offsets.retention.check.interval.ms", 600000, Entry::positiveInt);
        public static final Entry<Integer> COMPOUND_PROCEDURE_TIMEOUT = new Entry<>("producer.compound.procedure.timeout", 30, Entry::positiveInt);
        /**
         * The default is a name-based UUID of the bytes of 'cluster', so it is the same on every
         * run; a given value is used untrimmed.
         */
        public static final Entry<String> CLUSTER_ID = new Entry<>("cluster.id", UUID.nameUUIDFromBytes("cluster".getBytes()).toString(), s -> s);

        private final String m_name;
        private final T m_default;
        private final Function<String, T> m_parser;

        private Entry(String name, T defaultValue, Function<String, T> parser) {
            m_name = name;
            m_default = defaultValue;
            m_parser = parser;
            s_entries.put(name, this);
        }

        public String name() {
            return m_name;
        }

        /**
         * Trims, then rejects 0 and negatives: ' 5 ' gives 5, '0' throws, and 'x' throws
         * NumberFormatException.
         */
        private static Integer positiveInt(String s) {
            int v = Integer.parseInt(s.trim());
            if (v <= 0) {
                throw new IllegalArgumentException("must be greater than 0");
            }
            return v;
        }

        /**
         * Like positiveInt but allows 0, so group.initial.rebalance.delay.ms may be 0.
         */
        private static Integer nonNegativeInt(String s) {
            int v = Integer.parseInt(s.trim());
            if (v < 0) {
                throw new IllegalArgumentException("must not be negative");
            }
            return v;
        }

        private static Long positiveLong(String s) {
            long v = Long.parseLong(s.trim());
            if (v <= 0) {
                throw new IllegalArgumentException("must be greater than 0");
            }
            return v;
        }

        @Override
        public String toString() {
            return m_name;
        }
    }

    private final Map<Entry<?>, Object> m_values = new LinkedHashMap<>();

    public TopicsConfiguration(TopicsType.Broker broker) {
        if (broker != null) {
            for (PropertyType p : broker.getProperty()) {
                // Lookup is exact and case-sensitive; a repeated name keeps the last value.
                Entry<?> entry = Entry.s_entries.get(p.getName());
                if (entry == null) {
                    throw new IllegalArgumentException("Unknown topics broker property " + p.getName());
                }
                try {
                    // Any parser failure, including the NullPointerException a trimming parser
                    // raises on a missing value, is rewrapped with the property name and raw
                    // value.
                    m_values.put(entry, entry.m_parser.apply(p.getValue()));
                } catch (RuntimeException e) {
                    throw new IllegalArgumentException(String.format("Invalid value '%s' for topics broker property %s: %s",
                            p.getValue(), p.getName(), e.getMessage()), e);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T getConfigValue(Entry<T> entry) {
        Object v = m_values.get(entry);
        // A stored null, as cluster.id with no value would give, also falls back to the default.
        return v == null ? entry.m_default : (T) v;
    }

    public Object getProperty(Entry<?> entry) {
        return getConfigValue(entry);
    }

    public Map<Entry<?>, Object> asMap() {
        Map<Entry<?>, Object> map = new LinkedHashMap<>();
        for (Entry<?> e : Entry.s_entries.values()) {
            map.put(e, getConfigValue(e));
        }
        // Unlike the stored map, this view lists every entry in declaration order with defaults
        // filled in, and cannot be modified.
        return Collections.unmodifiableMap(map);
    }

    @Override
    public boolean equals(Object o) {
        // Equal when every effective value matches, so setting a property to its default equals
        // leaving it out.
        return o instanceof TopicsConfiguration && asMap().equals(((TopicsConfiguration) o).asMap());
    }

    @Override
    public int hashCode() {
        return asMap().hashCode();
    }

    @Override
    public String toString() {
        return m_values.toString();
    }
}
