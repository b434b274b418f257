/*
 * Turns each metric snapshot from the collector into VoltTables: one table of internal statistics,
 * plus counter, histogram and metadata tables. Within each kind, metrics are grouped so that all
 * metrics carrying the same set of tag names share one table. read() asks the collector for the
 * current snapshot and rebuilds the tables only when its creation timestamp is newer than the last
 * one handled; otherwise it returns the cached array. prepare() clears three per-kind
 * schema-to-table maps on every call and refills them through Schema and Table. Table.getRow
 * builds one row array per tag identity, with tag values placed in columns after the fixed ones.
 */
package org.galdevo.metrics.v1.exporter;

import com.google.common.collect.ForwardingSet;
import com.google.common.collect.Streams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.voltcore.logging.VoltLogger;
import org.galdevo.VoltTable;
import org.galdevo.VoltType;
import org.galdevo.metrics.v1.api.MetricExporter;
import org.galdevo.metrics.v1.api.Tags;
import org.galdevo.metrics.v1.api.VoltTag;
import org.galdevo.metrics.v1.collector.MetricCollector;
import org.galdevo.metrics.v1.collector.MetricSnapshot;
import org.galdevo.metrics.v1.internal.CounterDescriptor;
import org.galdevo.metrics.v1.internal.HistogramDescriptor;
import org.galdevo.metrics.v1.internal.MetadataDescriptor;
import org.galdevo.metrics.v1.internal.TagId;

/**
 * Exports metrics by using VoltTables. This class is not thread safe.
 */
public class VoltTablesMetricExporter implements MetricExporter {

    /**
     * Each ordinal is the column index in a counter table; the order must match the ColumnInfo
     * order in createCounterTable. TAG_START (6) is the index of the first tag column, because tag
     * columns follow the six fixed ones.
     */
    public enum CounterMetricColumns {
        HOST_ID,
        HOST_NAME,
        NAME,
        TIMESTAMP,
        UNIT,
        VALUE,
        TAG_START
    }

    /**
     * Each ordinal is the column index in a histogram table and must match the ColumnInfo order in
     * createHistogramSchemaFrom. TAG_START is 20, the number of fixed columns before the tag
     * columns.
     */
    public enum HistogramMetricColumns {
        HOST_ID,
        HOST_NAME,
        NAME,
        TIMESTAMP,
        UNIT,
        TOTAL_COUNT,
        SUM,
        LE_10MCS,
        LE_100MCS,
        LE_500MCS,
        LE_1MS,
        LE_5MS,
        LE_10MS,
        LE_50MS,
        LE_100MS,
        LE_200MS,
        LE_500MS,
        LE_1S,
        INF,
        MIN,
        MAX,
        TAG_START
    }

    /**
     * Ordinals index metadata table columns. TAG_START is 4, where tag columns begin after the
     * four fixed columns.
     */
    public enum MetadataMetricColumns {
        HOST_ID,
        HOST_NAME,
        NAME,
        TIMESTAMP,
        TAG_START
    }

    private static final VoltLogger hostLog = new VoltLogger("HOST");

    private final MetricCollector metricCollector;

    /**
     * Keyed by tag-name set, so each map holds at most one table per distinct set of tag names.
     * The maps are cleared and refilled by every prepare() call and are only used while one
     * snapshot is being built.
     */
    private final Map<Schema, Table> counterTables = new HashMap<>();
    private final Map<Schema, Table> histogramTables = new HashMap<>();
    private final Map<Schema, Table> metadataTables = new HashMap<>();

    /**
     * Creation timestamp of the snapshot behind currentSnapshot. It starts at 0 and is set back to
     * 0 after a failed read, so the next successful snapshot with a positive timestamp is always
     * rebuilt.
     */
    private long lastSnapshotTimestamp;
    /**
     * Cached result returned while the collector keeps handing out the same snapshot. It starts as
     * an empty array, so a first snapshot whose timestamp is not above 0 yields no tables.
     */
    private VoltTable[] currentSnapshot;

    public VoltTablesMetricExporter(MetricCollector metricCollector) {
        this.metricCollector = metricCollector;
        this.currentSnapshot = new VoltTable[]{};
    }

