/*
 * Carries an offset commit or offset fetch response whose body is already encoded as bytes in the
 * varbinary first column of a VoltTable, one chunk per row. Serialization writes an optional
 * throttle time and then every row's bytes back to back. toString rebuilds the same bytes and
 * decodes them with Kafka's response classes for display. The table's row cursor is shared state,
 * so addSize, write and duplicate each reset it before iterating.
 */
package org.galdevo.e3.topics.message;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.CompositeByteBuf;
import io.netty.buffer.Unpooled;

import org.apache.kafka.common.message.OffsetCommitResponseData;
import org.apache.kafka.common.message.OffsetFetchResponseData;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.protocol.Message;
import org.apache.kafka.common.protocol.MessageSizeAccumulator;
import org.apache.kafka.common.protocol.ObjectSerializationCache;
import org.apache.kafka.common.protocol.Readable;
import org.apache.kafka.common.protocol.Writable;
import org.galdevo.VoltTable;
import org.galdevo.e3.topics.ByteBufAccessor;
import org.galdevo.utils.VoltTableUtil;

public class OpaqueGroupResponse extends ApiKeyBasedMessage
    implements TopicsResponse
{
    /**
     * Version the rows were encoded for; addSize and write assert that the caller asks for this
     * same version.
     */
    private final short m_version;
    private final VoltTable m_table;
    private int m_throttleTimeMs;

    public OpaqueGroupResponse(ApiKeys key, short version, VoltTable table) {
        super(key);
        m_version = version;
        m_table = table;
    }

    @Override
    public void read(Readable readable, short version) {
        // this will never be read
        throw new UnsupportedOperationException();
    }

    @Override
    public void addSize(MessageSizeAccumulator _size,
            ObjectSerializationCache _cache, short _version) {
        assert m_version == _version
            : "Response for " + getKey()
                + " version " + m_version + " not same as " + _version;
        // Example: version 3 with rows of 10 and 20 bytes sizes to 4 + 10 + 20 = 34 bytes, while
        // version 2 with the same rows gives 30.
        int length = hasThrottleTimeMs() ? 4 : 0;
        m_table.resetRowPosition();
        while (m_table.advanceRow()) {
            length += m_table.getVarbinaryLen(0);
        }
        _size.addBytes(length);
    }

    @Override
    public void write(Writable _writable, ObjectSerializationCache _cache,
            short _version) {
        assert m_version == _version
            : "Response for " + getKey()
                + " version " + m_version + " not same as " + _version;
        if (hasThrottleTimeMs()) {
            _writable.writeInt(m_throttleTimeMs);
        }
        m_table.resetRowPosition();
        while (m_table.advanceRow()) {
            // Each row is written as raw bytes with no length prefix, so the rows together must
            // form the encoded body.
            _writable.writeByteArray(m_table.getVarbinary(0));
        }
    }

    @Override
    public String toString() {
        CompositeByteBuf composite = Unpooled.compositeBuffer();
        if (hasThrottleTimeMs()) {
            ByteBuf throttleTimeMs = Unpooled.buffer(4);
            throttleTimeMs.writeInt(m_throttleTimeMs);
            composite.addComponent(true, throttleTimeMs);
        }
        // Rebuilds the exact serialized form, throttle time included, so the Kafka parsers below
        // read it from its start.
        VoltTableUtil.joinLargeBuffer(m_table, composite);
        ByteBufAccessor accessor = new ByteBufAccessor(composite);

        switch(getKey()) {
        // Any key other than offset commit or offset fetch falls back to the default object
        // string.
        default:
            return super.toString();

        case OFFSET_COMMIT:
            return new OffsetCommitResponseData(accessor, m_version).toString();

        case OFFSET_FETCH:
            return new OffsetFetchResponseData(accessor, m_version).toString();
        }
    }

    public OpaqueGroupResponse setThrottleTimeMs(int throttleTimeMs) {
        m_throttleTimeMs = throttleTimeMs;
        return this;
    }

    public int throttleTimeMs() {
        return m_throttleTimeMs;
    }

    /**
     * Versions 3 and above carry a leading four-byte throttle time; earlier versions omit it.
     */
    private boolean hasThrottleTimeMs() {
        return m_version >= 3;
    }

    @Override
    public Message duplicate() {
        // Copies every row into a fresh table with the same schema, so the duplicate has its own
        // rows and its own cursor.
        VoltTable clonedTable = new VoltTable(m_table.getTableSchema());
        m_table.resetRowPosition();
        while (m_table.advanceRow()) {
            clonedTable.add(m_table.cloneRow());
        }
        return new OpaqueGroupResponse(getKey(), m_version, clonedTable)
            .setThrottleTimeMs(m_throttleTimeMs);
    }
}
