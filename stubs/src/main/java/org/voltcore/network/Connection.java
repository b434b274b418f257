/* Stands in for the server core: one network connection of the host's NIO pool. */
package org.voltcore.network;

public interface Connection {
    WriteStream writeStream();

    String getHostnameOrIP();

    String getHostnameAndIPAndPort();

    /** Closes the connection and takes it out of the pool. */
    void unregister();
}
