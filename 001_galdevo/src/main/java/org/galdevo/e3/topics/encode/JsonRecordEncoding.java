/*
 * Converts topic values to and from JSON objects with one attribute per field, in field order.
 * Attribute names come by position from the producer attribute list when decoding and the consumer
 * attribute list when encoding, falling back to field names past the end of the list. Decoding
 * reads the fields from a payload object under the EMBEDDED policy and from the top level
 * otherwise; encoding wraps them with a schema built once from the field types for any policy but
 * NONE. DECIMAL, TIMESTAMP, VARBINARY and geography values are written as strings.
 */
package org.galdevo.e3.topics.encode;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.List;

import org.json_voltpatches.JSONArray;
import org.json_voltpatches.JSONException;
import org.json_voltpatches.JSONObject;
import org.galdevo.ParameterConverter;
import org.galdevo.VoltType;
import org.galdevo.e3.topics.JsonSchemaPolicy;
import org.galdevo.e3.topics.TopicProperties;
import org.galdevo.serdes.EncodeFormat;
import org.galdevo.serdes.FieldDescription;
import org.galdevo.types.GeographyPointValue;
import org.galdevo.types.GeographyValue;
import org.galdevo.types.TimestampType;

public class JsonRecordEncoding implements RecordEncoding {
    private static final String SCHEMA_KEY = "schema";
    private static final String PAYLOAD_KEY = "payload";
    private static final String TYPE_KEY = "type";
    private static final String PROPERTIES_KEY = "properties";
    private static final String INTEGER_TYPE = "integer";
    private static final String NUMBER_TYPE = "number";
    private static final String STRING_TYPE = "string";

    @Override
    public String getName() {
        return EncodeFormat.JSON.name();
    }

    @Override
    public Decoder createValueDecoder(String topic, List<FieldDescription> fields, TopicProperties properties) {
        return new JsonDecoder(topic, fields, properties);
    }

    private class JsonDecoder implements Decoder {
        private final FieldDescription[] m_fields;
        /**
         * Producer attribute names; entry i, when present, replaces the name of field i.
         */
        private final String[] m_attributes;
        private final JsonSchemaPolicy m_policy;

        JsonDecoder(String topic, List<FieldDescription> fields, TopicProperties properties) {
            if (fields == null) {
                throw new IllegalArgumentException("null fields");
            }
            m_fields = fields.toArray(new FieldDescription[0]);
            m_attributes = properties.get(TopicProperties.Key.CONFIG_JSON_PRODUCER_ATTRIBUTES).toArray(new String[0]);
            m_policy = properties.get(TopicProperties.Key.CONFIG_JSON_SCHEMA);
            assert m_policy != JsonSchemaPolicy.REGISTRY : " REGISTRY for JSON schemas unsupported";
        }

