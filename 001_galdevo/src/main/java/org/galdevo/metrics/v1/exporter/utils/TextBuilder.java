/*
 * Builds text by writing UTF-8 bytes directly into a Netty ByteBuf, so the result can be passed on
 * as bytes without first building a String. Each primitive overload turns its value into text with
 * the standard toString and appends that, and every append returns this so calls can be chained.
 */
package org.galdevo.metrics.v1.exporter.utils;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.PooledByteBufAllocator;

import java.nio.charset.StandardCharsets;

public class TextBuilder {

    private final ByteBuf byteBuf;

    public TextBuilder() {
        // The buffer is taken from Netty's shared pool, so whoever owns the builder is responsible
        // for releasing it; getByteBuf exposes it for that.
        this.byteBuf = PooledByteBufAllocator.DEFAULT.buffer();
    }

    public TextBuilder(ByteBuf byteBuf) {
        this.byteBuf = byteBuf;
    }

    public TextBuilder append(CharSequence key) {
        byteBuf.writeCharSequence(key, StandardCharsets.UTF_8);
        return this;
    }

    public TextBuilder append(TextBuilder tagStringBuilder) {
        // writeBytes copies the other buffer's readable bytes and advances its reader index, so
        // afterwards the source builder's toString returns an empty string.
        byteBuf.writeBytes(tagStringBuilder.byteBuf);
        return this;
    }

    public TextBuilder append(boolean value) {
        append(Boolean.toString(value));
        return this;
    }

    public TextBuilder append(double value) {
        append(Double.toString(value));
        return this;
    }

    public TextBuilder append(char value) {
        byteBuf.writeCharSequence(Character.toString(value), StandardCharsets.UTF_8);
        return this;
    }

    public TextBuilder append(int value) {
        append(Integer.toString(value));
        return this;
    }

    public TextBuilder append(long value) {
        append(Long.toString(value));
        return this;
    }

    public TextBuilder clear() {
        // Resets the reader and writer indexes to zero without freeing memory, so the same buffer
        // is reused for the next text.
        byteBuf.clear();
        return this;
    }

    public ByteBuf getByteBuf() {
        return byteBuf;
    }

    @Override
    public String toString() {
        // Decodes only the readable bytes and leaves the reader index where it is.
        return byteBuf.toString(StandardCharsets.UTF_8);
    }
}