    /**
     * Returns the cached tables unless the collector's snapshot is newer. On any exception it
     * logs, resets the timestamp and returns tables built from an empty snapshot, which holds only
     * the internal metrics row. The cached currentSnapshot is left untouched in that case.
     */
    @Override
    public ExporterResponse read() {
        try {
            MetricSnapshot snapshot = this.metricCollector.getCurrentSnapshot();
            // A strict comparison: a snapshot with an equal or older timestamp reuses the cache.
            // If the collector returns the same snapshot twice, nothing is rebuilt.
            if (lastSnapshotTimestamp < snapshot.getCreationTimestamp()) {
                // Received new snapshot
                lastSnapshotTimestamp = snapshot.getCreationTimestamp();
                this.currentSnapshot = prepare(snapshot);
            }
        } catch (Exception e) {
            hostLog.warn("Could not read metrics, returning empty.", e);
            lastSnapshotTimestamp = 0L;
            // prepare() here clears the shared per-kind maps too. The returned array is built
            // fresh and is not stored in currentSnapshot.
            return ExporterResponse.success(prepare(MetricSnapshot.empty()));
        }
        return ExporterResponse.success(this.currentSnapshot);
    }

    /**
     * Builds a new set of tables for one snapshot. Every descriptor is routed to the table for its
     * tag-name set, and that table is created on first use. All rows share the snapshot's creation
     * timestamp, host id and host name.
     */
    private VoltTable[] prepare(MetricSnapshot metricSnapshot) {
        // Tables from the previous snapshot must not receive new rows. Clearing the maps makes
        // computeIfAbsent create fresh tables, while the previous VoltTables stay reachable
        // through the cached array.
        counterTables.clear();
        histogramTables.clear();
        metadataTables.clear();

        Collection<CounterDescriptor> counterDescriptorSnapshot = metricSnapshot.getCounterSnapshot();
        Collection<HistogramDescriptor> histogramDescriptorSnapshot = metricSnapshot.getHistogramSnapshot();
        Collection<MetadataDescriptor> metadataDescriptorSnapshot = metricSnapshot.getMetadataDescriptorSnapshot();
        String hostId = metricSnapshot.getHostId();
        String hostName = metricSnapshot.getHostName();

        // Two counters tagged with the same two tag names, in any order, land in one table with 6
        // + 2 = 8 columns. An untagged counter goes to a separate 6-column table, because its
        // empty Schema is a different key.
        for (final CounterDescriptor counterDescriptor : counterDescriptorSnapshot) {
            final Schema schema = new Schema(counterDescriptor.getTags());
            // For each counter descriptor, retrieve the table whose schema contains counter's distinct set of tags
            // Create a table with the current descriptor's schema if it's not present yet
            counterTables
                    .computeIfAbsent(schema, s -> Table.createCounterTable(s))
                    .addCounterRow(metricSnapshot.getCreationTimestamp(), hostId, hostName, counterDescriptor);
        }

        // Same grouping as for counters, using the 20 fixed histogram columns.
        for (final HistogramDescriptor histogramDescriptor : histogramDescriptorSnapshot) {
            final Schema schema = new Schema(histogramDescriptor.getTags());
            histogramTables
                    .computeIfAbsent(schema, s -> Table.createHistogramSchemaFrom(s))
                    .addHistogramRow(metricSnapshot.getCreationTimestamp(), hostId, hostName, histogramDescriptor);
        }

        // Same grouping, using the 4 fixed metadata columns.
        for (final MetadataDescriptor metadataDescriptor : metadataDescriptorSnapshot) {
            final Schema schema = new Schema(metadataDescriptor.getTags());
            metadataTables
                    .computeIfAbsent(schema, s -> Table.createMetadataSchemaFrom(s))
                    .addMetadataRow(metricSnapshot.getCreationTimestamp(), hostId, hostName, metadataDescriptor);
        }

        // The internal metrics table always comes first, then counter, histogram and metadata
        // tables in that order. Within each kind the order follows HashMap iteration, so consumers
        // should not rely on table positions past the first.
        return Streams.concat(
                addInternalMetrics(metricSnapshot),
                counterTables.values().stream(),
                histogramTables.values().stream(),
                metadataTables.values().stream()
        ).map(Table::getVoltTable).toArray(VoltTable[]::new);
    }

