/*
 * An immutable holder for one decoded record: its id and timestamp from the container, plus the
 * key and value arrays. The arrays are stored as given, and either one is null when no decoder
 * applied to that side.
 */
package org.galdevo.e3.topics.encode;

public final class TopicRecord
{
    private final long m_id;
    private final long m_timestamp;
    private final Object[] m_key;
    private final Object[] m_value;

    protected TopicRecord(long id, long timestamp, Object[] key, Object[] value)
    {
        m_id = id;
        m_timestamp = timestamp;
        m_key = key;
        m_value = value;
    }

    public long getId() { return m_id; }
    public long getTimestamp() { return m_timestamp; }
    public Object[] getKey() { return m_key; }
    public Object[] getValue() { return m_value; }
}
