/*
 * Decides which schema fields form a topic's key and which form its value, and records where each
 * chosen field sits among the stream fields. createFrom builds the field list from a catalog
 * table, with export metadata fields in front when stripInternal is false, and passes it to the
 * constructor. The constructor resolves the key and value name lists against the stream fields. A
 * name list equal to ALL_COLUMNS selects every stream field and leaves the matching index array
 * null.
 */
package org.galdevo.e3.topics.encode;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.galdevo.VoltType;
import org.galdevo.catalog.Column;
import org.galdevo.catalog.Table;
import org.galdevo.e3.topics.TopicProperties;
import org.galdevo.exportclient.ExportRowSchema;
import org.galdevo.serdes.FieldDescription;
import org.galdevo.utils.CatalogUtil;

public class TranscoderColumnInfo
{
    private final List<FieldDescription> m_keyFields;
    private final int[] m_keyColumnIndexes;
    private final List<FieldDescription> m_valueFields;
    private final int[] m_valueColumnIndexes;

    public static TranscoderColumnInfo createFrom(Table table, List<String> keyColumnNames, List<String> valueColumnNames, boolean stripInternal)
    {
        // The capacity is only the list's starting size; it does not limit how many fields are
        // added.
        int size = table.getColumns().size() + (stripInternal ? 0 : 6);
        List<FieldDescription> allFields = new ArrayList<>(size);

        if (!stripInternal) {
            allFields.addAll(ExportRowSchema.getMetadataFields());
        }

        // Columns are sorted by their index property, so field positions follow the table's column
        // order, which the returned indexes rely on.
        for (Column c : CatalogUtil.getSortedCatalogItems(table.getColumns(), "index")) {
            allFields.add(new FieldDescription(c.getTypeName(),
                                               VoltType.get((byte) c.getType()),
                                               c.getNullable()));
        }

        // Passing false means nothing is stripped. The list holds metadata fields only when
        // stripInternal was false, and in that case they stay selectable by name.
        return new TranscoderColumnInfo(allFields, keyColumnNames, valueColumnNames, false);
    }

    public TranscoderColumnInfo(List<FieldDescription> allValueFields, List<String> keyColumnNames, List<String> valueColumnNames)
    {
        this(allValueFields, keyColumnNames, valueColumnNames, true);
    }

    public TranscoderColumnInfo(List<FieldDescription> allValueFields, List<String> keyColumnNames, List<String> valueColumnNames, boolean stripInternal)
    {
        // With stripInternal true, the first 6 entries are skipped. The sublist is a view, so the
        // indexes found later are relative to it; index 0 is the entry at position 6 of
        // allValueFields.
        List<FieldDescription> streamFields = allValueFields.subList(stripInternal ? 6 : 0, allValueFields.size());

        assert keyColumnNames != null : " NULL key column names";

        // ALL_COLUMNS reuses the stream field list itself, and a null index array here stands for
        // every field in order.
        if (TopicProperties.ALL_COLUMNS.equals(keyColumnNames)) {
            m_keyFields = streamFields;
            m_keyColumnIndexes = null;
        }
        else {
            m_keyFields = new ArrayList<>(keyColumnNames.size());
            m_keyColumnIndexes = buildColumnIndexes(keyColumnNames, streamFields, m_keyFields);
        }

        assert valueColumnNames != null : " NULL value column names";

        if (TopicProperties.ALL_COLUMNS.equals(valueColumnNames)) {
            m_valueFields = streamFields;
            m_valueColumnIndexes = null;
        }
        else {
            m_valueFields = new ArrayList<>(valueColumnNames.size());
            m_valueColumnIndexes = buildColumnIndexes(valueColumnNames, streamFields, m_valueFields);
        }
    }

    public List<FieldDescription> getKeyFields() { return m_keyFields; }
    public int[] getKeyColumnIndexes() { return m_keyColumnIndexes; }
    public List<FieldDescription> getValueFields() { return m_valueFields; }
    public int[] getValueColumnIndexes() { return m_valueColumnIndexes; }

    private int[] buildColumnIndexes(List<String> columnNames, List<FieldDescription> allFields,
                                     List<FieldDescription> selectedFields)
    {
        // An empty name list gives an empty array, not null, which keeps it distinct from the
        // ALL_COLUMNS case.
        if (columnNames.isEmpty()) {
            return ArrayUtils.EMPTY_INT_ARRAY;
        }

        int i = 0;
        int[] columns = new int[columnNames.size()];
        for (String column : columnNames) {
            columns[i++] = findFieldByName(column, allFields, selectedFields);
        }

        return columns;
    }

    /**
     * A linear search that returns the first match, so with duplicate field names the earlier one
     * wins, and a name listed twice is added twice to foundFields. An unknown name throws, which
     * makes construction fail.
     */
    private int findFieldByName(String name, List<FieldDescription> allFields, List<FieldDescription> foundFields)
    {
        int n, size = allFields.size();
        for (n = 0; n < size; ++n) {
            FieldDescription field = allFields.get(n);
            if (name.equals(field.name())) {
                foundFields.add(field);
                return n;
            }
        }

        throw new IllegalArgumentException("Could not find " + name + " in " + allFields);
    }
}
