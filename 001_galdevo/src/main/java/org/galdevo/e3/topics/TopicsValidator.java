/*
 * Checks a new catalog and deployment for problems with topics and collects them all instead of
 * stopping at the first one. validateConfiguration builds a fresh Validation for each call. That
 * object first checks the topics thread pool in the deployment, then records which tables
 * connectors export, then checks each topic's retention, properties, source table, procedure and
 * roles in turn. Every error goes into one shared CompoundErrors, and a separate flag marks
 * changes to an existing topic that cannot be applied dynamically. Some findings are only logged
 * as info or warnings, and Avro schema ids are written back onto the catalog topics as a side
 * effect.
 */
package org.galdevo.e3.topics;

import com.google_voltpatches.common.collect.ImmutableList;
import com.google_voltpatches.common.collect.MapDifference;
import com.google_voltpatches.common.collect.Maps;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.galdevo.CatalogValidator;
import org.galdevo.RealGaldeVo;
import org.galdevo.TableType;
import org.galdevo.GaldeVo;
import org.galdevo.catalog.Catalog;
import org.galdevo.catalog.CatalogMap;
import org.galdevo.catalog.Connector;
import org.galdevo.catalog.Database;
import org.galdevo.catalog.ProcParameter;
import org.galdevo.catalog.Procedure;
import org.galdevo.catalog.Table;
import org.galdevo.catalog.Topic;
import org.galdevo.compiler.CatalogChangeResult;
import org.galdevo.compiler.deploymentfile.DeploymentType;
import org.galdevo.compiler.deploymentfile.ThreadPoolsType;
import org.galdevo.compiler.deploymentfile.TopicsType;
import org.galdevo.e3.topics.encode.AvroRecordEncoding;
import org.galdevo.e3.topics.encode.EncodingUtils;
import org.galdevo.e3.topics.encode.TopicEncodingManager;
import org.galdevo.e3.topics.encode.TranscoderColumnInfo;
import org.galdevo.exportclient.ExportRowSchema;
import org.galdevo.serdes.AvroSerde;
import org.galdevo.serdes.EncodeFormat;
import org.galdevo.utils.CatalogUtil;
import org.galdevo.utils.CompoundErrors;
import org.galdevo.utils.InMemoryJarfile;

/**
 * Validator hook for topics; all state lives in a per-call Validation, so nothing carries over
 * from one call to the next.
 */
public class TopicsValidator extends CatalogValidator {

    @Override
    public boolean validateConfiguration(
            Catalog catalog, Function<String, Procedure> procedureMapper,
            DeploymentType deployment, InMemoryJarfile jarfile,
            Catalog curCatalog, CatalogChangeResult ccr) {

        // do the validation work and maybe update ccr
        final Validation validation = new Validation(catalog, curCatalog, procedureMapper, deployment);
        // On success the CatalogChangeResult is left untouched; it is written only when at least
        // one error was collected.
        if (validation.validate()) {
            return true;
        }
        // Copies the joined error text and, if set, the dynamic-change flag into ccr before
        // reporting failure.
        validation.updateCatalogChangeResult(ccr);
        return false;
    }

    /**
     * Holds the state of one validation run: the catalogs being compared, the deployment, and the
     * accumulated errors and flags.
     */
    private static class Validation {

        private final Catalog m_catalog;
        private final Function<String, Procedure> m_procedureMapper;
        /**
         * Resolves procedure names against the currently running catalog; null when there is no
         * current catalog, so a missing procedure is then always reported as never declared.
         */
        private final Function<String, Procedure> m_curProcedureMapper;
        private final Catalog m_curCatalog;
        private final DeploymentType m_deployment;

        /**
         * Shared sink for every check's messages; validate() succeeds only if it stays empty.
         */
        private final CompoundErrors m_errors = new CompoundErrors();
        private final Set<String> m_exportedTables = new HashSet<>();

        /**
         * Set when an existing topic would switch to compact retention or change an immutable
         * property; copied to ccr.dynamicChangeNotSupported.
         */
        private boolean m_invalidDynamicChange = false;

