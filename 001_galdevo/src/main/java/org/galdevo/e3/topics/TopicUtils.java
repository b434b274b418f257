/*
 * Helpers for the Kafka-facing topic code. They map a client response status to a Kafka error code
 * and convert ACL operation sets to and from bit fields keyed by operation code. They also collect
 * the catalog's opaque topics into a case-insensitive sorted map.
 */
package org.galdevo.e3.topics;

import com.google_voltpatches.common.collect.ImmutableSortedMap;

import java.util.HashSet;
import java.util.NavigableMap;
import java.util.Set;

import org.apache.kafka.common.acl.AclOperation;
import org.apache.kafka.common.protocol.Errors;
import org.galdevo.catalog.Database;
import org.galdevo.catalog.Topic;
import org.galdevo.client.ClientResponse;

public class TopicUtils {

    public static final String TOPIC_DEFAULT_RETENTION = "7 dy";

    private TopicUtils() {
    }

    /**
     * Translate ClientResponse failure into a Kafka error
     */
    static Errors translateClientError(ClientResponse response) {
        return translateClientError(response, false);
    }

    /**
     * Lost connections and unavailable servers report a coordinator error for group requests and a
     * broker error otherwise; unlisted statuses fall to the unknown-server error.
     */
    static Errors translateClientError(ClientResponse response,
                                               boolean groupRequest) {
        switch (response.getStatus()) {
            case ClientResponse.CONNECTION_LOST:
            case ClientResponse.SERVER_UNAVAILABLE:
                return groupRequest ? Errors.COORDINATOR_NOT_AVAILABLE : Errors.BROKER_NOT_AVAILABLE;

            case ClientResponse.CONNECTION_TIMEOUT: {
                return Errors.REQUEST_TIMED_OUT;
            }

            case ClientResponse.SUCCESS: {
                return Errors.NONE;
            }

            default: {
                return Errors.UNKNOWN_SERVER_ERROR;
            }
        }
    }

    /**
     * A value of -1 yields null rather than a set. Bit i maps to the AclOperation with code i, so
     * 0b1000 selects code 3. The unsigned shift lets negative inputs finish after 32 bits, and a
     * set bit with no known code throws.
     */
    public static Set<AclOperation> bitsToValidAclOperations(int authorizedOperations) {
        if(authorizedOperations == -1) return null;

        Set<AclOperation> result = new HashSet<>();
        int count = 0;
        for (int itr = authorizedOperations; itr != 0; itr = itr >>> 1) {
            if ((itr & 1) != 0) {
                AclOperation op = AclOperation.fromCode(((byte) count));
                if (op == AclOperation.UNKNOWN) {
                    throw new IllegalArgumentException("Unknown AclOperation for code: " + count);
                }

                // Filter out ANY and ALL, which are operation groups.
                if (op != AclOperation.ALL && op != AclOperation.ANY) {
                    result.add(op);
                }
            }
            ++count;
        }

        return result;
    }

    /**
     * Convert the set of valid ACL operations into a bit field.
     *
     * @param aclOperations Set of valid operations.
     * @return Integer bit field of encoded operations.
     */
    public static int validAclOperationsToBits(Set<AclOperation> aclOperations) {
        int value = 0;
        for (AclOperation op : aclOperations) {
            // Strip out ALL, which is not an operation, merely a group denoting all operations are valid.
            if (op == AclOperation.UNKNOWN || op == AclOperation.ALL || op == AclOperation.ANY) {
                continue;
            }

            // Each operation sets the bit at its code, so code 3 adds 8, the inverse of
            // bitsToValidAclOperations.
            value |= 1 << op.code();
        }
        return value;
    }

    public static NavigableMap<String, Topic> getAllOpaqueTopics(Database db) {
        // Names that differ only in case count as the same key, and Guava's build rejects
        // duplicate keys.
        ImmutableSortedMap.Builder<String, Topic> opaqueTopics = ImmutableSortedMap.orderedBy(
                String.CASE_INSENSITIVE_ORDER);
        for (Topic t : db.getTopics()) {
            if (t.getIsopaque()) {
                opaqueTopics.put(t.getTypeName(), t);
            }
        }
        return opaqueTopics.build();
    }
}
