/* Stands in for the server core: CreateTransactionResult. */
package org.galdevo;

public enum CreateTransactionResult {
    SUCCESS, PARTITION_REMOVED, NO_CLIENT_HANDLER;
}
