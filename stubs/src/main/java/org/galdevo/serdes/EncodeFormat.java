/* Stands in for the server core: the encodings of topic keys and values. */
package org.galdevo.serdes;

import org.galdevo.VoltType;

public enum EncodeFormat {
    UNDEFINED, CSV, JSON, AVRO, INT, LONG, DOUBLE, STRING, BYTEARRAY;

    /** The single-value format of a column type. */
    public static EncodeFormat forType(VoltType type) {
        switch (type) {
        case INTEGER:
            return INT;
        case BIGINT:
            return LONG;
        case FLOAT:
            return DOUBLE;
        case VARBINARY:
            return BYTEARRAY;
        default:
            return STRING;
        }
    }

    public static EncodeFormat checkedValueOf(String name) {
        return valueOf(name.trim().toUpperCase());
    }

    /** Formats that encode a single value rather than a record. */
    public boolean supportsInline() {
        return this == INT || this == LONG || this == DOUBLE || this == STRING || this == BYTEARRAY;
    }
}
