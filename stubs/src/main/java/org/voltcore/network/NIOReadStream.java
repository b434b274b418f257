/* Stands in for the server core: the incoming side of a connection. */
package org.voltcore.network;

public class NIOReadStream {
    private long m_bytesRead = 0;

    /** Bytes read since the last call. */
    public synchronized long getBytesRead(boolean reset) {
        long read = m_bytesRead;
        if (reset) {
            m_bytesRead = 0;
        }
        return read;
    }

    synchronized void read(int bytes) {
        m_bytesRead += bytes;
    }
}
