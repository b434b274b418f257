/*
 * Starts and stops one Netty HTTP listener that serves the given route handlers, over TLS when the
 * supplier provides a context. initialize builds a one-thread event loop group, binds a listening
 * socket on it and keeps the bind future; shutdown closes that future's channel and then stops the
 * group. The two fields are the shared state, so shutdown acts only after initialize has bound
 * successfully.
 */
package org.galdevo.metrics.v1.exporter.http;

import com.google.common.net.HostAndPort;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelOption;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.ssl.SslContext;

import java.net.InetSocketAddress;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.voltcore.logging.VoltLogger;
import org.galdevo.metrics.v1.exporter.http.handler.RouteHandler;

/** An HTTP server created on each server node for provisioning metrics to the prometheus server. */
public class NodeServer {

    private static final VoltLogger log = new VoltLogger("HOST");

    private NioEventLoopGroup worker;
    private ChannelFuture serverFuture;

    public void initialize(
            Supplier<SslContext> sslContextSupplier,
            HostAndPort publicHostAndPort,
            Set<RouteHandler> handlers
    ){
        try {
            // The single thread both accepts connections and handles their I/O; its uncaught
            // exceptions are logged as warnings.
            worker = new NioEventLoopGroup(
                    1,
                    new ThreadFactoryBuilder()
                            .setNameFormat("prometheus-metrics-server-%d")
                            .setUncaughtExceptionHandler((t, e) -> log.warnFmt(e, "Got error while processing request"))
                            .build()
            );
            // These options apply to the listening socket: up to 32 pending connections are
            // queued, and address reuse lets the port be rebound while old connections linger in
            // TIME_WAIT.
            ServerBootstrap server = new ServerBootstrap()
                    .group(worker)
                    .channel(NioServerSocketChannel.class)
                    .childHandler(new NodeServerChannelInitializer(sslContextSupplier, handlers))
                    .option(ChannelOption.SO_BACKLOG, 32)
                    .option(ChannelOption.SO_RCVBUF, 10240)
                    .option(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT)
                    .option(ChannelOption.SO_REUSEADDR, true);

            // A blank host binds the wildcard address; for example an empty host with port 8080
            // listens on every interface at 8080.
            InetSocketAddress socketAddress = StringUtils.isBlank(publicHostAndPort.getHost()) ?
                    new InetSocketAddress(publicHostAndPort.getPort()) :
                    new InetSocketAddress(publicHostAndPort.getHost(), publicHostAndPort.getPort());

            // sync blocks until the bind completes and rethrows a bind failure, such as a port in
            // use, which then reaches the Throwable branch.
            serverFuture = server
                    .bind(socketAddress)
                    .sync();

            log.infoFmt("Started node server at %s.", socketAddress);
        } catch (InterruptedException e) {
            // Interruption while binding is logged, not rethrown, and leaves the group stopped and
            // the future cleared, so a later shutdown does nothing.
            serverFuture = null;
            if (worker != null) {
                worker.shutdownGracefully();
            }
            log.infoFmt("Failed to start node server at %s.", publicHostAndPort);
        } catch (Throwable t) {
            serverFuture = null;
            if (worker != null) {
                worker.shutdownGracefully();
            }
            throw t;
        }
    }

    public void shutdown() {
        if (serverFuture != null) {
            log.info("Shutting down node server");
            try {
                // Waits at most one second for the listener to close; the finally block stops the
                // group whether the close finished, timed out or was interrupted.
                serverFuture.channel().close().await(1, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                log.debugFmt(e, "Cannot close http server, forcing shutdown.");
            } finally {
                if (worker != null) {
                    worker.shutdownGracefully();
                }
            }
        }
    }
}
