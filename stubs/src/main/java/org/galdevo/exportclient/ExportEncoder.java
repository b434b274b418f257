/* Stands in for the server core: value encoders of the export row layout. */
package org.galdevo.exportclient;

import java.io.IOException;

import org.galdevo.messaging.FastSerializer;
import org.galdevo.types.TimestampType;

public final class ExportEncoder {

    private ExportEncoder() {
    }

    /** A timestamp is its microseconds since the epoch as a long. */
    public static void encodeTimestamp(FastSerializer fs, TimestampType value) throws IOException {
        fs.writeLong(value.getTime());
    }
}
