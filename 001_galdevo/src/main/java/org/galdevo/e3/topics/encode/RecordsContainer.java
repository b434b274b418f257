/*
 * Describes the container format that batches records. A Builder collects already-encoded key and
 * value bytes starting at a first id, and a ContainerIterator reads a built buffer back into
 * records.
 */
package org.galdevo.e3.topics.encode;

import java.nio.ByteBuffer;
import java.util.Iterator;

public interface RecordsContainer
{
    public interface ContainerIterator
        extends Iterator<ContainerRecord>
    {
        long getFirstId();
    }

    public interface Builder
    {
        void add(long timestamp, byte[] key, byte[] value);

        ByteBuffer build();
    }

    String getName();

    boolean supportsKeys();

    Builder builder(long firstId);

    ContainerIterator createIterator(ByteBuffer buffer);
}
