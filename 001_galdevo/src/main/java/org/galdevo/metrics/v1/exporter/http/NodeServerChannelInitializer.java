/*
 * Builds each connection's pipeline: optional TLS, HTTP decoding and encoding, gzip compression,
 * chunked streaming, and last the router that dispatches to the route handlers.
 */
package org.galdevo.metrics.v1.exporter.http;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.compression.StandardCompressionOptions;
import io.netty.handler.codec.http.HttpContentCompressor;
import io.netty.handler.codec.http.HttpRequestDecoder;
import io.netty.handler.codec.http.HttpResponseEncoder;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.stream.ChunkedWriteHandler;

import java.util.Set;
import java.util.function.Supplier;

import org.galdevo.metrics.v1.exporter.http.handler.HttpServerRouter;
import org.galdevo.metrics.v1.exporter.http.handler.RouteHandler;

/** {@link io.netty.channel.ChannelInitializer} used for node server */
public class NodeServerChannelInitializer extends ChannelInitializer<Channel> {

    private final Supplier<SslContext> sslContextSupplier;
    private final Set<RouteHandler> handlers;

    public NodeServerChannelInitializer(Supplier<SslContext> sslContextSupplier, Set<RouteHandler> handlers) {
        this.sslContextSupplier = sslContextSupplier;
        this.handlers = handlers;
    }

    @Override
    protected void initChannel(Channel socketChannel) {
        ChannelPipeline p = socketChannel.pipeline();
        // Asked on every new connection, so a changed context applies to later connections; null
        // means plain HTTP.
        SslContext sslContext = sslContextSupplier.get();
        if (sslContext != null) {
            p.addLast(sslContext.newHandler(socketChannel.alloc()));
        }
        p.addLast(new HttpRequestDecoder());
        p.addLast(new HttpResponseEncoder());
        // Placed after the decoder so it sees each decoded request's Accept-Encoding, and gzips
        // outgoing content only when the client accepts it.
        p.addLast(new HttpContentCompressor(
                StandardCompressionOptions.gzip()
        ));
        // Outbound writes from the router pass here first, turning a ChunkedInput response into a
        // stream of content chunks.
        p.addLast(new ChunkedWriteHandler());
        p.addLast(new HttpServerRouter(handlers));
    }
}
