/* Stands in for the server core: the executor that runs TLS work of a pool's connections. */
package org.voltcore.network;

public enum CipherExecutor {
    SERVER, CLIENT
}
