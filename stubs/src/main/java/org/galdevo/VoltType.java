/* Stands in for the server core: the column types of a VoltTable. */
package org.galdevo;

public enum VoltType {
    NULL, TINYINT, SMALLINT, INTEGER, BIGINT, FLOAT, DECIMAL, STRING, TIMESTAMP, VARBINARY
}