    /**
     * Wraps the single internal statistics table in a stream so it can be concatenated ahead of
     * the per-kind tables.
     */
    private Stream<Table> addInternalMetrics(final MetricSnapshot metricSnapshot) {
        final Table internalMetricsTable = Table.createInternalMetrics();
        internalMetricsTable.addInternalMetricsRow(metricSnapshot);

        return Stream.of(internalMetricsTable);
    }

    /**
     * The distinct set of tag names carried by a metric. Metrics sharing the same set of tag names are grouped
     * into one VoltTable, whose header is the fixed metric columns followed by one string column per tag name.
     */
    private static class Schema extends ForwardingSet<VoltTag> {

        /**
         * Equality and hashing come from the delegated set's contents, which lets Schema work as a
         * map key. EnumSet iterates in VoltTag declaration order, so the tag columns of a table
         * are always in that order, however the tags were supplied.
         */
        private final EnumSet<VoltTag> names;

        private Schema(Tags tags) {
            this.names = tagsToEnumSet(tags);
        }

        @Override
        protected Set<VoltTag> delegate() {
            return names;
        }

        /**
         * Produces one STRING column per tag name, in EnumSet order, named by the VoltTag
         * constant's name(). getRow later finds these columns by that same name.
         */
        public Stream<VoltTable.ColumnInfo> asStringColumns() {
            return this.stream().map(key -> new VoltTable.ColumnInfo(key.name(), VoltType.STRING));
        }

        /**
         * EnumSet.copyOf rejects an empty collection that is not itself an EnumSet, so tags with
         * no entries map to an explicit empty set.
         */
        private EnumSet<VoltTag> tagsToEnumSet(Tags tags) {
            return tags.isEmpty() ? EnumSet.noneOf(VoltTag.class) : EnumSet.copyOf(tags.keySet());
        }
    }

    /**
     * Wraps one VoltTable whose fixed columns come from a factory method and whose trailing
     * columns come from a Schema. It also remembers the row array built for each tag identity.
     */
    private static class Table {

        /**
         * One row array per TagId. A second descriptor with the same tag id in this table gets the
         * same array back; its fixed columns are overwritten before the array is passed to addRow
         * again.
         */
        private final Map<TagId, Object[]> rows = new HashMap<>();

        private final VoltTable table;

        /**
         * The ColumnInfo order here must follow CounterMetricColumns ordinals, because
         * addCounterRow writes by ordinal.
         */
        static Table createCounterTable(Schema tagsSchema) {
            return new Table(
                    tagsSchema,
                    new VoltTable.ColumnInfo(CounterMetricColumns.HOST_ID.name(), VoltType.STRING),
                    new VoltTable.ColumnInfo(CounterMetricColumns.HOST_NAME.name(), VoltType.STRING),
                    new VoltTable.ColumnInfo(CounterMetricColumns.NAME.name(), VoltType.STRING),
                    new VoltTable.ColumnInfo(CounterMetricColumns.TIMESTAMP.name(), VoltType.TIMESTAMP),
                    new VoltTable.ColumnInfo(CounterMetricColumns.UNIT.name(), VoltType.STRING),
                    new VoltTable.ColumnInfo(CounterMetricColumns.VALUE.name(), VoltType.BIGINT)
            );
        }

