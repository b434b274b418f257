/* Stands in for the server core: a pool of connections served by one selector thread. Each
 * message is framed by a 4-byte big-endian length. TLS is not supported by this stand-in. */
package org.voltcore.network;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import javax.net.ssl.SSLEngine;

import org.voltcore.logging.VoltLogger;
import org.voltcore.network.metrics.NetworkMetricsCollector;
import org.voltcore.network.util.DeferredSerialization;

/**
 * One daemon thread owns the selector. registerChannel and unregister pass their selector work to
 * it through m_tasks and wait on a future. Each loop pass runs those tasks, serves the ready keys,
 * then flushes every port's queue. Unlike the real pool, this one never calls the handler's
 * back-pressure callbacks or its write-stream monitor.
 */
public class VoltNetworkPool {
    private static final VoltLogger log = new VoltLogger("NETWORK");
    private static final AtomicLong s_connectionIds = new AtomicLong();

    private final String m_poolName;
    private final Set<Port> m_ports = ConcurrentHashMap.newKeySet();
    private final Queue<Runnable> m_tasks = new ConcurrentLinkedQueue<>();
    private Selector m_selector;
    private Thread m_thread;
    private volatile boolean m_running = false;

    /**
     * numThreads, startThreadId and metricsCollector are ignored here. One thread serves the pool
     * and no metrics hooks run, where the real pool starts numThreads network threads.
     */
    public VoltNetworkPool(int numThreads, int startThreadId, String poolName,
            Supplier<NetworkMetricsCollector> metricsCollector) {
        m_poolName = poolName;
    }

