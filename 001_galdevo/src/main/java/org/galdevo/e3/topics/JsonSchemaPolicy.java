package org.galdevo.e3.topics;

/**
 * Used to modify json in a topic message. Currently, that just means
 * the handling of a json schema that <code>Kafka Connect Json Converter</code>
 * expects, as demonstrated by this example:
 * <p>
 * This JSON object includes a schema and a payload. The schema describes the structure of the JSON data.
 * <pre>
 * {
 *   "schema": {
 *     "type": "struct",
 *     "fields": [{
 *         "type": "int32",
 *         "optional": false,
 *         "field": "userId"
 *     }, {
 *         "type": "string",
 *         "optional": false,
 *         "field": "userName"
 *     }, {
 *         "type": "struct",
 *         "fields": [{
 *             "type": "string",
 *             "optional": false,
 *             "field": "country"
 *         }, {
 *             "type": "string",
 *             "optional": false,
 *             "field": "city"
 *         }, {
 *             "type": "string",
 *             "optional": false,
 *             "field": "state"
 *         }],
 *         "optional": false,
 *         "field": "address"
 *     }],
 *     "optional": false,
 *     "name": "user"
 *   },
 *   "payload": {
 *     "userId": 1,
 *     "userName": "Vader",
 *     "address": {
 *         "country": "USA",
 *         "city": "Los Angeles",
 *         "state": "California"
 *     }
 *   }
 * }
 * </pre>
 * </p>
 * <p>
 * The "payload" concept distinguishes the <em>schema</em> from the actual data.
 * If a topic message does not follow this pattern, E3 can be configured to add it,
 * or to omit the schema or payload.
 * <p>
 * The <code>NONE</code> policy doesn't touch json schemas or payloads,
 * it leaves them as they are. <code>EMBEDDED</code> embeds the schema definition
 * inside the message.
 */
public enum JsonSchemaPolicy {
    /**
     * Callers see ordinal() and values() in declaration order; reordering these constants changes
     * both.
     */
    NONE,
    /**
     * Embeds the schema definition inside each message, as described above.
     */
    EMBEDDED,
    REGISTRY
}
