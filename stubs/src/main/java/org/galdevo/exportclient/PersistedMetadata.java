/* Stands in for the server core: the extra header of an export deque segment (the row schema
 * of the stream and the properties of its topic). */
package org.galdevo.exportclient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.galdevo.VoltType;
import org.galdevo.catalog.Column;
import org.galdevo.catalog.Property;
import org.galdevo.catalog.Table;
import org.galdevo.catalog.Topic;

public class PersistedMetadata {

    private final ExportRowSchema m_schema;
    private final Map<String, String> m_topicProperties;

    public PersistedMetadata(ExportRowSchema schema, Map<String, String> topicProperties) {
        m_schema = schema;
        m_topicProperties = Collections.unmodifiableMap(new TreeMap<>(topicProperties));
    }

    public PersistedMetadata(Table table, Topic topic, int partitionId, long initialGenerationId, long generationId) {
        List<String> names = new ArrayList<>();
        List<VoltType> types = new ArrayList<>();
        String tableName = topic != null ? topic.getTypeName() : "";
        if (table != null) {
            tableName = table.getTypeName();
            List<Column> columns = new ArrayList<>();
            for (Column c : table.getColumns()) {
                columns.add(c);
            }
            columns.sort(Comparator.comparingInt(Column::getIndex));
            for (Column c : columns) {
                names.add(c.getTypeName());
                types.add(VoltType.get((byte) c.getType()));
            }
        }
        m_schema = new ExportRowSchema(tableName, names, types, partitionId, initialGenerationId, generationId);
        Map<String, String> props = new TreeMap<>();
        if (topic != null && topic.getProperties() != null) {
            for (Property p : topic.getProperties()) {
                props.put(p.getTypeName(), p.getValue());
            }
        }
        m_topicProperties = Collections.unmodifiableMap(props);
    }

    public ExportRowSchema getSchema() {
        return m_schema;
    }

    public Map<String, String> getTopicProperties() {
        return m_topicProperties;
    }

    @Override
    public String toString() {
        return m_schema + " " + m_topicProperties;
    }
}
