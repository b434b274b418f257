/*
 * Wraps a catalog topic with settings parsed once at construction: retention, a comma-separated
 * role list, an optional procedure name and typed properties. createSink also reads a procedure's
 * parameters. From them it builds the column types used for parameter tables and the producer
 * encoding, and it splits out one key field when the include-key property is set. Sink, source and
 * opaque status are derived from the catalog topic. checkRoles grants access when security is off,
 * when the user is an admin, when the topic has no roles, or when one of the user's groups matches
 * a role regardless of case. The encoding and parameter types are volatile and are set after
 * construction through setEncoding.
 */
package org.galdevo.e3;

import com.google_voltpatches.common.collect.ImmutableList;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;
import org.apache.kafka.common.protocol.Errors;
import org.galdevo.GaldeVo;
import org.galdevo.VoltTable;
import org.galdevo.VoltType;
import org.galdevo.auth.AuthUser;
import org.galdevo.catalog.CatalogMap;
import org.galdevo.catalog.ProcParameter;
import org.galdevo.catalog.Procedure;
import org.galdevo.catalog.Topic;
import org.galdevo.common.Permission;
import org.galdevo.e3.topics.TopicProperties;
import org.galdevo.e3.topics.TopicRetention;
import org.galdevo.e3.topics.TopicsGateway;
import org.galdevo.e3.topics.encode.ContainerRecordEncoding;
import org.galdevo.e3.topics.encode.TopicEncodingManager;
import org.galdevo.serdes.FieldDescription;
import org.galdevo.utils.CatalogUtil;

public class E3Topic {

    private final Topic m_topic;
    private final TopicRetention m_retention;
    private final List<String> m_roles;
    private final String m_procedure;
    private final TopicProperties m_properties;

    /**
     * -1 means no partition parameter; only createSink sets a real index.
     */
    private int m_procedurePartitionIndex;
    private final boolean m_isEncoded;
    private final boolean m_isTraced;

    /**
     * Volatile so threads reading the topic see an encoding installed after construction.
     */
    private volatile ContainerRecordEncoding m_encoding;
    private volatile VoltTable.ColumnInfo[] m_procedureParamTypes;

    public static E3Topic createSink(
            TopicEncodingManager encodingManager,
            Topic topic,
            Procedure procedure) {

        assert topic != null && procedure != null;

        // Passes the procedure name as given, so a blank name is not turned into null as the
        // single-argument constructor does.
        E3Topic e3Topic = new E3Topic(topic, topic.getProcedurename());
        int partitionIndex = procedure.getPartitionparameter();
        
        //getPartitioncolumn will be null if catalog specifies non-partitioned procedure.
        if (procedure.getPartitioncolumn() == null) {
            // A non-partitioned procedure gets -1, which makes parameter 0 the key below when keys
            // are used.
            partitionIndex = -1;
        }
        e3Topic.setProcedurePartitionIndex(partitionIndex);

        CatalogMap<ProcParameter> params = procedure.getParameters();
        boolean useKey = e3Topic.useKey();

        VoltTable.ColumnInfo[] procedureParamTypes = new VoltTable.ColumnInfo[params.size()];
        // When the key is included one parameter becomes the key, so 4 parameters give 3 value
        // fields.
        FieldDescription[] valueFields = new FieldDescription[procedureParamTypes.length - (useKey ? 1 : 0)];
        FieldDescription keyField = null;
        for(ProcParameter param : params) {
            int index = param.getIndex();
            VoltType type = VoltType.get((byte) param.getType());
            procedureParamTypes[index] = new VoltTable.ColumnInfo(param.getTypeName(), type);

            if (useKey) {
                if (index == partitionIndex || (partitionIndex < 0 && index == 0)) {
                    // The key is the partition key / zero index value
                    keyField = new FieldDescription(param.getTypeName(), type);
                    continue;
                } else if (index > partitionIndex) {
                    /*
                     * Value parameters are 0 index based, so need to skip for parameters
                     * after the key.
                     */
                    index--;
                }
            }
            // With 4 parameters and partition index 1, parameter 0 is value 0, parameter 1 is the
            // key, and parameters 2 and 3 become values 1 and 2; with index -1, parameter 0 is the
            // key and every later one shifts down by one.
            valueFields[index] = new FieldDescription(param.getTypeName(), type);
        }

        // The key list is null when no key field was found, and the value list follows parameter
        // order minus the key.
        e3Topic.setEncoding(encodingManager.getProducerEncoding(
                "KAFKA",
                topic.getTypeName(),
                keyField == null ? null : Arrays.asList(keyField),
                Arrays.asList(valueFields),
                e3Topic.m_properties),
            procedureParamTypes);

        return e3Topic;
    }

    public E3Topic(Topic topic) {
        // Blank procedure names become null, so isSink is true only for a real procedure or an
        // opaque topic.
        this(topic, StringUtils.isBlank(topic.getProcedurename())
                ? null
                : topic.getProcedurename());
    }