        @Override
        public Object[] decode(ByteBuffer data) throws DecodeException {
            // Seeded before the try so the error message names a field even if parsing fails; an
            // empty field list fails here with an index exception instead of a DecodeException.
            FieldDescription field = m_fields[0];
            String attribute = m_attributes.length > 0 ? m_attributes[0] : field.name();
            try {
                JSONObject jsonData = null;
                // Decodes every remaining byte as UTF-8 and advances the buffer to its limit; the
                // whole text must be one JSON object.
                String strData = StandardCharsets.UTF_8.decode(data).toString();
                jsonData = new JSONObject(strData);
                // Only EMBEDDED expects the values inside a payload object; other policies read
                // them from the top level.
                if (m_policy == JsonSchemaPolicy.EMBEDDED) {
                    JSONObject jsonPayload = jsonData.optJSONObject(PAYLOAD_KEY);
                    if (jsonPayload == null) {
                        throw new DecodeException("Failed to find a payload in JSON with embedded schema: " + jsonData.toString());
                    }
                    jsonData = jsonPayload;
                }
                Object[] result = new Object[m_fields.length];
                for (int i = 0; i < result.length; ++i) {
                    field = m_fields[i];
                    attribute = i < m_attributes.length ? m_attributes[i] : field.name();
                    // A missing attribute and an explicit JSON null both decode as null.
                    Object value = jsonData.opt(attribute);
                    if (value == null || JSONObject.NULL.equals(value)) {
                        result[i] = null;
                    } else if (value instanceof JSONObject) {
                        throw new DecodeException("Unsupported JSON object in element \"" + attribute + "\": " + jsonData.toString());
                    } else if (value instanceof JSONArray) {
                        throw new DecodeException("Unsupported JSON array in element \"" + attribute + "\": " + jsonData.toString());
                    } else if (field.type() == VoltType.VARBINARY) {
                         if (value instanceof String) {
                            result[i] = org.galdevo.utils.Encoder.base64Decode((String) value);
                        } else if (value instanceof byte[]) {
                            String strValue = new String((byte[])value, StandardCharsets.UTF_8);
                            result[i] = org.galdevo.utils.Encoder.base64Decode(strValue);
                        } else {
                            throw new DecodeException("Unsupported VARBINARY object in element \"" + attribute + "\": " + jsonData.toString());
                        }
                    } else {
                        // Other scalars are coerced to the field's Java class, e.g. a JSON number
                        // for a BIGINT field.
                        result[i] = ParameterConverter.tryToMakeCompatible(field.type().classFromType(), value);
                    }
                }
                return result;
            } catch (Exception e) {
                throw new DecodeException("Failed on element \"" + attribute + "\", field:" + field + ", " + e);
            }
        }
    }

    @Override
    public Encoder createValueEncoder(String topic, List<FieldDescription> fields, TopicProperties properties) {
        return new JsonEncoder(topic, fields, properties);
    }

    private static class JsonEncoder implements Encoder {
        private final FieldDescription[] m_fields;
        private final String[] m_attributes;
        private final JsonSchemaPolicy m_policy;
        private final JSONObject m_schema;
        /**
         * SimpleDateFormat holds mutable state, so one encoder must not format from several
         * threads at once; it uses the JVM default time zone.
         */
        private final SimpleDateFormat m_dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

        JsonEncoder(String topic, List<FieldDescription> fields, TopicProperties properties) {
            if (fields == null) {
                throw new IllegalArgumentException("null fields");
            }
            m_fields = fields.toArray(new FieldDescription[0]);
            m_attributes = properties.get(TopicProperties.Key.CONFIG_JSON_CONSUMER_ATTRIBUTES).toArray(new String[0]);
            m_policy = properties.get(TopicProperties.Key.CONFIG_JSON_SCHEMA);
            assert m_policy != JsonSchemaPolicy.REGISTRY : " REGISTRY for JSON schemas unsupported";
            try {
                // The schema depends only on the fields and attribute names, so it is built once
                // here, after m_attributes is set because toJsonSchema reads it; a failure makes
                // the constructor throw IllegalArgumentException.
                m_schema = m_policy == JsonSchemaPolicy.NONE ? null : toJsonSchema(topic, fields);
            } catch (Exception e) {
                throw new IllegalArgumentException(e);
            }
        }

        /**
         * Any failure, including null values, becomes an EncodeException; the result is the UTF-8
         * bytes of the object's text.
         */
        @Override
        public byte[] encode(Object[] values) throws EncodeException {
            try {
                if (values == null) {
                    throw new IllegalArgumentException("null values");
                }
                JSONObject to = null;
                if (m_policy == JsonSchemaPolicy.NONE) {
                    to = toJsonValues(values);
                } else {
                    to = toJsonEmbedded(values);
                }
                String encoded = to.toString();
                return encoded.getBytes(StandardCharsets.UTF_8);
            } catch (Exception e) {
                throw new EncodeException(e);
            }
        }

