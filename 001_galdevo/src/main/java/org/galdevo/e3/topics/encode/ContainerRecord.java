package org.galdevo.e3.topics.encode;

import java.nio.ByteBuffer;

/**
 * Specific representation of topic record.
 * Implement this to allow the record data to be sent without intermediate
 * translation through an Object[]
 */
public interface ContainerRecord {
    /**
     * Indicate if this record supports a key, otherwise getKey() returns
     * undefined
     */
    boolean supportsKey();
    /**
     * getKey is meaningful only when supportsKey returns true.
     */
    long getTimestamp();
    long getId();
    ByteBuffer getKey();
    ByteBuffer getValue();
}
