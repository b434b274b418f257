/*
 * Sends HTTP/1.1 answers on one Netty channel: either a streamed 200 whose metrics body is pulled
 * chunk by chunk from a ChunkedInput, or a small complete text answer that writeAndClose builds
 * for plain text, unknown paths, wrong versions and errors. Each answer sets Connection: close,
 * and a listener closes the channel once its last write completes, so one writer serves a single
 * request.
 */
package org.galdevo.metrics.v1.exporter.http.handler;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.DefaultHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpChunkedInput;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.stream.ChunkedInput;

import java.nio.charset.StandardCharsets;

/**
 * Writes the answers of the node server. Every answer closes the connection once written.
 */
public class ResponseWriter {

    /**
     * The content type of the Prometheus text exposition format.
     */
    static final String PROMETHEUS_CONTENT_TYPE = "text/plain; version=0.0.4; charset=utf-8";
    /**
     * Content type of the complete text answers, error answers included.
     */
    static final String TEXT_CONTENT_TYPE = "text/plain; charset=utf-8";

    private final ChannelHandlerContext ctx;

    public ResponseWriter(ChannelHandlerContext ctx) {
        this.ctx = ctx;
    }

    /**
     * A 200 head, then the body as chunks read from the given input by the ChunkedWriteHandler.
     */
    public void writeChunkedResponse(ChunkedInput<ByteBuf> body) {
        HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
        response.headers().set(HttpHeaderNames.CONTENT_TYPE, PROMETHEUS_CONTENT_TYPE);
        response.headers().set(HttpHeaderNames.CONNECTION, HttpHeaderValues.CLOSE);
        // The body length is not known ahead, so the head announces chunked encoding instead of a
        // content length.
        HttpUtil.setTransferEncodingChunked(response, true);
        // The head is only queued here; the flush below sends it ahead of the first chunks.
        ctx.write(response);
        // HttpChunkedInput ends the body with a last chunk once the input is exhausted, and only
        // after that write completes does the close listener fire.
        ctx.writeAndFlush(new HttpChunkedInput(body)).addListener(ChannelFutureListener.CLOSE);
    }

    public void writeTextResponseAndClose(String text) {
        writeAndClose(HttpResponseStatus.OK, text);
    }

    public void unknownPath(String path) {
        writeAndClose(HttpResponseStatus.NOT_FOUND, "Unknown path: " + path);
    }

    public void writeUnsupportedHttpVersion() {
        writeAndClose(HttpResponseStatus.HTTP_VERSION_NOT_SUPPORTED, "Only HTTP/1.1 is supported");
    }

    public void writeError(Throwable cause) {
        writeAndClose(HttpResponseStatus.INTERNAL_SERVER_ERROR, "Failed to process request: " + cause);
    }

    private void writeAndClose(HttpResponseStatus status, String text) {
        // A channel that is already closed gets nothing; the method returns without writing or
        // raising.
        if (!ctx.channel().isActive()) {
            return;
        }
        FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status,
                Unpooled.copiedBuffer(text, StandardCharsets.UTF_8));
        response.headers().set(HttpHeaderNames.CONTENT_TYPE, TEXT_CONTENT_TYPE);
        response.headers().set(HttpHeaderNames.CONNECTION, HttpHeaderValues.CLOSE);
        // The length counts UTF-8 bytes, not chars: "Only HTTP/1.1 is supported" gives 26.
        HttpUtil.setContentLength(response, response.content().readableBytes());
        ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
    }
}