    public E3Topic(Topic topic, String procedure) {
        m_topic = topic;
        m_retention = TopicRetention.parse(topic);
        m_roles = parseListProperty(topic.getRoles());
        m_procedure = procedure;
        m_properties = new TopicProperties(topic.getProperties());
        m_procedurePartitionIndex = -1;
        m_isEncoded = m_properties.get(TopicProperties.Key.TOPIC_STORE_ENCODED);

        m_isTraced = m_properties.get(TopicProperties.Key.TOPIC_TRACE_SUBSCRIBER_SESSIONS);
    }

    public void setEncoding(ContainerRecordEncoding encoding, VoltTable.ColumnInfo[] procedureParamTypes) {
        // Opaque topics carry no encoding or parameter types.
        assert(!isOpaque());

        m_encoding = encoding;
        m_procedureParamTypes = procedureParamTypes;
    }

    private List<String> parseListProperty(String listProperty) {
        // A blank property yields an empty immutable list, which checkRoles treats as open to
        // every user.
        return StringUtils.isBlank(listProperty) ?
                ImmutableList.of() :
                ImmutableList.copyOf(CatalogUtil.splitOnCommas(listProperty));
    }

    @Override
    public String toString() {
        return new StringBuilder(getClass().getSimpleName())
                .append(": [")
                .append("name=").append(m_topic.getTypeName())
                .append(", retention=").append(m_retention.toString())
                .append(", roles=").append(m_roles != null ? m_roles : "null")
                .append(", procedure=").append(m_procedure)
                .append(", properties=").append(m_properties)
                .append("]").toString();
    }

    public boolean isSink() {
        // Opaque topics count as both sink and source.
        return m_procedure != null || isOpaque();
    }

    public boolean isSource() {
        return isOpaque() || !StringUtils.isBlank(m_topic.getStreamname());
    }

    public boolean isOpaque() {
        return m_topic.getIsopaque();
    }

    public boolean isEncoded() {
        return m_isEncoded;
    }

    public boolean isTraced() {
        return m_isTraced;
    }

    public boolean isSinglePartition() {
        return m_topic.getIssingle();
    }

    public TopicRetention getRetention() {
        return m_retention;
    }

    public List<String> getRoles() {
        return m_roles;
    }

    public List<String> getKeyColumns() {
        return m_properties.get(TopicProperties.Key.CONSUMER_KEY);
    }

    public int getPriority() {
        return m_topic.getPriority();
    }

    public ContainerRecordEncoding getEncoding() {
        return m_encoding;
    }

    public Errors checkRoles(AuthUser authUser) {
        return checkRoles(authUser, m_roles);
    }

    private Errors checkRoles(AuthUser authUser, List<String> roles) {
        boolean security = GaldeVo.instance().getCatalogContext().getDeployment().getSecurity().isEnabled();

        // Callers must pass a non-null user whenever security is enabled, or authUser below would
        // be dereferenced while null.
        assert authUser != null || !security : this + " handling an unauthenticated user with security enabled";

        if (!security) {
            return Errors.NONE;
        }

        if (authUser.hasPermission(Permission.ADMIN)) {
            return Errors.NONE;
        }

        // people who can't get to the data can't use it
        Set<String> userRoles = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

        // The case-insensitive set lets a role "Readers" match a user group "readers".
        userRoles.addAll(authUser.getGroupNames());

        // An empty role list allows any authenticated user; otherwise one matching group is
        // enough.
        boolean allowed = roles.isEmpty() || roles.stream().anyMatch(i -> userRoles.contains(i));

        if (TopicsGateway.LOG.isDebugEnabled()) {
            if (allowed) {
                TopicsGateway.LOG.debug(this + ": user " + authUser.getName() + ", with roles " + userRoles +
                        " is allowed access to topic " + m_topic.getTypeName());
            } else {
                TopicsGateway.LOG.debug(this + ": user " + authUser.getName() + ", with roles " + userRoles +
                        " is denied access to topic " + m_topic.getTypeName());
            }
        }

        return allowed ? Errors.NONE : Errors.TOPIC_AUTHORIZATION_FAILED;
    }

    public String getStreamName() {
        return m_topic.getStreamname();
    }

    public String getProcedure() {
        return m_procedure;
    }

    public String getTypeName() {
        return m_topic.getTypeName();
    }

    public boolean useKey() {
        return m_properties.get(TopicProperties.Key.PRODUCER_PARAMETERS_INCLUDE_KEY);
    }

    protected void setProcedurePartitionIndex(int param) {
        m_procedurePartitionIndex = param;
    }

    public int getProcedurePartitionIndex() {
        return m_procedurePartitionIndex;
    }

    public TopicProperties getProperties() {
        return m_properties;
    }

    /**
     * Fails unless createSink or setEncoding supplied the parameter types; the table has one
     * column per procedure parameter.
     */
    public VoltTable createTableForProcedureParams() {
        return new VoltTable(m_procedureParamTypes);
    }

    /**
     * Reports the fault-injection property, not a logging setting.
     */
    public boolean isDebugEnabled() {
        return m_properties.get(org.galdevo.e3.topics.TopicProperties.Key.FAULT_INJECTION_ENABLED);
    }

    public boolean isConsumerSkipErrorsEnabled() {
        return m_properties.get(org.galdevo.e3.topics.TopicProperties.Key.CONSUMER_SKIP_ERRORS);
    }
}
