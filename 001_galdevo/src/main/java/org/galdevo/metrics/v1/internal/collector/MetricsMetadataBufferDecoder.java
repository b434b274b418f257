/*
 * Reads metadata records from a buffer until it is exhausted and passes each record to a handler.
 * A record is an int metric id, a long tag id, an int entry count, then that many pairs of an int
 * tag ordinal and an ASCII string. Each record gets its own map and one handler call.
 */
package org.galdevo.metrics.v1.internal.collector;

import java.util.HashMap;
import java.util.Map;

import org.galdevo.metrics.v1.api.VoltTag;
import org.galdevo.metrics.v1.internal.buffer.BufferReader;

public class MetricsMetadataBufferDecoder {

  @FunctionalInterface
  public interface MetricsMetadataHandler {
    void handle(int metricId, long tagId, Map<VoltTag, String> metadata);
  }

  /**
   * Determines the decoder capability.
   *
   * @param msgIdentifier message id
   * @return True if decoder can decode such a message
   */
  boolean accepts(int msgIdentifier) {
    // 3 is the metadata channel id
    return 3 == msgIdentifier;
  }

  public void decode(BufferReader reader, MetricsMetadataHandler handler) {
    while (reader.hasMore()) {
      int metricId = reader.readInt();
      long tagId = reader.readLong();

      // A fresh map per record, so later records never change a map already given to the handler.
      Map<VoltTag, String> metadata = new HashMap<>();
      // A count of zero or less leaves the map empty, and the handler is still called.
      int metadataEntriesCount = reader.readInt();
      for (int i = 0; i < metadataEntriesCount; ++i) {
        VoltTag voltTag = VoltTag.forOrdinal(reader.readInt());
        String metadataValue = reader.readStringAscii();
        // If one record repeats a tag ordinal, the later value replaces the earlier one.
        metadata.put(voltTag, metadataValue);
      }
      handler.handle(metricId, tagId, metadata);
    }
  }
}