        /**
         * Maps TINYINT, SMALLINT and INTEGER to integer, BIGINT and FLOAT to number, and all else
         * to string; e.g. fields id INTEGER and name STRING give
         * {"type":"object","properties":{"id":{"type":"integer"},"name":{"type":"string"}}}. Two
         * fields with the same attribute leave only the last.
         */
        private JSONObject toJsonSchema(String topic, List<FieldDescription> fields) throws JSONException {
            JSONObject to = new JSONObject();
            to.put(TYPE_KEY, "object");
            JSONObject props = new JSONObject();
            for (int i = 0; i < fields.size(); ++i) {
                FieldDescription field = fields.get(i);
                String attribute = i < m_attributes.length ? m_attributes[i] : field.name();
                JSONObject jsonField = new JSONObject();
                String fieldType = null;
                switch(field.type()) {
                case TINYINT:
                case SMALLINT:
                case INTEGER:
                    fieldType = INTEGER_TYPE;
                    break;
                case BIGINT:
                case FLOAT:
                    fieldType = NUMBER_TYPE;
                    break;
                default:
                    fieldType = STRING_TYPE;
                    break;
                }
                jsonField.put(TYPE_KEY, fieldType);
                props.put(attribute, jsonField);
            }
            to.put(PROPERTIES_KEY, props);
            return to;
        }

        private JSONObject toJsonValues(Object[] values) throws JSONException {
            JSONObject to = new JSONObject();
            // Only the shorter of values and fields is walked: extra values are dropped, and
            // fields without a value are left out of the object rather than set to null.
            for (int i = 0; i < Math.min(values.length, m_fields.length); ++i) {
                FieldDescription field = m_fields[i];
                String attribute = i < m_attributes.length ? m_attributes[i] : field.name();
                Object value = values[i];
                // A null value is written as JSON null so the attribute is still present.
                if (value == null) {
                    to.put(attribute, JSONObject.NULL);
                    continue;
                }
                switch (field.type()) {
                    case TINYINT: {
                        // Narrowed to the column width before writing, e.g. a Long 300 for TINYINT
                        // becomes 44.
                        Integer v = value != null ? Integer.valueOf(((Number)value).byteValue()) : null;
                        to.put(attribute, v);
                    }
                        break;
                    case SMALLINT: {
                        Integer v = value != null ? Integer.valueOf(((Number)value).shortValue()) : null;
                        to.put(attribute, v);
                    }
                        break;
                    case DECIMAL: {
                        BigDecimal v = value != null ? (BigDecimal)value : null;
                        // Written as a string so scale and precision are kept, e.g. 12.30 stays
                        // "12.30".
                        to.put(attribute, v.toString());
                    }
                        break;
                    case TIMESTAMP: {
                        String formatted = null;
                        TimestampType ts = (TimestampType) value;
                        // Formatted with the pattern above, to millisecond precision.
                        formatted = m_dateFormatter.format(ts.asApproximateJavaDate());
                        to.put(attribute, formatted);
                    }
                        break;
                    case VARBINARY: {
                        String encoded = null;
                        byte[] bytes = (byte[]) value;
                        // Base64 text, which the decoder turns back into bytes.
                        encoded = org.galdevo.utils.Encoder.base64Encode(bytes);
                        to.put(attribute, encoded);
                    }
                        break;
                    // Both geography types are written as WKT text.
                    case GEOGRAPHY_POINT: {
                        String formatted = null;
                        GeographyPointValue gpv = (GeographyPointValue) value;
                        formatted = gpv.toWKT();
                        to.put(attribute, formatted);
                    }
                        break;
                    case GEOGRAPHY: {
                        String formatted = null;
                        GeographyValue gv = (GeographyValue) value;
                        formatted = gv.toWKT();
                        to.put(attribute, formatted);
                    }
                        break;
                    default:
                        // INTEGER, BIGINT, FLOAT, STRING and any other type go in as the value
                        // itself.
                        to.put(attribute, value);
                        break;
                }
            }
            return to;
        }

        /**
         * Matches the decoder's EMBEDDED layout: the values sit under payload next to the prebuilt
         * schema.
         */
        private JSONObject toJsonEmbedded(Object[] values) throws JSONException {
            assert(m_schema != null);
            JSONObject to = new JSONObject();
            to.put(SCHEMA_KEY, m_schema);
            to.put(PAYLOAD_KEY, toJsonValues(values));
            return to;
        }
    }
}
