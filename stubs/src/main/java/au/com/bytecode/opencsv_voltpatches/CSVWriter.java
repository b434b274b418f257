/* Stands in for the patched library copy the host ships: a CSV writer that can quote only the
 * fields that need it and writes null fields as a given null string. The shaded library's own
 * writer is left out of the shaded jar in its place. */
package au.com.bytecode.opencsv_voltpatches;

import java.io.Closeable;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.List;

public class CSVWriter implements Closeable {

    public static final char DEFAULT_SEPARATOR = ',';
    public static final char DEFAULT_QUOTE_CHARACTER = '"';
    public static final char DEFAULT_ESCAPE_CHARACTER = '"';
    public static final char NO_QUOTE_CHARACTER = '\u0000';
    public static final char NO_ESCAPE_CHARACTER = '\u0000';
    public static final String DEFAULT_LINE_END = "\n";

    private final Writer m_rawWriter;
    private final PrintWriter m_pw;
    private final char m_separator;
    private final char m_quote;
    private final char m_escape;
    private final String m_lineEnd;
    private final boolean m_quoteAll;
    private final String m_nullString;

    public CSVWriter(Writer writer) {
        this(writer, DEFAULT_SEPARATOR);
    }

    public CSVWriter(Writer writer, char separator) {
        this(writer, separator, DEFAULT_QUOTE_CHARACTER);
    }

    public CSVWriter(Writer writer, char separator, char quote) {
        this(writer, separator, quote, DEFAULT_ESCAPE_CHARACTER);
    }

    public CSVWriter(Writer writer, char separator, char quote, char escape) {
        this(writer, separator, quote, escape, DEFAULT_LINE_END);
    }

    public CSVWriter(Writer writer, char separator, char quote, String lineEnd) {
        this(writer, separator, quote, DEFAULT_ESCAPE_CHARACTER, lineEnd);
    }

    public CSVWriter(Writer writer, char separator, char quote, char escape, String lineEnd) {
        this(writer, separator, quote, escape, lineEnd, true, "");
    }

    /**
     * @param quoteAll quote every field; otherwise only fields holding a separator, quote, escape
     *        or line break
     * @param nullString written, unquoted, for a null field
     */
    public CSVWriter(Writer writer, char separator, char quote, char escape, String lineEnd, boolean quoteAll,
            String nullString) {
        m_rawWriter = writer;
        m_pw = new PrintWriter(writer);
        m_separator = separator;
        m_quote = quote;
        m_escape = escape;
        m_lineEnd = lineEnd;
        m_quoteAll = quoteAll;
        m_nullString = nullString;
    }

    public void writeAll(List<String[]> allLines) {
        for (String[] line : allLines) {
            writeNext(line);
        }
    }

    private boolean needsQuotes(String field) {
        if (m_quoteAll) {
            return true;
        }
        for (int i = 0; i < field.length(); i++) {
            char c = field.charAt(i);
            if (c == m_separator || c == m_quote || c == m_escape || c == '\n' || c == '\r') {
                return true;
            }
        }
        return field.isEmpty();
    }

    public void writeNext(String[] nextLine) {
        if (nextLine == null) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < nextLine.length; i++) {
            if (i != 0) {
                sb.append(m_separator);
            }
            String field = nextLine[i];
            if (field == null) {
                if (m_nullString != null) {
                    sb.append(m_nullString);
                }
                continue;
            }
            boolean quote = m_quote != NO_QUOTE_CHARACTER && needsQuotes(field);
            if (quote) {
                sb.append(m_quote);
            }
            for (int j = 0; j < field.length(); j++) {
                char c = field.charAt(j);
                if (m_escape != NO_ESCAPE_CHARACTER && (c == m_quote || c == m_escape)) {
                    sb.append(m_escape);
                }
                sb.append(c);
            }
            if (quote) {
                sb.append(m_quote);
            }
        }
        sb.append(m_lineEnd);
        m_pw.write(sb.toString());
    }

    public void flush() throws IOException {
        m_pw.flush();
    }

    @Override
    public void close() throws IOException {
        m_pw.flush();
        m_pw.close();
        m_rawWriter.close();
    }

    public boolean checkError() {
        return m_pw.checkError();
    }
}