    public synchronized void start() {
        try {
            m_selector = Selector.open();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        m_running = true;
        m_thread = new Thread(this::run, m_poolName + " network");
        m_thread.setDaemon(true);
        m_thread.start();
    }

    public synchronized void shutdown() throws InterruptedException {
        if (!m_running) {
            return;
        }
        m_running = false;
        m_selector.wakeup();
        m_thread.join();
        for (Port p : new HashSet<>(m_ports)) {
            p.close();
        }
        try {
            m_selector.close();
        } catch (IOException ignored) {
        }
    }

    public Set<Connection> getConnections() {
        return Collections.unmodifiableSet(new HashSet<>(m_ports));
    }

    public Connection registerChannel(SocketChannel channel, VoltProtocolHandler handler, CipherExecutor cipherExecutor,
            SSLEngine sslEngine, LongSupplier clock) throws IOException {
        if (sslEngine != null) {
            throw new IOException("TLS connections are not supported by this network pool");
        }
        channel.configureBlocking(false);
        Port port = new Port(channel, handler);
        m_ports.add(port);
        CompletableFuture<Void> registered = new CompletableFuture<>();
        m_tasks.add(() -> {
            try {
                port.m_key = channel.register(m_selector, SelectionKey.OP_READ, port);
                registered.complete(null);
            } catch (IOException e) {
                registered.completeExceptionally(e);
            }
        });
        m_selector.wakeup();
        try {
            registered.get();
        } catch (Exception e) {
            m_ports.remove(port);
            throw new IOException("Could not register channel", e);
        }
        handler.started(port);
        return port;
    }

    private void run() {
        while (m_running) {
            try {
                m_selector.select(100);
                Runnable task;
                while ((task = m_tasks.poll()) != null) {
                    task.run();
                }
                Iterator<SelectionKey> keys = m_selector.selectedKeys().iterator();
                while (keys.hasNext()) {
                    SelectionKey key = keys.next();
                    keys.remove();
                    Port port = (Port) key.attachment();
                    try {
                        if (key.isValid() && key.isReadable()) {
                            port.read();
                        }
                        if (key.isValid() && key.isWritable()) {
                            port.flush();
                        }
                    } catch (IOException | RuntimeException e) {
                        port.close();
                    }
                }
                for (Port port : m_ports) {
                    if (port.m_key != null && port.m_key.isValid()) {
                        try {
                            port.flush();
                        } catch (IOException e) {
                            port.close();
                        }
                    }
                }
            } catch (IOException e) {
                log.warn("Network pool " + m_poolName + " selector failed", e);
            }
        }
    }

    /** One connection: its read framing and write queue. */
    private class Port implements Connection, WriteStream {
        private final SocketChannel m_channel;
        private final VoltProtocolHandler m_handler;
        private final long m_connectionId = s_connectionIds.incrementAndGet();
        private final NIOReadStream m_readStream = new NIOReadStream();
        private final ByteBuffer m_lengthBuf = ByteBuffer.allocate(4);
        private ByteBuffer m_body = null;
        private final ArrayDeque<Object> m_writeQueue = new ArrayDeque<>();
        private ByteBuffer m_pendingWrite = null;
        private volatile SelectionKey m_key;
        private volatile boolean m_closed = false;
        private final String m_remote;

        Port(SocketChannel channel, VoltProtocolHandler handler) {
            m_channel = channel;
            m_handler = handler;
            String remote;
            try {
                remote = String.valueOf(channel.getRemoteAddress());
            } catch (IOException e) {
                remote = "unknown";
            }
            m_remote = remote;
        }

        void read() throws IOException {
            while (true) {
                if (m_body == null) {
                    int n = m_channel.read(m_lengthBuf);
                    if (n < 0) {
                        close();
                        return;
                    }
                    if (m_lengthBuf.hasRemaining()) {
                        return;
                    }
                    m_lengthBuf.flip();
                    int length = m_lengthBuf.getInt();
                    m_lengthBuf.clear();
                    if (length < 0 || length > m_handler.getMaxRead()) {
                        throw new IOException("Bad message length " + length);
                    }
                    m_body = ByteBuffer.allocate(length);
                    m_readStream.read(4);
                }
                int n = m_channel.read(m_body);
                if (n < 0) {
                    close();
                    return;
                }
                m_readStream.read(Math.max(0, n));
                if (m_body.hasRemaining()) {
                    return;
                }
                ByteBuffer message = m_body;
                m_body = null;
                message.flip();
                m_handler.handleMessage(message, this);
            }
        }

        synchronized void flush() throws IOException {
            while (true) {
                if (m_pendingWrite == null) {
                    Object next = m_writeQueue.poll();
                    if (next == null) {
                        break;
                    }
                    if (next instanceof ByteBuffer) {
                        m_pendingWrite = (ByteBuffer) next;
                    } else {
                        DeferredSerialization ds = (DeferredSerialization) next;
                        ByteBuffer buf = ByteBuffer.allocate(ds.getSerializedSize());
                        ds.serialize(buf);
                        buf.flip();
                        m_pendingWrite = buf;
                    }
                }
                m_channel.write(m_pendingWrite);
                if (m_pendingWrite.hasRemaining()) {
                    break;
                }
                m_pendingWrite = null;
            }
            if (m_key != null && m_key.isValid()) {
                m_key.interestOps(m_pendingWrite != null ? SelectionKey.OP_READ | SelectionKey.OP_WRITE : SelectionKey.OP_READ);
            }
        }

        void close() {
            synchronized (this) {
                if (m_closed) {
                    return;
                }
                m_closed = true;
                for (Object o : m_writeQueue) {
                    if (o instanceof DeferredSerialization) {
                        ((DeferredSerialization) o).cancel();
                    }
                }
                m_writeQueue.clear();
            }
            m_handler.stopping(this);
            if (m_key != null) {
                m_key.cancel();
            }
            try {
                m_channel.close();
            } catch (IOException ignored) {
            }
            m_ports.remove(this);
            m_handler.stopped(this);
        }

        private void queued() {
            if (m_selector != null) {
                m_selector.wakeup();
            }
        }

        @Override
        public void enqueue(DeferredSerialization ds) {
            synchronized (this) {
                if (m_closed) {
                    ds.cancel();
                    return;
                }
                m_writeQueue.add(ds);
            }
            queued();
        }

        @Override
        public void fastEnqueue(DeferredSerialization ds) {
            synchronized (this) {
                if (m_closed) {
                    ds.cancel();
                    return;
                }
                m_writeQueue.addFirst(ds);
            }
            queued();
        }

        @Override
        public void enqueue(ByteBuffer b) {
            synchronized (this) {
                if (m_closed) {
                    return;
                }
                m_writeQueue.add(b);
            }
            queued();
        }

        @Override
        public void enqueue(ByteBuffer[] b) {
            for (ByteBuffer buf : b) {
                enqueue(buf);
            }
        }

        @Override
        public synchronized boolean hadBackPressure() {
            return m_pendingWrite != null;
        }

        @Override
        public int calculatePendingWriteDelta(long now) {
            return 0;
        }

        @Override
        public synchronized boolean isEmpty() {
            return m_writeQueue.isEmpty() && m_pendingWrite == null;
        }

        @Override
        public synchronized int getOutstandingMessageCount() {
            return m_writeQueue.size() + (m_pendingWrite == null ? 0 : 1);
        }

        @Override
        public WriteStream writeStream() {
            return this;
        }

        @Override
        public NIOReadStream readStream() {
            return m_readStream;
        }

        /**
         * The read and write selection toggles have empty bodies here, so reads are never paused;
         * the real port changes its key's interest in reads or writes.
         */
        @Override
        public void disableReadSelection() {
        }

        @Override
        public void enableReadSelection() {
        }

        @Override
        public void disableWriteSelection() {
        }

        @Override
        public void enableWriteSelection() {
        }

        @Override
        public String getHostnameAndIPAndPort() {
            return m_remote;
        }

        @Override
        public String getHostnameOrIP() {
            InetSocketAddress addr = getRemoteSocketAddress();
            return addr == null ? m_remote : addr.getHostString();
        }

        @Override
        public String getHostnameOrIP(long clientHandle) {
            return getHostnameOrIP();
        }

        @Override
        public int getRemotePort() {
            InetSocketAddress addr = getRemoteSocketAddress();
            return addr == null ? -1 : addr.getPort();
        }

        @Override
        public InetSocketAddress getRemoteSocketAddress() {
            try {
                return (InetSocketAddress) m_channel.getRemoteAddress();
            } catch (IOException e) {
                return null;
            }
        }

        @Override
        public long connectionId() {
            return m_connectionId;
        }

        @Override
        public long connectionId(long clientHandle) {
            return m_connectionId;
        }

        @Override
        public void queueTask(Runnable r) {
            m_tasks.add(r);
            queued();
        }

        @Override
        public Future<?> unregister() {
            CompletableFuture<Void> done = new CompletableFuture<>();
            m_tasks.add(() -> {
                close();
                done.complete(null);
            });
            queued();
            return done;
        }
    }
}