        /**
         * Column order must follow HistogramMetricColumns ordinals, from HOST_ID at 0 through MAX
         * at 19, since addHistogramRow indexes by ordinal.
         */
        static Table createHistogramSchemaFrom(Schema tagsSchema) {
            return new Table(
                    tagsSchema,
                    new VoltTable.ColumnInfo(HistogramMetricColumns.HOST_ID.name(), VoltType.STRING),
                    new VoltTable.ColumnInfo(HistogramMetricColumns.HOST_NAME.name(), VoltType.STRING),
                    new VoltTable.ColumnInfo(HistogramMetricColumns.NAME.name(), VoltType.STRING),
                    new VoltTable.ColumnInfo(HistogramMetricColumns.TIMESTAMP.name(), VoltType.TIMESTAMP),
                    new VoltTable.ColumnInfo(HistogramMetricColumns.UNIT.name(), VoltType.STRING),
                    new VoltTable.ColumnInfo(HistogramMetricColumns.TOTAL_COUNT.name(), VoltType.BIGINT),
                    new VoltTable.ColumnInfo(HistogramMetricColumns.SUM.name(), VoltType.BIGINT),
                    new VoltTable.ColumnInfo(HistogramMetricColumns.LE_10MCS.name(), VoltType.BIGINT),
                    new VoltTable.ColumnInfo(HistogramMetricColumns.LE_100MCS.name(), VoltType.BIGINT),
                    new VoltTable.ColumnInfo(HistogramMetricColumns.LE_500MCS.name(), VoltType.BIGINT),
                    new VoltTable.ColumnInfo(HistogramMetricColumns.LE_1MS.name(), VoltType.BIGINT),
                    new VoltTable.ColumnInfo(HistogramMetricColumns.LE_5MS.name(), VoltType.BIGINT),
                    new VoltTable.ColumnInfo(HistogramMetricColumns.LE_10MS.name(), VoltType.BIGINT),
                    new VoltTable.ColumnInfo(HistogramMetricColumns.LE_50MS.name(), VoltType.BIGINT),
                    new VoltTable.ColumnInfo(HistogramMetricColumns.LE_100MS.name(), VoltType.BIGINT),
                    new VoltTable.ColumnInfo(HistogramMetricColumns.LE_200MS.name(), VoltType.BIGINT),
                    new VoltTable.ColumnInfo(HistogramMetricColumns.LE_500MS.name(), VoltType.BIGINT),
                    new VoltTable.ColumnInfo(HistogramMetricColumns.LE_1S.name(), VoltType.BIGINT),
                    new VoltTable.ColumnInfo(HistogramMetricColumns.INF.name(), VoltType.BIGINT),
                    new VoltTable.ColumnInfo(HistogramMetricColumns.MIN.name(), VoltType.BIGINT),
                    new VoltTable.ColumnInfo(HistogramMetricColumns.MAX.name(), VoltType.BIGINT)
            );
        }

        /**
         * Column order must follow MetadataMetricColumns ordinals.
         */
        static Table createMetadataSchemaFrom(Schema tagsSchema) {
            return new Table(
                    tagsSchema,
                    new VoltTable.ColumnInfo(MetadataMetricColumns.HOST_ID.name(), VoltType.STRING),
                    new VoltTable.ColumnInfo(MetadataMetricColumns.HOST_NAME.name(), VoltType.STRING),
                    new VoltTable.ColumnInfo(MetadataMetricColumns.NAME.name(), VoltType.STRING),
                    new VoltTable.ColumnInfo(MetadataMetricColumns.TIMESTAMP.name(), VoltType.TIMESTAMP)
            );
        }

        /**
         * Has no tag columns and uses the two-argument-free constructor. Its column order must
         * match InternalMetricsColumns ordinals, which addInternalMetricsRow writes by.
         */
        static Table createInternalMetrics() {
            return new Table(
                    new VoltTable.ColumnInfo(MetadataMetricColumns.HOST_ID.name(), VoltType.STRING),
                    new VoltTable.ColumnInfo(MetadataMetricColumns.HOST_NAME.name(), VoltType.STRING),
                    new VoltTable.ColumnInfo(MetadataMetricColumns.TIMESTAMP.name(), VoltType.TIMESTAMP),
                    new VoltTable.ColumnInfo("COUNTERS_SIZE", VoltType.INTEGER),
                    new VoltTable.ColumnInfo("HISTOGRAMS_SIZE", VoltType.INTEGER),
                    new VoltTable.ColumnInfo("METAS_SIZE", VoltType.INTEGER),
                    new VoltTable.ColumnInfo("BUFFER_OVERFLOW_COUNT", VoltType.BIGINT),
                    new VoltTable.ColumnInfo("BUFFER_ERROR_COUNT", VoltType.BIGINT),
                    new VoltTable.ColumnInfo("BUFFER_SIZE", VoltType.BIGINT),
                    new VoltTable.ColumnInfo("BUFFER_CAPACITY", VoltType.BIGINT),
                    new VoltTable.ColumnInfo("BUFFER_REQUIREMENT", VoltType.BIGINT)
            );
        }

        /**
         * The fixed columns come first and the tag columns are appended after them. This is what
         * keeps each enum's ordinals valid as indexes and puts the first tag at TAG_START.
         */
        private Table(Schema tagsSchema, VoltTable.ColumnInfo... schema) {
            // Attach tag columns
            ArrayList<VoltTable.ColumnInfo> allColumns = new ArrayList<>(Arrays.asList(schema));
            tagsSchema.asStringColumns().forEach(allColumns::add);

            this.table = new VoltTable(allColumns.toArray(new VoltTable.ColumnInfo[0]));
        }

