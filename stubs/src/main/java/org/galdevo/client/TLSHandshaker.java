/*
 * Stands in for the client library: runs a TLS handshake on a blocking socket channel. Bytes of
 * application data that arrive with the last handshake record are kept as the remnant.
 */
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
    private ByteBuffer m_netIn;
    private ByteBuffer m_remnant = ByteBuffer.allocate(0);

    public TLSHandshaker(SocketChannel channel, SSLEngine engine) {
        m_channel = channel;
        m_engine = engine;
        m_netIn = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
    }

    /** True once the handshake finished; false if the peer closed the connection first. */
    public boolean handshake() throws IOException {
        int appSize = m_engine.getSession().getApplicationBufferSize();
        ByteBuffer appIn = ByteBuffer.allocate(appSize);
        ByteBuffer netOut = ByteBuffer.allocate(m_engine.getSession().getPacketBufferSize());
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
                        m_channel.write(netOut);
                    }
                    status = r.getHandshakeStatus();
                    break;
                }
                case NEED_UNWRAP: {
                    m_netIn.flip();
                    SSLEngineResult r = m_engine.unwrap(m_netIn, appIn);
                    m_netIn.compact();
                    if (r.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW) {
                        if (!m_netIn.hasRemaining()) {
                            ByteBuffer bigger = ByteBuffer.allocate(m_netIn.capacity() * 2);
                            m_netIn.flip();
                            bigger.put(m_netIn);
                            m_netIn = bigger;
                        }
                        if (m_channel.read(m_netIn) < 0) {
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
        appIn.flip();
        m_netIn.flip();
        // application bytes decrypted during the handshake come first, then undecrypted bytes
        ByteBuffer remnant = ByteBuffer.allocate(appIn.remaining() + m_netIn.remaining());
        remnant.put(appIn).put(m_netIn).flip();
        m_remnant = remnant;
        return true;
    }

    /** Bytes read past the handshake. */
    public ByteBuffer getRemnant() {
        return m_remnant;
    }

    public SSLEngine getSslEngine() {
        return m_engine;
    }
}