        Validation(Catalog catalog, Catalog curCatalog,
                Function<String, Procedure> procedureMapper,
                DeploymentType deployment) {

            m_catalog = catalog;
            m_procedureMapper = procedureMapper;
            m_curProcedureMapper = curCatalog == null ? null : RealGaldeVo.createProcedureMapper(CatalogUtil.getDatabase(curCatalog));
            m_curCatalog = curCatalog;
            m_deployment = deployment;
        }

        /**
         * Both phases always run, so deployment and catalog errors are reported together in one
         * result.
         */
        boolean validate() {

            validateDeployment();
            validateCatalog();

            return !m_errors.hasErrors();
        }

        void updateCatalogChangeResult(CatalogChangeResult ccr) {
            if (m_errors.hasErrors()) {
                ccr.errorMsg = m_errors.getErrorMessage();
            }
            if (m_invalidDynamicChange) {
                ccr.dynamicChangeNotSupported = true;
            }
        }

        /**
         * No topics element, or an empty thread pool name, means there is no pool requirement to
         * check. Example: threadpool "tp1" with only "tp0" configured gives the "not configured"
         * error.
         */
        void validateDeployment() {

            TopicsType topicsType = m_deployment.getTopics();
            if (topicsType == null) {
                return;
            }

            String thPoolName = topicsType.getThreadpool();
            if (StringUtils.isEmpty(thPoolName)) {
                return;
            }

            ThreadPoolsType tp = m_deployment.getThreadpools();
            if (tp == null) {
                m_errors.addErrorMessage(
                        String.format("Topics use a thread pool %s and no thread pools are configured in deployment.",
                                thPoolName));
            } else {
                // Pool names are matched exactly with String.equals, so the match is
                // case-sensitive.
                boolean exists = tp.getPool().stream().anyMatch(i -> i.getName().equals(thPoolName));
                if (!exists) {
                    m_errors.addErrorMessage(
                            String.format("Topics use a thread pool %s that is not configured in deployment.",
                                    thPoolName));
                }
            }
        }

        void validateCatalog() {

            final Database db = CatalogUtil.getDatabase(m_catalog);
            final CatalogMap<Topic> topics = db.getTopics();
            final CatalogMap<org.galdevo.catalog.Table> tables = db.getTables();
            final CatalogMap<Procedure> procedures = db.getProcedures();
            final CatalogMap<org.galdevo.catalog.Group> groups = db.getGroups();
            // Null when there is no current catalog, which makes every topic count as new and
            // skips all change checks.
            final CatalogMap<Topic> curTopics = m_curCatalog == null ? null : CatalogUtil.getDatabase(m_curCatalog).getTopics();

            final CatalogMap<Connector> connectors = db.getConnectors();
            // Only connectors whose type name is not __UNSPECIFIED_TARGET__ add each of their
            // tables' type names to m_exportedTables.
            connectors.forEach(c -> {
                if (!c.getTypeName().equals("__UNSPECIFIED_TARGET__")) {
                    c.getTableinfo().forEach(i -> m_exportedTables.add(i.getTable().getTypeName()));
                }
            });

            // Each topic is checked on its own, and the errors from all topics accumulate in the
            // same m_errors.
            topics.forEach(t -> validateTopic(t, curTopics, tables, procedures, groups));
        }

        void validateTopic(Topic topic,
                CatalogMap<Topic> curTopics,
                CatalogMap<org.galdevo.catalog.Table> tables,
                CatalogMap<Procedure> procedures,
                CatalogMap<org.galdevo.catalog.Group> groups) {

            // The current topic is found by name; null means the topic is new, so the retention
            // and property change checks do nothing for it.
            Topic curTopic = curTopics == null ? null : curTopics.get(topic.getTypeName());

            // Validate the retention policy
            validateRetention(topic, curTopic);

            // Validate properties and return them if they can be resolved
            TopicProperties properties = validateProperties(topic, curTopic);

            // Validate the table
            org.galdevo.catalog.Table table = StringUtils.isEmpty(topic.getStreamname()) ? null
                    : tables.get(topic.getStreamname());

            // Table checks run only when the stream name is set and resolves to a table; a name
            // that matches no table is not reported here.
            if (table != null) {
                validateTable(topic, table, properties);
            }

            // Validate the procedure
            validateProcedure(topic, properties, procedures);

            // Validate the groups
            validateGroups(topic, groups);
        }