        /**
         * Builds a table with only the given columns and no tag columns.
         */
        private Table(VoltTable.ColumnInfo... schema) {
            this.table = new VoltTable(schema);
        }

        /**
         * Fills the six fixed counter columns of the row for these tags and adds it. The tag
         * columns were filled when the row array was first created.
         */
        void addCounterRow(
                long creationTimestampMillis,
                String hostId,
                String hostName,
                CounterDescriptor counterDescriptor
        ) {
            // The array is as wide as the whole table, tag columns included. Any position not
            // written stays null.
            final Object[] row = getRow(counterDescriptor.getTags());
            row[CounterMetricColumns.HOST_ID.ordinal()] = hostId;
            row[CounterMetricColumns.HOST_NAME.ordinal()] = hostName;
            row[CounterMetricColumns.NAME.ordinal()] = counterDescriptor.getMetric().name();
            // The snapshot time arrives in milliseconds and the TIMESTAMP column gets
            // microseconds. For example, 1,500 ms is written as 1,500,000.
            row[CounterMetricColumns.TIMESTAMP.ordinal()] = TimeUnit.MILLISECONDS.toMicros(creationTimestampMillis);
            row[CounterMetricColumns.UNIT.ordinal()] = counterDescriptor.getMetric().getUnit().name();
            row[CounterMetricColumns.VALUE.ordinal()] = counterDescriptor.getValue();

            table.addRow(row);
        }

        /**
         * Fills the twenty fixed histogram columns by ordinal, then adds the row. Tag values were
         * set when getRow created the array.
         */
        void addHistogramRow(
                long creationTimestampMillis,
                String hostId,
                String hostName,
                HistogramDescriptor histogramDescriptor
        ) {
            final Object[] row = getRow(histogramDescriptor.getTags());
            row[HistogramMetricColumns.HOST_ID.ordinal()] = hostId;
            row[HistogramMetricColumns.HOST_NAME.ordinal()] = hostName;
            row[HistogramMetricColumns.NAME.ordinal()] = histogramDescriptor.getMetric().name();
            row[HistogramMetricColumns.TIMESTAMP.ordinal()] = TimeUnit.MILLISECONDS.toMicros(creationTimestampMillis);
            row[HistogramMetricColumns.UNIT.ordinal()] = histogramDescriptor.getMetric().getUnit().name();
            // TOTAL_COUNT and SUM are copied as-is from the descriptor; no value is derived here.
            row[HistogramMetricColumns.TOTAL_COUNT.ordinal()] = histogramDescriptor.getTotalCount();
            row[HistogramMetricColumns.SUM.ordinal()] = histogramDescriptor.getSum();
            row[HistogramMetricColumns.LE_10MCS.ordinal()] = histogramDescriptor.getLe10mcs();
            row[HistogramMetricColumns.LE_100MCS.ordinal()] = histogramDescriptor.getLe100mcs();
            row[HistogramMetricColumns.LE_500MCS.ordinal()] = histogramDescriptor.getLe500mcs();
            row[HistogramMetricColumns.LE_1MS.ordinal()] = histogramDescriptor.getLe1ms();
            row[HistogramMetricColumns.LE_5MS.ordinal()] = histogramDescriptor.getLe5ms();
            row[HistogramMetricColumns.LE_10MS.ordinal()] = histogramDescriptor.getLe10ms();
            row[HistogramMetricColumns.LE_50MS.ordinal()] = histogramDescriptor.getLe50ms();
            row[HistogramMetricColumns.LE_100MS.ordinal()] = histogramDescriptor.getLe100ms();
            row[HistogramMetricColumns.LE_200MS.ordinal()] = histogramDescriptor.getLe200ms();
            row[HistogramMetricColumns.LE_500MS.ordinal()] = histogramDescriptor.getLe500ms();
            row[HistogramMetricColumns.LE_1S.ordinal()] = histogramDescriptor.getLe1s();
            row[HistogramMetricColumns.INF.ordinal()] = histogramDescriptor.getInf();
            row[HistogramMetricColumns.MIN.ordinal()] = histogramDescriptor.getMin();
            row[HistogramMetricColumns.MAX.ordinal()] = histogramDescriptor.getMax();

            table.addRow(row);
        }

