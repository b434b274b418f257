/* Stands in for the server core: the outcome of handing an invocation to the client interface. */
package org.galdevo;

public enum CreateTransactionResult {
    SUCCESS, PARTITION_REMOVED, NO_CLIENT_HANDLER;
}
