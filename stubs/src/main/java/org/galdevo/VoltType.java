/* Stands in for the server core: column types. */
package org.galdevo;

public enum VoltType {
    INTEGER,
    BIGINT,
    STRING,
    VARBINARY
}
