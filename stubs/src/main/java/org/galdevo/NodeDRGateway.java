/* Stands in for the server core: the host's DR gateway. */
package org.galdevo;

public interface NodeDRGateway {
}
