/* Stands in for the server core: runs a TLS handshake on a socket channel before the channel is
 * handed to the network pool; bytes read past the handshake are the remnant (decrypted). */
package org.galdevo.client;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLException;

public class TLSHandshaker {
    private final SocketChannel m_channel;
    private final SSLEngine m_engine;
    private ByteBuffer m_remnant = ByteBuffer.allocate(0);

    public TLSHandshaker(SocketChannel channel, SSLEngine engine) {
        m_channel = channel;
        m_engine = engine;
    }

    /** @return false when the peer closed the connection during the handshake */
    public boolean handshake() throws IOException {
        int packetSize = m_engine.getSession().getPacketBufferSize();
        ByteBuffer netIn = ByteBuffer.allocate(packetSize);
        ByteBuffer netOut = ByteBuffer.allocate(packetSize);
        ByteBuffer appIn = ByteBuffer.allocate(m_engine.getSession().getApplicationBufferSize());
        ByteBuffer empty = ByteBuffer.allocate(0);
        m_engine.beginHandshake();
        HandshakeStatus status = m_engine.getHandshakeStatus();
        while (status != HandshakeStatus.FINISHED && status != HandshakeStatus.NOT_HANDSHAKING) {
            switch (status) {
            case NEED_WRAP: {
                netOut.clear();
                SSLEngineResult r = m_engine.wrap(empty, netOut);
                netOut.flip();
                while (netOut.hasRemaining()) {
                    if (m_channel.write(netOut) < 0) {
                        return false;
                    }
                }
                status = r.getHandshakeStatus();
                break;
            }
            case NEED_UNWRAP: {
                SSLEngineResult r;
                netIn.flip();
                r = m_engine.unwrap(netIn, appIn);
                netIn.compact();
                if (r.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW) {
                    if (read(netIn) < 0) {
                        return false;
                    }
                } else if (r.getStatus() == SSLEngineResult.Status.CLOSED) {
                    return false;
                }
                status = r.getHandshakeStatus();
                break;
            }
            case NEED_TASK: {
                Runnable task;
                while ((task = m_engine.getDelegatedTask()) != null) {
                    task.run();
                }
                status = m_engine.getHandshakeStatus();
                break;
            }
            default:
                throw new SSLException("Unexpected handshake status " + status);
            }
        }
        netIn.flip();
        while (netIn.hasRemaining()) {
            SSLEngineResult r = m_engine.unwrap(netIn, appIn);
            if (r.getStatus() != SSLEngineResult.Status.OK) {
                break;
            }
        }
        appIn.flip();
        m_remnant = appIn;
        return true;
    }

    private int read(ByteBuffer buf) throws IOException {
        boolean blocking = m_channel.isBlocking();
        int n;
        do {
            n = m_channel.read(buf);
            if (n == 0 && !blocking) {
                Thread.yield();
            }
        } while (n == 0);
        return n;
    }

    /** The application bytes that came with the end of the handshake. */
    public ByteBuffer getRemnant() {
        return m_remnant;
    }
}
