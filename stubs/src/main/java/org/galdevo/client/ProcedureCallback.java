/* Stands in for the server core: receives the response of a procedure call. */
package org.galdevo.client;

public interface ProcedureCallback {
    void clientCallback(ClientResponse clientResponse) throws Exception;
}