        /**
         * Only the four fixed metadata columns are written here. Anything else a metadata row
         * carries comes from its tag columns.
         */
        void addMetadataRow(
                long creationTimestampMillis,
                String hostId,
                String hostName,
                MetadataDescriptor metadataDescriptor
        ) {
            final Object[] row = getRow(metadataDescriptor.getTags());
            row[MetadataMetricColumns.HOST_ID.ordinal()] = hostId;
            row[MetadataMetricColumns.HOST_NAME.ordinal()] = hostName;
            row[MetadataMetricColumns.NAME.ordinal()] = metadataDescriptor.getMetric().name();
            row[MetadataMetricColumns.TIMESTAMP.ordinal()] = TimeUnit.MILLISECONDS.toMicros(creationTimestampMillis);

            table.addRow(row);
        }

        /**
         * Ordinals index the columns created by createInternalMetrics and must stay in the same
         * order.
         */
        private enum InternalMetricsColumns {
            HOST_ID,
            HOST_NAME,
            TIMESTAMP,
            COUNTERS_SIZE,
            HISTOGRAMS_SIZE,
            METAS_SIZE,
            BUFFER_OVERFLOW_COUNT,
            BUFFER_ERROR_COUNT,
            BUFFER_SIZE,
            BUFFER_CAPACITY,
            BUFFER_REQUIREMENT
        }

        /**
         * Writes the single statistics row for a snapshot. The row is allocated directly rather
         * than through getRow, because this table has no tag columns.
         */
        void addInternalMetricsRow(MetricSnapshot metricSnapshot) {
            final Object[] row = new Object[InternalMetricsColumns.values().length];
            row[InternalMetricsColumns.HOST_ID.ordinal()] = metricSnapshot.getHostId();
            row[InternalMetricsColumns.HOST_NAME.ordinal()] = metricSnapshot.getHostName();
            row[InternalMetricsColumns.TIMESTAMP.ordinal()] =
                    TimeUnit.MILLISECONDS.toMicros(metricSnapshot.getCreationTimestamp());

            // These values count descriptors per kind in the snapshot, not the number of tables
            // built from them.
            row[InternalMetricsColumns.COUNTERS_SIZE.ordinal()] = metricSnapshot.getCounterSnapshot().size();
            row[InternalMetricsColumns.HISTOGRAMS_SIZE.ordinal()] = metricSnapshot.getHistogramSnapshot().size();
            row[InternalMetricsColumns.METAS_SIZE.ordinal()] = metricSnapshot.getMetadataDescriptorSnapshot().size();

            row[InternalMetricsColumns.BUFFER_OVERFLOW_COUNT.ordinal()] = metricSnapshot.getBufferOverflowCount();
            row[InternalMetricsColumns.BUFFER_ERROR_COUNT.ordinal()] = metricSnapshot.getBufferErrorCount();
            row[InternalMetricsColumns.BUFFER_SIZE.ordinal()] = metricSnapshot.getBufferSize();
            row[InternalMetricsColumns.BUFFER_CAPACITY.ordinal()] = metricSnapshot.getBufferCapacity();
            row[InternalMetricsColumns.BUFFER_REQUIREMENT.ordinal()] = metricSnapshot.getBufferRequirement();

            table.addRow(row);
        }

        /**
         * Returns the row array for this tag identity, creating it on first request. The tag
         * columns are filled once at creation, and the fixed columns are left for the caller.
         */
        private Object[] getRow(Tags tags) {

            return rows.computeIfAbsent(tags.getId(), tagId -> {
                final Object[] aNewRow = new Object[table.getColumnCount()];
                // Fill out row with tag values
                for (Map.Entry<VoltTag, Object> entry : tags.entrySet()) {
                    // Finds the column by the tag's constant name, which matches the column that
                    // Schema.asStringColumns added for it.
                    final int columnIndex = table.getColumnIndex(entry.getKey().name());
                    // Tag values are stored as strings, matching the STRING type of every tag
                    // column.
                    aNewRow[columnIndex] = entry.getValue().toString();
                }
                return aNewRow;
            });
        }

        /**
         * Gives the wrapped VoltTable, with all rows added so far, to prepare() for the result
         * array.
         */
        VoltTable getVoltTable() {
            return table;
        }
    }
}
