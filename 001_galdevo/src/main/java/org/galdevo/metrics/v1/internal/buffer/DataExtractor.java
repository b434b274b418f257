/*
 * Callback that writes a message of the given length at the claimed index in the buffer.
 */
package org.galdevo.metrics.v1.internal.buffer;

@FunctionalInterface
public interface DataExtractor {
    void fill(DataBuffer buffer, int index, int length);
}
