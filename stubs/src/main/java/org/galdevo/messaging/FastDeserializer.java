/* Stands in for the server core: reads values in the host's serialization format. */
package org.galdevo.messaging;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class FastDeserializer {

    /** A string is an int byte length (-1 for null) followed by its UTF-8 bytes. */
    public static String readString(ByteBuffer buffer) {
        final int len = buffer.getInt();
        if (len == -1) {
            return null;
        }
        if (len < -1) {
            throw new RuntimeException("Invalid object length " + len);
        }
        byte[] strbytes = new byte[len];
        buffer.get(strbytes);
        return new String(strbytes, StandardCharsets.UTF_8);
    }
}