        /**
         * Compact retention is allowed only on opaque topics, and an existing topic cannot switch
         * to compact from any other policy. Switching away from compact is not flagged here.
         */
        void validateRetention(Topic topic, Topic curTopic) {

            try {
                TopicRetention retention = TopicRetention.parse(topic);
                if (retention.getPolicy() == TopicRetention.Policy.COMPACT && !topic.getIsopaque()) {
                    // Thrown so that it goes through the catch below, like any parse failure, and
                    // is reported with the "Unexpected error" prefix; this path does not set the
                    // dynamic-change flag.
                    throw new RuntimeException(String.format(
                            "Invalid use of retention \"%s\" in topic %s which is not an opaque topic",
                            retention.getPolicy(), topic.getTypeName()));
                }

                // A new topic has no previous policy to compare against.
                if (curTopic == null) {
                    return;
                }

                TopicRetention curRetention = TopicRetention.parse(curTopic);
                if (retention.getPolicy() == TopicRetention.Policy.COMPACT
                        && curRetention.getPolicy() != retention.getPolicy()) {
                    m_errors.addErrorMessage(String.format(
                            "Cannot change retention policy of topic %s to \"compact\" retention",
                            topic.getTypeName()));
                    m_invalidDynamicChange = true;
                }
            } catch (Exception e) {
                m_errors.addErrorMessage(String.format(
                        "Unexpected error validating retention of topic %s: %s",
                        topic.getTypeName(), e.getMessage()));
            }
        }

        /**
         * Returns the parsed properties even when checks added errors; null is returned only when
         * parsing or a check threw, and callers then skip every check that depends on properties.
         */
        TopicProperties validateProperties(Topic topic, Topic curTopic) {
            try {
                TopicProperties properties = new TopicProperties(topic.getProperties());
                final TopicProperties curProperties = curTopic == null ? null : new TopicProperties(curTopic.getProperties());

                // Change checks apply only when the topic already exists in the current catalog.
                if (curProperties != null) {
                    validatePropertyChanges(topic.getTypeName(), properties, curProperties);
                }

                // Any property value equal to AVRO, under any key, requires an avro section in the
                // deployment.
                if (m_deployment.getAvro() == null
                        && properties.asMap().values().stream().anyMatch(EncodeFormat.AVRO::equals)) {
                    m_errors.addErrorMessage(String.format(
                            "Topic %s uses AVRO encoding and requires that <avro> be defined in deployment.",
                            topic.getTypeName()));
                }

                JsonSchemaPolicy jsonSchemaPolicy = properties.get(TopicProperties.Key.CONFIG_JSON_SCHEMA);
                if (jsonSchemaPolicy == JsonSchemaPolicy.REGISTRY) {
                    m_errors.addErrorMessage(String.format(
                            "Topic %s uses REGISTRY for JSON schemas, which is not supported in this version .",
                            topic.getTypeName()));
                }

                final boolean isEncoded = properties.get(TopicProperties.Key.TOPIC_STORE_ENCODED);
                final boolean skipsInternals = properties.get(TopicProperties.Key.CONSUMER_SKIP_INTERNALS);

                // Raise an error only if the encoding requires it
                if (isEncoded && !skipsInternals) {
                    m_errors.addErrorMessage(String.format(
                            "Topic %s must skip internals because it is stored encoded.", topic.getTypeName()));
                }

                // Opaque topics carry the same requirement to skip internals as topics stored
                // encoded.
                if (topic.getIsopaque() && !skipsInternals) {
                    m_errors.addErrorMessage(String.format(
                            "Topic %s must skip internals because it is opaque.", topic.getTypeName()));
                }

                char csvSeparator = properties.get(TopicProperties.Key.CONFIG_CSV_SEPARATOR);
                char csvQuote = properties.get(TopicProperties.Key.CONFIG_CSV_QUOTE);
                char csvEscape = properties.get(TopicProperties.Key.CONFIG_CSV_ESCAPE);

                // The three characters must be pairwise distinct. Example: separator ',', quote
                // '"', escape '"' fails because quote equals escape.
                if (csvSeparator == csvQuote || csvQuote == csvEscape || csvEscape == csvSeparator) {
                    m_errors.addErrorMessage(String.format(
                            "Invalid CSV properties in topic %s: separator, quote, and escape must be different characters",
                            topic.getTypeName()));
                }

                String csvNull = properties.get(TopicProperties.Key.CONFIG_CSV_NULL);
                int len = csvNull.length();
                // One error is added per offending character, so a null string ",," with separator
                // ',' produces two identical messages.
                for (int i = 0; i < len; ++i) {
                    char c = csvNull.charAt(i);
                    if (c == csvSeparator || c == csvQuote) {
                        m_errors.addErrorMessage(String.format(
                                "Invalid CSV properties in topic %s: null string cannot contain separator or quote",
                                topic.getTypeName()));
                    }
                }

                return properties;
            } catch (Exception e) {
                m_errors.addErrorMessage(String.format(
                        "Properties for topic %s were invalid:\n%s",
                        topic.getTypeName(), e.getMessage()));
                return null;
            }
        }

