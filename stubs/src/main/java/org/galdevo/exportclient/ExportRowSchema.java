/* Stands in for the server core: the columns of a stream as exported, metadata columns first. */
package org.galdevo.exportclient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.galdevo.VoltType;
import org.galdevo.serdes.FieldDescription;

public class ExportRowSchema extends ExportRow {

    public static final List<String> METADATA_NAMES = Collections.unmodifiableList(Arrays.asList(
            "EXPORT_TRANSACTION_ID", "EXPORT_TIMESTAMP", "EXPORT_SEQUENCE_NUMBER", "EXPORT_PARTITION_ID", "EXPORT_SITE_ID",
            "EXPORT_OPERATION"));
    public static final List<VoltType> METADATA_TYPES = Collections.unmodifiableList(Arrays.asList(
            VoltType.BIGINT, VoltType.BIGINT, VoltType.BIGINT, VoltType.BIGINT, VoltType.BIGINT,
            VoltType.TINYINT));

    public final long initialGenerationId;

    public ExportRowSchema(String tableName, List<String> columnNames, List<VoltType> columnTypes,
            int partitionId, long initialGenerationId, long generation) {
        super(tableName, withMetadata(METADATA_NAMES, columnNames), withMetadata(METADATA_TYPES, columnTypes),
                null, partitionId, generation);
        this.initialGenerationId = initialGenerationId;
    }

    private static <T> List<T> withMetadata(List<T> metadata, List<T> columns) {
        List<T> all = new ArrayList<>(metadata);
        all.addAll(columns);
        return Collections.unmodifiableList(all);
    }

    public static boolean isMetadataColumn(String name) {
        return METADATA_NAMES.contains(name);
    }

    public static List<FieldDescription> getMetadataFields() {
        List<FieldDescription> fields = new ArrayList<>();
        for (int i = 0; i < METADATA_NAMES.size(); i++) {
            fields.add(new FieldDescription(METADATA_NAMES.get(i), METADATA_TYPES.get(i), false));
        }
        return fields;
    }

    /** The user columns, without the metadata columns. */
    public List<String> getColumnNames() {
        return names.subList(INTERNAL_FIELD_COUNT, names.size());
    }

    public List<VoltType> getColumnTypes() {
        return types.subList(INTERNAL_FIELD_COUNT, types.size());
    }

    @Override
    public String toString() {
        return tableName + ":" + partitionId + " gen " + generation + " " + names;
    }
}
