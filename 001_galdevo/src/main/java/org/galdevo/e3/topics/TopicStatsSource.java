/*
 * Publishes per-partition topic statistics as rows of a stats table. The column schema comes from
 * the Topic enum through the base class helper. retrieveStatsRows pulls StatsRow snapshots from
 * the topics manager and lets the base class fill the leading columns of each row. getStatsValue
 * then copies the StatsRow fields into the slots after those columns, placing each by enum
 * ordinal. All rows are built in one batch, and the row-key iterator path throws.
 */
package org.galdevo.e3.topics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.galdevo.StatsSource;
import org.galdevo.VoltTable;
import org.galdevo.VoltType;

/**
 * StatsSource for message topics.
 */
public class TopicStatsSource extends StatsSource
{
    /**
     * The declaration order is the column order. getStatsValue indexes by ordinal after the base
     * offset, so reordering or inserting constants shifts every later column, and it must stay in
     * step with the StatsRow fields written there.
     */
    public enum Topic
    {
        SITE_ID(VoltType.INTEGER),
        TOPIC(VoltType.STRING),
        PARTITION_ID(VoltType.INTEGER),
        FIRST_OFFSET(VoltType.BIGINT),
        LAST_OFFSET(VoltType.BIGINT),
        FIRST_OFFSET_TIMESTAMP(VoltType.TIMESTAMP),
        LAST_OFFSET_TIMESTAMP(VoltType.TIMESTAMP),
        BYTES_ON_DISK(VoltType.BIGINT),
        BYTES_FETCHED(VoltType.BIGINT),
        STATE(VoltType.STRING),
        MASTER(VoltType.STRING),
        RETENTION_POLICY(VoltType.STRING),
        ROWS_SKIPPED(VoltType.BIGINT),
        ERROR_OFFSET(VoltType.BIGINT),
        ERROR_MESSAGE(VoltType.STRING);

        public final VoltType m_type;

        Topic(VoltType type)
        {
            m_type = type;
        }
    }

    private final TopicsManager m_topicsMgr;

    public TopicStatsSource(TopicsManager topicsMgr)
    {
        super(false);
        m_topicsMgr = topicsMgr;
    }

    @Override
    protected Iterator<Object> getStatsRowKeyIterator(boolean interval)
    {
        // Rows are produced by retrieveStatsRows instead, so any call to this path throws.
        throw new UnsupportedOperationException("Unexpected getStatsRowKeyIterator call");
    }

    @Override
    protected void populateColumnSchema(ArrayList<VoltTable.ColumnInfo> columns)
    {
        // Passing the enum class makes the column list follow the Topic constants and their m_type
        // values.
        super.populateColumnSchema(columns, Topic.class);
    }

    @Override
    protected Object[][] retrieveStatsRows(boolean interval)
    {
        List<StatsRow> list = m_topicsMgr.getTopicStats();
        // The width covers both the base columns and the 15 topic columns; for example, k base
        // columns give k+15.
        int numCols = getColumnSchema().size();
        // An empty stats list yields a zero-row array, and the loop is skipped.
        Object[][] rows = new Object[list.size()][numCols];

        for (int i = 0; i < list.size(); i++) {
            Object[] row = rows[i];
            // The base class writes its own columns from index 0 and returns the next free index,
            // where the topic values begin.
            int offset = updateStatsRow(0, row);
            StatsRow statsRow = list.get(i);
            getStatsValue(row, statsRow, offset);
        }

        return rows;
    }

    /**
     * Each value lands at offset plus its ordinal: with offset 3, SITE_ID goes to index 3 and
     * ERROR_MESSAGE to index 17.
     */
    private void getStatsValue(Object[] row, StatsRow statsRow, int offset)
    {
        row[offset + Topic.SITE_ID.ordinal()]                = statsRow.m_siteId;
        row[offset + Topic.TOPIC.ordinal()]                  = statsRow.m_topic;
        row[offset + Topic.PARTITION_ID.ordinal()]           = statsRow.m_partition;
        row[offset + Topic.FIRST_OFFSET.ordinal()]           = statsRow.m_firstOffset;
        row[offset + Topic.LAST_OFFSET.ordinal()]            = statsRow.m_lastOffset;
        row[offset + Topic.FIRST_OFFSET_TIMESTAMP.ordinal()] = statsRow.m_firstOffsetTimestamp;
        row[offset + Topic.LAST_OFFSET_TIMESTAMP.ordinal()]  = statsRow.m_lastOffsetTimestamp;
        row[offset + Topic.BYTES_ON_DISK.ordinal()]          = statsRow.m_bytesOnDisk;
        row[offset + Topic.BYTES_FETCHED.ordinal()]          = statsRow.m_bytesFetched;
        row[offset + Topic.STATE.ordinal()]                  = statsRow.m_state;
        row[offset + Topic.MASTER.ordinal()]                 = statsRow.m_master;
        row[offset + Topic.RETENTION_POLICY.ordinal()]       = statsRow.m_retention;
        row[offset + Topic.ROWS_SKIPPED.ordinal()]           = statsRow.m_rowsSkipped;
        row[offset + Topic.ERROR_OFFSET.ordinal()]           = statsRow.m_errorOffset;
        row[offset + Topic.ERROR_MESSAGE.ordinal()]          = statsRow.m_errorMessage;
    }

    /**
     * Immutable snapshot of one topic partition, handed from the topics manager to this source.
     */
    public static class StatsRow
    {
        final int m_siteId;
        final String m_topic;
        final int m_partition;
        /**
         * The offsets and their timestamps are boxed Longs, so they may be null, unlike the
         * primitive counters below.
         */
        final Long m_firstOffset;
        final Long m_lastOffset;
        final Long m_firstOffsetTimestamp;
        final Long m_lastOffsetTimestamp;
        final long m_bytesOnDisk;
        final long m_bytesFetched;
        final String m_state;
        final String m_master;
        final String m_retention;
        final long m_rowsSkipped;
        final long m_errorOffset;
        final String m_errorMessage;

        public StatsRow(int siteId,
                        String topic,
                        int partition,
                        Long firstOffset,
                        Long lastOffset,
                        Long firstOffsetTimestamp,
                        Long lastOffsetTimestamp,
                        long bytesOnDisk,
                        long bytesFetched,
                        String state,
                        String master,
                        String retention,
                        long rowsSkipped,
                        long errorOffset,
                        String errorMessage)
        {
            m_siteId = siteId;
            m_topic = topic;
            m_partition = partition;
            m_firstOffset = firstOffset;
            m_lastOffset = lastOffset;
            m_firstOffsetTimestamp = firstOffsetTimestamp;
            m_lastOffsetTimestamp = lastOffsetTimestamp;
            m_bytesOnDisk = bytesOnDisk;
            m_bytesFetched = bytesFetched;
            m_state = state;
            m_master = master;
            m_retention = retention;
            m_rowsSkipped = rowsSkipped;
            m_errorOffset = errorOffset;
            m_errorMessage = errorMessage;
        }
    }
}
