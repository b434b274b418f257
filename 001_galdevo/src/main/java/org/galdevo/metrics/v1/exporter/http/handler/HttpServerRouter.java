/*
 * Receives each decoded HTTP request, rejects any protocol version other than HTTP/1.1, and hands
 * the path and query parameters to the first route handler that accepts the path, otherwise
 * answering with an unknown-path response. Pipeline exceptions are logged and answered with an
 * error response.
 */
package org.galdevo.metrics.v1.exporter.http.handler;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;

import java.util.Set;

import org.voltcore.logging.VoltLogger;

/** Dispatcher class routing the incoming requests */
public class HttpServerRouter extends SimpleChannelInboundHandler<HttpRequest> {

    private static final VoltLogger log = new VoltLogger("HOST");

    private final Set<RouteHandler> handlers;

    public HttpServerRouter(Set<RouteHandler> handlers) {
        this.handlers = handlers;
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, HttpRequest httpRequest) {
        // Splits the URI so matching uses the path without the query string; for example
        // /metrics?a=1 matches on /metrics with parameter a=[1].
        QueryStringDecoder decoder = new QueryStringDecoder(httpRequest.uri());
        route(ctx, httpRequest.protocolVersion(), decoder);
    }

    private void route(
            ChannelHandlerContext ctx,
            HttpVersion httpVersion,
            QueryStringDecoder decoder
    ) {
        String path = decoder.path();
        ResponseWriter writer = new ResponseWriter(ctx);

        // Only HTTP/1.1 has chunked transfer encoding, which streamed responses need; other
        // versions get an unsupported-version response and go no further.
        verifyChunkingSupport(httpVersion, writer);
        if (!httpVersion.equals(HttpVersion.HTTP_1_1)) {
            return;
        }

        // When several handlers accept a path, the set's iteration order decides which one
        // answers.
        for (RouteHandler handler : handlers) {
            if (handler.accepts(path)) {
                handler.handle(writer, decoder.parameters());
                return;
            }
        }

        respondUnknown(path, writer);
    }

    private void verifyChunkingSupport(HttpVersion httpVersion, ResponseWriter writer) {
        if (!httpVersion.equals(HttpVersion.HTTP_1_1)) {
            writer.writeUnsupportedHttpVersion();
        }
    }

    private void respondUnknown(String path, ResponseWriter writer) {
        writer.unknownPath(path);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        log.error("Failed to process request.", cause);
        new ResponseWriter(ctx).writeError(cause);
    }
}
