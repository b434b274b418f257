/*
 * Converts records to and from one line of delimited UTF-8 text, with separator, quote, escape and
 * null marker taken from topic properties. The decoder parses a line and converts each column to
 * its field's type. The encoder turns each value into a string and writes the row through a CSV
 * writer with no line terminator.
 */
package org.galdevo.e3.topics.encode;

import au.com.bytecode.opencsv_voltpatches.CSVParser;
import au.com.bytecode.opencsv_voltpatches.CSVWriter;

import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.List;

import org.galdevo.ParameterConverter;
import org.galdevo.VoltType;
import org.galdevo.e3.topics.TopicProperties;
import org.galdevo.serdes.EncodeFormat;
import org.galdevo.serdes.FieldDescription;
import org.galdevo.types.TimestampType;

final class CsvRecordEncoding implements RecordEncoding {

    @Override
    public String getName() {
        return EncodeFormat.CSV.name();
    }

    @Override
    public Decoder createValueDecoder(
            String topic,
            final List<FieldDescription> fields,
            TopicProperties properties)
    {
        // Parser settings are read once per decoder, so later property changes need a new decoder.
        CSVParser parser = new CSVParser(
                properties.get(TopicProperties.Key.CONFIG_CSV_SEPARATOR),
                properties.get(TopicProperties.Key.CONFIG_CSV_QUOTE),
                properties.get(TopicProperties.Key.CONFIG_CSV_ESCAPE),
                properties.get(TopicProperties.Key.CONFIG_CSV_STRICT_QUOTES),
                properties.get(TopicProperties.Key.CONFIG_CSV_IGNORE_LEADING_WHITESPACE));

        final String nullString = properties.get(TopicProperties.Key.CONFIG_CSV_NULL);

        return data -> {
            Object[] result = new Object[fields.size()];
            try {
                List<Object> values = parser.parseLineList(
                        StandardCharsets.UTF_8.decode(data).toString());
                if (values == null) {
                    // empty line
                    return result;
                }
                int size = values.size();
                // More columns than fields is an error that reports the whole parsed list.
                if (size > result.length) {
                    throw new Decoder.DecodeException("Encoding supports " + result.length + " fields but " + values + " has too many");
                }
                for (int i = 0; i < size; i++) {
                    Object value = values.get(i);
                    // A column equal to the configured null marker becomes null with no
                    // conversion; other text is converted to the Java class of the field's type.
                    if (nullString.equals(value)) {
                        result[i] = null;
                    }
                    else {
                        VoltType type = fields.get(i).type();
                        result[i] = ParameterConverter.tryToMakeCompatible(type.classFromType(), value);
                    }
                }
                return result;
            } catch (Exception e) {
                throw new Decoder.DecodeException(e);
            }
        };
    }

    @Override
    public Encoder createValueEncoder(
            String topic,
            List<FieldDescription> fields,
            TopicProperties properties)
    {
        // The formatter, string writer and CSV writer are created once and shared by every call on
        // the returned encoder, so calls on it must not overlap.
        final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        final StringWriter sw = new StringWriter();
        final CSVWriter writer = new CSVWriter(sw,
                properties.get(TopicProperties.Key.CONFIG_CSV_SEPARATOR),
                properties.get(TopicProperties.Key.CONFIG_CSV_QUOTE),
                properties.get(TopicProperties.Key.CONFIG_CSV_ESCAPE),
                "", // no line end
                properties.get(TopicProperties.Key.CONFIG_CSV_QUOTE_ALL),
                properties.get(TopicProperties.Key.CONFIG_CSV_NULL));

        return values -> {
            try {
                // Clears the text of the previous call so the returned bytes hold only this row.
                sw.getBuffer().setLength(0);

                String[] strings = new String[values.length];
                for (int i = 0; i < values.length; i++) {
                    Object value = values[i];
                    if (value == null) {
                        strings[i] = null;
                    }
                    else if (value instanceof byte[]) {
                        // Binary values are written as hex text.
                        strings[i] = org.galdevo.utils.Encoder.hexEncode((byte[]) value);
                    }
                    else if (value instanceof TimestampType) {
                       // Timestamps pass through an approximate Java date and this pattern, which
                       // keeps precision only down to milliseconds.
                       strings[i] = dateFormatter.format(((TimestampType)value).asApproximateJavaDate());
                    }
                    else {
                        strings[i] = value.toString();
                    }
                }

                writer.writeNext(strings);
                writer.flush();
                return sw.toString().getBytes(StandardCharsets.UTF_8);
            } catch (Exception e) {
                throw new Encoder.EncodeException(e);
            }
        };
    }
}