        /**
         * Maps.difference's entriesDiffering only covers keys present in both maps with unequal
         * values, so a key present in only one map is never checked here. Each changed immutable
         * key adds its own error and sets the dynamic-change flag.
         */
        void validatePropertyChanges(String topicName, TopicProperties next, TopicProperties current) {
            assert next != null && current != null;

            MapDifference<TopicProperties.Key<?>, Object> diff = Maps.difference(next.asMap(), current.asMap());
            Map<TopicProperties.Key<?>, MapDifference.ValueDifference<Object>> entriesDiffering = diff.entriesDiffering();

            for (TopicProperties.Key<?> k : entriesDiffering.keySet()) {
                if (!k.isMutable()) {
                    m_errors.addErrorMessage(String.format(
                            "Cannot alter immutable property %s of topic %s", k.name(), topicName));
                    m_invalidDynamicChange = true;
                }
            }
        }

        void validateTable(Topic topic, org.galdevo.catalog.Table table, TopicProperties properties) {

            String streamName = topic.getStreamname();
            // Holds because validateTopic looked the table up by this stream name.
            assert streamName.equals(table.getTypeName());

            boolean isStream = TableType.isStream(table.getTabletype());
            String tableStr = isStream ? "Stream" : "Table";

            // Streams and tables exporting to a topic must be partitioned.
            if (table.getPartitioncolumn() == null) {
                m_errors.addErrorMessage(String.format("%s %s exporting to topic %s must be partitioned",
                        tableStr, table.getTypeName(), topic.getTypeName()));
            }

            // Opaque topics cannot receive table exports; returning here skips all encoding
            // checks, while the partition error above is still reported.
            if (topic.getIsopaque()) {
                m_errors.addErrorMessage(String.format("%s %s cannot export to opaque topic %s",
                        tableStr, table.getTypeName(), topic.getTypeName()));
                return;
            }

            // With unresolved properties only the partition and opaque checks apply.
            if (properties != null) {
                final boolean isEncoded = properties.get(TopicProperties.Key.TOPIC_STORE_ENCODED);
                // Encoded storage is accepted only for streams, not for regular tables.
                if (isEncoded && !isStream) {
                    m_errors.addErrorMessage(String.format(
                            "%s %s exporting to topic %s cannot be stored encoded", tableStr,
                            table.getTypeName(), topic.getTypeName()));
                    return;
                }

                List<String> keyColumns = properties.get(TopicProperties.Key.CONSUMER_KEY);
                List<String> valColumns = properties.get(TopicProperties.Key.CONSUMER_VALUE);
                final boolean skipsInternals = properties.get(TopicProperties.Key.CONSUMER_SKIP_INTERNALS);
                boolean reject = false;

                // Both the key and value lists are scanned before returning, so every offending
                // metadata column is reported at once.
                if (skipsInternals) {
                    reject |= rejectMetadataColumns(tableStr, table.getTypeName(), topic.getTypeName(), keyColumns);
                    reject |= rejectMetadataColumns(tableStr, table.getTypeName(), topic.getTypeName(), valColumns);
                }

                if (reject) {
                    return;
                }

                // Builds the key and value fields from the table and the chosen columns; each
                // effective format is then derived from the configured format and those fields.
                final TranscoderColumnInfo columnInfo = TranscoderColumnInfo.createFrom(table, keyColumns, valColumns,
                        skipsInternals);
                final EncodeFormat keyFormat = TopicEncodingManager.getEffectiveFormat(properties.getConsumerKeyFormat(),
                        columnInfo.getKeyFields());
                final EncodeFormat valueFormat = TopicEncodingManager.getEffectiveFormat(
                        properties.getConsumerValueFormat(), columnInfo.getValueFields());

                validateInlineFormats(topic, properties, keyFormat, valueFormat);

                registerConsumerSchemas(topic, table, properties, columnInfo, keyFormat, valueFormat);
            }
        }

