/* Stands in for the server core: the fault entries of a command log, serialized one after another. */
package org.galdevo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;

public class Iv2FaultLog {
    public static ByteBuffer getAsBuffer(Map<Integer, Iv2FaultLogEntry> entries) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Iv2FaultLogEntry entry : entries.values()) {
            out.write(entry.getAsBuffer().array());
        }
        return ByteBuffer.wrap(out.toByteArray());
    }
}
