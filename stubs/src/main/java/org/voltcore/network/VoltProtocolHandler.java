/* Stands in for the server core: what a connection does with the messages it reads. Messages are
 * framed by a 4-byte length; handleMessage gets the body alone, in a heap buffer of its size. */
package org.voltcore.network;

import java.io.IOException;
import java.nio.ByteBuffer;

public abstract class VoltProtocolHandler {

    /** The largest message read at once. */
    public abstract int getMaxRead();

    public abstract void handleMessage(ByteBuffer message, Connection c) throws IOException;

    public void started(Connection c) {
    }

    /** The connection is closing (the peer hung up or it was unregistered). */
    public void stopping(Connection c) {
    }

    /** The connection is closed. */
    public void stopped(Connection c) {
    }

    public abstract Runnable onBackPressure();

    public abstract Runnable offBackPressure();

    public abstract QueueMonitor writestreamMonitor();
}
