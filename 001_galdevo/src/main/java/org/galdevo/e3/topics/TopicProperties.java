/*
 * Holds a topic's settings as typed values keyed by Key constants. Each Key registers itself by
 * name when the Key class loads. Both constructors feed every name and value through set, which
 * looks the key up, parses the text with the key's parser and stores the result. Unset keys are
 * never stored, and get falls back to the key's default. Equality and hashing compare all values
 * with defaults filled in, so an explicit default and an unset key count as the same.
 */
package org.galdevo.e3.topics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.galdevo.catalog.CatalogMap;
import org.galdevo.catalog.Property;
import org.galdevo.serdes.EncodeFormat;

/**
 * The properties of a topic, parsed from the catalog topic's properties. A property named by a
 * key takes the key's name, e.g. {@code consumer.skip.internals}; an unset property has the
 * key's default. An unknown name or a value that does not parse throws IllegalArgumentException.
 */
public class TopicProperties {

    /** Selects every column of the stream. */
    public static final List<String> ALL_COLUMNS = Collections.singletonList("*");

    /**
     * A typed, self-registering property name: its constructor adds it to s_keys, so declaring a
     * constant is enough for forName, values and asMap to know it.
     */
    public static final class Key<T> {
        /**
         * Must be declared before the constants: static fields initialize in source order and each
         * constant's constructor puts into this map, so moving it below them would leave it null
         * and fail class loading.
         */
        private static final Map<String, Key<?>> s_keys = new LinkedHashMap<>();

        /**
         * The last argument marks mutability; isMutable only reports it and this class never
         * checks it. Here the formats, consumer.key, consumer.value and topic.store.encoded are
         * false.
         */
        public static final Key<EncodeFormat> CONSUMER_FORMAT_KEY = new Key<>("consumer.format.key", EncodeFormat.UNDEFINED, Key::format, false);
        public static final Key<EncodeFormat> CONSUMER_FORMAT_VALUE = new Key<>("consumer.format.value", EncodeFormat.UNDEFINED, Key::format, false);
        public static final Key<EncodeFormat> PRODUCER_FORMAT_VALUE = new Key<>("producer.format.value", EncodeFormat.UNDEFINED, Key::format, false);
        public static final Key<List<String>> CONSUMER_KEY = new Key<>("consumer.key", Collections.emptyList(), Key::strings, false);
        public static final Key<List<String>> CONSUMER_VALUE = new Key<>("consumer.value", ALL_COLUMNS, Key::strings, false);
        public static final Key<Boolean> TOPIC_STORE_ENCODED = new Key<>("topic.store.encoded", false, Key::bool, false);
        public static final Key<Boolean> TOPIC_TRACE_SUBSCRIBER_SESSIONS = new Key<>("topic.trace.subscriber.sessions", false, Key::bool, true);
        public static final Key<Boolean> CONSUMER_SKIP_INTERNALS = new Key<>("consumer.skip.internals", true, Key::bool, true);
        public static final Key<Boolean> CONSUMER_SKIP_ERRORS = new Key<>("consumer.skip.errors", false, Key::bool, true);
        public static final Key<Boolean> PRODUCER_PARAMETERS_INCLUDE_KEY = new Key<>("producer.parameters.include.key", false, Key::bool, true);
        public static final Key<Boolean> FAULT_INJECTION_ENABLED = new Key<>("fault.injection.enabled", false, Key::bool, true);
        public static final Key<List<Long>> FAULT_INJECTION_ERROR_OFFSETS = new Key<>("fault.injection.error.offsets", Collections.emptyList(), Key::longs, true);
        public static final Key<Character> CONFIG_CSV_SEPARATOR = new Key<>("config.csv.separator", ',', Key::character, true);
        public static final Key<Character> CONFIG_CSV_QUOTE = new Key<>("config.csv.quote", '"', Key::character, true);
        public static final Key<Character> CONFIG_CSV_ESCAPE = new Key<>("config.csv.escape", '\\', Key::character, true);
        /**
         * The value is kept as given, untrimmed, so a missing value yields the empty string.
         */
        public static final Key<String> CONFIG_CSV_NULL = new Key<>("config.csv.null", "\\N", s -> s, true);
        public static final Key<Boolean> CONFIG_CSV_STRICT_QUOTES = new Key<>("config.csv.strict.quotes", false, Key::bool, true);
        public static final Key<Boolean> CONFIG_CSV_IGNORE_LEADING_WHITESPACE = new Key<>("config.csv.ignore.leading.whitespace", true, Key::bool, true);
        public static final Key<Boolean> CONFIG_CSV_QUOTE_ALL = new Key<>("config.csv.quote.all", false, Key::bool, true);
        /**
         * Matching ignores case and surrounding spaces; a name that is not a JsonSchemaPolicy
         * constant makes valueOf throw.
         */
        public static final Key<JsonSchemaPolicy> CONFIG_JSON_SCHEMA = new Key<>("config.json.schema", JsonSchemaPolicy.NONE, s -> JsonSchemaPolicy.valueOf(s.trim().toUpperCase()), true);
        public static final Key<List<String>> CONFIG_JSON_PRODUCER_ATTRIBUTES = new Key<>("config.json.producer.attributes", Collections.emptyList(), Key::strings, true);
        public static final Key<List<String>> CONFIG_JSON_CONSUMER_ATTRIBUTES = new Key<>("config.json.consumer.attributes", Collections.emptyList(), Key::strings, true);
        public static final Key<String> CONFIG_AVRO_TIMESTAMP = new Key<>("config.avro.timestamp", "MICROSECONDS", s -> s.trim().toUpperCase(), true);
        public static final Key<String> CONFIG_AVRO_GEOGRAPHY_POINT = new Key<>("config.avro.geographyPoint", "FIXED_BINARY", s -> s.trim().toUpperCase(), true);
        public static final Key<String> CONFIG_AVRO_GEOGRAPHY = new Key<>("config.avro.geography", "BINARY", s -> s.trim().toUpperCase(), true);

