/*
 * Holds a fixed table mapping each supported Kafka API key id to the oldest and latest protocol
 * versions this gateway accepts, built once when the class loads. Callers get an entry through
 * of() and read its key and version bounds through the accessors. Instances are immutable and are
 * only created while the table is built.
 */
package org.galdevo.e3.topics;

import com.google_voltpatches.common.collect.ImmutableMap;

import org.apache.kafka.common.protocol.ApiKeys;

/**
 * Supported API versions of the supported Kafka protocol
 */
public class ApiVersions {
    private final ApiKeys m_apiKey;
    /**
     * Inclusive bounds: for FETCH they are 0 and 11, so versions 0 through 11 are listed.
     */
    private final short m_oldestVersion;
    private final short m_latestVersion;

    // Construct the map statically
    private static final ImmutableMap<Short, ApiVersions> s_versionsMap =
            new ImmutableMap.Builder<Short, ApiVersions>()
.put(ApiKeys.API_VERSIONS.id,new ApiVersions(ApiKeys.API_VERSIONS, 0, 0))
.put  (ApiKeys.METADATA.id, new ApiVersions(ApiKeys.METADATA, 0 , 8))
.put(ApiKeys.FIND_COORDINATOR.id, new ApiVersions(ApiKeys.FIND_COORDINATOR, 0 , 2))
.put(ApiKeys.DESCRIBE_CONFIGS.id, new ApiVersions(ApiKeys.DESCRIBE_CONFIGS, 0 , 2))

.put(ApiKeys.JOIN_GROUP.id, new ApiVersions(ApiKeys.JOIN_GROUP, 0 , 5))
.put(ApiKeys.SYNC_GROUP.id, new ApiVersions(ApiKeys.SYNC_GROUP, 0 , 3))
.put(ApiKeys.LEAVE_GROUP.id, new ApiVersions(ApiKeys.LEAVE_GROUP, 0 , 2))
.put(ApiKeys.HEARTBEAT.id, new ApiVersions(ApiKeys.HEARTBEAT, 0 , 3))

.put(ApiKeys.OFFSET_FETCH.id, new ApiVersions(ApiKeys.OFFSET_FETCH, 0 , 5))
.put(ApiKeys.OFFSET_COMMIT.id, new ApiVersions(ApiKeys.OFFSET_COMMIT, 0 , 7))

.put(ApiKeys.LIST_GROUPS.id, new ApiVersions(ApiKeys.LIST_GROUPS, 0, 2))
.put(ApiKeys.DESCRIBE_GROUPS.id, new ApiVersions(ApiKeys.DESCRIBE_GROUPS, 0 , 3))
.put(ApiKeys.DELETE_GROUPS.id, new ApiVersions(ApiKeys.DELETE_GROUPS, 0 , 1))

.put(ApiKeys.FETCH.id,new ApiVersions(ApiKeys.FETCH, 0, 11))
.put(ApiKeys.LIST_OFFSETS.id, new ApiVersions(ApiKeys.LIST_OFFSETS, 0 , 5))
.put(ApiKeys.PRODUCE.id, new ApiVersions(ApiKeys.PRODUCE, 0 , 7))

.put(ApiKeys.SASL_HANDSHAKE.id, new ApiVersions(ApiKeys.SASL_HANDSHAKE, 0 , 1))
.put(ApiKeys.SASL_AUTHENTICATE.id, new ApiVersions(ApiKeys.SASL_AUTHENTICATE, 0 , 1))

.put(ApiKeys.INIT_PRODUCER_ID.id, new ApiVersions(ApiKeys.INIT_PRODUCER_ID, 0 , 0))
.build()
;

    /**
     * Given the {@link ApiKeys} returns the versions supported
     */
    public static ApiVersions of(ApiKeys key) {
            // Looks up by the numeric key id. A key missing from the table above, such as
            // CREATE_TOPICS, gives null, because ImmutableMap.get returns null for absent keys.
            return s_versionsMap.get(key.id);
    }


    private ApiVersions(ApiKeys key, int oldest, int latest) {
        m_apiKey = key;
        // The table passes int literals, so the bounds are narrowed to short here; every value in
        // the table lies within 0..11, well inside short range.
        m_oldestVersion = (short)oldest;
        m_latestVersion = (short)latest;
    }

    /**
     * @return Kafka API Key
     */
    public ApiKeys apiKey() {
        return m_apiKey;
    }

    /**
     * @return Oldest supported version of the protocol.
     */
    public short oldestVersion() {
        return m_oldestVersion;
    }

    /**
     * @return Latest supported version of the protocol.
     */
    public short latestVersion() {
        return m_latestVersion;
    }
}