        /**
         * Returns true if any named column is an export metadata column, adding an error for each
         * one. An empty list or the ALL_COLUMNS marker names no explicit columns, so nothing is
         * rejected.
         */
        boolean rejectMetadataColumns(String tableStr,
                String tableName, String topicName, List<String> columns) {
            if (columns.isEmpty() || TopicProperties.ALL_COLUMNS.equals(columns)) {
                return false;
            }

            boolean reject = false;
            for (String columnName : columns) {
                if (ExportRowSchema.isMetadataColumn(columnName)) {
                    reject = true;
                    m_errors.addErrorMessage(String.format(
                            "%s %s exporting to topic %s cannot use column %s because the topic skips the internal metadata",
                            tableStr, tableName, topicName, columnName));
                }
            }

            return reject;

        }

        /**
         * Applies only to topics stored encoded. The value format must support inline encoding;
         * the key format is checked only when it differs, because a key format equal to the value
         * format was already checked.
         */
        void validateInlineFormats(Topic topic, TopicProperties properties,
                EncodeFormat keyFormat, EncodeFormat valueFormat) {

            final boolean isEncoded = properties.get(TopicProperties.Key.TOPIC_STORE_ENCODED);
            if (!isEncoded) {
                return;
            }

            if (!valueFormat.supportsInline()) {
                m_errors.addErrorMessage(String.format(
                        "Invalid topic %s: %s is not a valid inline encoding format for values",
                        topic.getTypeName(), valueFormat));
            }

            if (keyFormat != valueFormat && !keyFormat.supportsInline()) {
                m_errors.addErrorMessage(String.format(
                        "Invalid %s: %s is not a valid inline encoding format for keys",
                        topic.getTypeName(), keyFormat));
            }

        }

        /**
         * Runs only when the key or value format is AVRO. It asks the serde for a schema id under
         * a per-topic key or value subject and stores the id on the catalog Topic. Any failure
         * becomes one error, and a key id may already be set when the value registration fails.
         */
        private void registerConsumerSchemas(
                Topic topic, org.galdevo.catalog.Table table,
                TopicProperties properties, TranscoderColumnInfo columnInfo,
                EncodeFormat keyFormat, EncodeFormat valueFormat) {

            if (keyFormat != EncodeFormat.AVRO && valueFormat != EncodeFormat.AVRO) {
                return;
            }

            String topicName = topic.getTypeName();
            try {
                AvroSerde avroSerde = GaldeVo.instance().getAvroSerde();
                AvroSerde.Configuration avroConfig = AvroRecordEncoding.getAvroConfig(properties);

                if (keyFormat == EncodeFormat.AVRO) {
                    int id = avroSerde.getIdForSchema(
                            EncodingUtils.generateSchemaRegistryKeySubject(topicName),
                            topicName, columnInfo.getKeyFields(), avroConfig);
                    topic.setConsumerkeyschemaid(id);
                }

                if (valueFormat == EncodeFormat.AVRO) {
                    int id = avroSerde.getIdForSchema(
                            EncodingUtils.generateSchemaRegistryValueSubject(topicName),
                            topicName, columnInfo.getValueFields(), avroConfig);
                    topic.setConsumervalueschemaid(id);
                }
            } catch (Exception e) {
                m_errors.addErrorMessage(String.format("Failed to register schemas for topic %s: %s",
                        topicName, e.getMessage()));
            }

        }