        private final String m_name;
        private final T m_default;
        private final Function<String, T> m_parser;
        private final boolean m_mutable;

        private Key(String name, T defaultValue, Function<String, T> parser, boolean mutable) {
            m_name = name;
            m_default = defaultValue;
            m_parser = parser;
            m_mutable = mutable;
            s_keys.put(name, this);
        }

        public String name() {
            return m_name;
        }

        public boolean isMutable() {
            return m_mutable;
        }

        public T getDefault() {
            return m_default;
        }

        T parse(String value) {
            return m_parser.apply(value);
        }

        public static Key<?> forName(String name) {
            return s_keys.get(name);
        }

        /**
         * Iterates in declaration order because s_keys is a LinkedHashMap; the view cannot be
         * modified.
         */
        public static Iterable<Key<?>> values() {
            return Collections.unmodifiableCollection(s_keys.values());
        }

        private static EncodeFormat format(String s) {
            return EncodeFormat.valueOf(s.trim().toUpperCase());
        }

        /**
         * Accepts only true or false, ignoring case and surrounding space; without this check
         * Boolean.valueOf would turn 'yes' into false silently.
         */
        private static Boolean bool(String s) {
            String v = s.trim().toLowerCase();
            if (!v.equals("true") && !v.equals("false")) {
                throw new IllegalArgumentException("not a boolean: " + s);
            }
            return Boolean.valueOf(v);
        }

        /**
         * Splits on commas, trims each part and drops blank ones: ' a, ,b ' gives [a, b], and an
         * empty string gives an empty list.
         */
        private static List<String> strings(String s) {
            List<String> list = new ArrayList<>();
            for (String part : s.split(",")) {
                if (!part.trim().isEmpty()) {
                    list.add(part.trim());
                }
            }
            return Collections.unmodifiableList(list);
        }

        /**
         * Reuses strings, so blank parts are skipped; '3, 7' gives [3, 7], and a non-number part
         * throws NumberFormatException.
         */
        private static List<Long> longs(String s) {
            List<Long> list = new ArrayList<>();
            for (String part : strings(s)) {
                list.add(Long.parseLong(part));
            }
            return Collections.unmodifiableList(list);
        }

        /**
         * The string is not trimmed, so ' ;' or an empty value is rejected, while exactly one
         * character, even a space, is kept as is.
         */
        private static Character character(String s) {
            if (s.length() != 1) {
                throw new IllegalArgumentException("not a single character: '" + s + "'");
            }
            return s.charAt(0);
        }

        @Override
        public String toString() {
            return m_name;
        }
    }

    /**
     * Holds only keys set explicitly; a key absent here takes its default.
     */
    private final Map<Key<?>, Object> m_values = new LinkedHashMap<>();

    public TopicProperties(CatalogMap<Property> properties) {
        if (properties != null) {
            for (Property p : properties) {
                set(p.getTypeName(), p.getValue());
            }
        }
    }

    public TopicProperties(Map<String, String> properties) {
        if (properties != null) {
            for (Map.Entry<String, String> e : properties.entrySet()) {
                set(e.getKey(), e.getValue());
            }
        }
    }

    /**
     * A later value for the same name replaces an earlier one.
     */
    private void set(String name, String value) {
        Key<?> key = Key.forName(name);
        if (key == null) {
            throw new IllegalArgumentException("Unknown topic property " + name);
        }
        try {
            // A null value is parsed as the empty string, so a list key becomes empty,
            // config.csv.null becomes empty, and a boolean or character key throws.
            m_values.put(key, key.parse(value == null ? "" : value));
        } catch (RuntimeException e) {
            // Wraps any parser failure, including NumberFormatException from longs, in
            // IllegalArgumentException naming the property and the raw value.
            throw new IllegalArgumentException(
                    String.format("Invalid value '%s' for topic property %s: %s", value, name, e.getMessage()), e);
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T get(Key<T> key) {
        Object v = m_values.get(key);
        // Parsers get non-null input and return non-null values, so null here means unset and
        // yields the default; the unchecked cast holds because the key's own parser produced the
        // value.
        return v == null ? key.getDefault() : (T) v;
    }

    /** Every key with its value, defaults included. */
    public Map<Key<?>, Object> asMap() {
        // Builds a fresh map over all registered keys in declaration order, so callers may change
        // it freely.
        Map<Key<?>, Object> map = new LinkedHashMap<>();
        for (Key<?> k : Key.values()) {
            map.put(k, get(k));
        }
        return map;
    }

    public EncodeFormat getConsumerKeyFormat() {
        return get(Key.CONSUMER_FORMAT_KEY);
    }

    public EncodeFormat getConsumerValueFormat() {
        return get(Key.CONSUMER_FORMAT_VALUE);
    }

    public EncodeFormat getProducerValueFormat() {
        return get(Key.PRODUCER_FORMAT_VALUE);
    }

    @Override
    public boolean equals(Object o) {
        // Compares effective values: an object with consumer.skip.internals set to true equals one
        // with nothing set, since true is that key's default.
        return o instanceof TopicProperties && asMap().equals(((TopicProperties) o).asMap());
    }

    @Override
    public int hashCode() {
        return asMap().hashCode();
    }

    @Override
    public String toString() {
        // Prints only explicitly set values, so two equal objects can print differently.
        return m_values.toString();
    }
}
