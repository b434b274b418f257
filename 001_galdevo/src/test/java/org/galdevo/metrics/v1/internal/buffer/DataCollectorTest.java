package org.galdevo.metrics.v1.internal.buffer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The ring buffer's size as the collector rounds the configured byte count.
 */
class DataCollectorTest {

    @Test
    void bufferOfMoreThanAGigabyteKeepsTheLargestSize() {
        // maxbuffersize 1025 (MB), as the collector passes it on in bytes
        assertEquals(DataCollector.MAX_BUFFER_SIZE_BYTES, DataCollector.findClosestIntPowerOf2(1025 * 1024 * 1024));
    }
}
