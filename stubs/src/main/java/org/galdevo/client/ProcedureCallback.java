/* Stands in for the server core: the callback that receives a procedure's response. */
package org.galdevo.client;

@FunctionalInterface
public interface ProcedureCallback {
    void clientCallback(ClientResponse clientResponse) throws Exception;
}
