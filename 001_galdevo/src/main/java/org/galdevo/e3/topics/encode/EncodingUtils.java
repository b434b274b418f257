package org.galdevo.e3.topics.encode;

/**
 * Builds Schema Registry subject names. For example, topic "orders" gives "orders-key" and
 * "orders-value".
 */
public class EncodingUtils {

    /**
     * Container name passed to getConsumerEncoding for consumer results.
     */
    public static final String CONTAINER_KAFKA = "KAFKA";

    /**
     * Key schemas are provided to Schema Registry using a subject name of {@code <topic>-key}.
     */
    public static String generateSchemaRegistryKeySubject(String encodedTopic) {
        return encodedTopic + "-key";
    }

    /**
     * Value schemas are provided to Schema Registry using a subject name of {@code <topic>-value}.
     */
    public static String generateSchemaRegistryValueSubject(String encodedTopic) {
        return encodedTopic + "-value";
    }

}
