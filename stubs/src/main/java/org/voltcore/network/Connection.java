/* Stands in for the server core: one network connection of the host's NIO pool. */
package org.voltcore.network;

import java.net.InetSocketAddress;
import java.util.concurrent.Future;

public interface Connection {
    WriteStream writeStream();

    NIOReadStream readStream();

    void disableReadSelection();

    void enableReadSelection();

    void disableWriteSelection();

    void enableWriteSelection();

    String getHostnameAndIPAndPort();

    String getHostnameOrIP();

    String getHostnameOrIP(long clientHandle);

    int getRemotePort();

    InetSocketAddress getRemoteSocketAddress();

    long connectionId();

    long connectionId(long clientHandle);

    void queueTask(Runnable r);

    /** Closes the connection and takes it out of the pool. */
    Future<?> unregister();
}
