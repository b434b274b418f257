/* Stands in for the server core: ClientSslSetup. */
package org.galdevo.client;

public class ClientSslSetup {
}