        /**
         * A missing procedure is only logged at info, because producers simply cannot write until
         * it is declared. The current catalog's mapper tells apart a procedure that never existed
         * from one that was removed.
         */
        void validateProcedure(Topic topic, TopicProperties properties, CatalogMap<Procedure> procedures) {
            String procName = topic.getProcedurename();
            if (StringUtils.isBlank(procName)) {
                return;
            }

            Procedure proc = m_procedureMapper.apply(procName);
            if (proc == null) {
                Procedure curProc = m_curProcedureMapper == null ? null : m_curProcedureMapper.apply(procName);
                String fmt;
                if (curProc == null) {
                    fmt = "The procedure %s identified by topic %s does not exist. No external producers can write into the topic until the procedure is declared.";
                } else {
                    fmt = "The procedure %s identified by topic %s has been removed. No external producers can write into the topic until the procedure is declared again.";
                }
                TopicsGateway.LOG.infoFmt(fmt, procName, topic.getTypeName());
                return;
            }

            // System procedures are rejected outright, and no further checks run for them.
            if (proc.getSystemproc()) {
                m_errors.addErrorMessage(String
                        .format("Procedure %s is a system procedure and cannot be used in topic %s", procName,
                                topic.getTypeName()));
                return;
            }

            // Multi-partition procedures that are neither default nor compound draw only a
            // warning, not an error.
            if (!proc.getSinglepartition()
                    && !proc.getDefaultproc()
                    && !CatalogUtil.isCompoundProcedure(proc)) {
                TopicsGateway.LOG.warnFmt(
                        "Procedure %s used in topic %s is a multi-partitioned procedure that can impact system performance",
                        procName, topic.getTypeName());
            }

            // The attribute-count check applies only to resolved properties with a JSON producer
            // value format.
            if (properties == null || EncodeFormat.JSON != properties.getProducerValueFormat()) {
                return;
            }

            CatalogMap<ProcParameter> params = proc.getParameters();

            boolean useKey = properties.get(TopicProperties.Key.PRODUCER_PARAMETERS_INCLUDE_KEY);
            // Parameters minus one when the key is passed as a parameter. Example: 4 parameters
            // with the key included means 3 JSON attributes are expected; a mismatch is only a
            // warning.
            int fieldCount = params.size() - (useKey ? 1 : 0);

            List<String> jsonAttributes = properties.get(TopicProperties.Key.CONFIG_JSON_PRODUCER_ATTRIBUTES);
            if (jsonAttributes.size() != fieldCount) {
                TopicsGateway.LOG.warnFmt(
                        "Topic %s property %s has %d elements, %d are needed to map the procedure arguments",
                        topic.getTypeName(), TopicProperties.Key.CONFIG_JSON_PRODUCER_ATTRIBUTES.name(),
                        jsonAttributes.size(), fieldCount);
            }
        }

        /**
         * Roles are a comma-separated list; names that match no group are logged as a warning and
         * never fail validation.
         */
        void validateGroups(Topic topic, CatalogMap<org.galdevo.catalog.Group> groups) {

            // validate topic groups and raise warnings
            List<String> roles = parseListProperty(topic.getRoles());
            if (roles.isEmpty()) {
                return;
            }

            List<String> unknown = roles.stream()
                    .filter(r -> groups.get(r) == null)
                    .collect(Collectors.toList());

            if (!unknown.isEmpty()) {
                TopicsGateway.LOG.warn(String.format("Topic %s referring to unknown roles %s",
                        topic.getTypeName(), unknown));
            }
        }


        /**
         * A blank property yields an empty immutable list; otherwise the value is split on commas
         * and copied.
         */
        private List<String> parseListProperty(String listProperty) {
            return StringUtils.isBlank(listProperty) ? ImmutableList.of()
                    : ImmutableList.copyOf(CatalogUtil.splitOnCommas(listProperty));
        }


    }
}
