/* Stands in for the server core: DRIdempotencyResult. */
package org.galdevo;

public enum DRIdempotencyResult {
    ;
}
