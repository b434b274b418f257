/* Stands in for the patched library copy the host ships: a CSV line parser with a list form
 * that keeps the parsed fields (null for an empty line). The shaded library's own parser is left
 * out of the shaded jar in its place. */
package au.com.bytecode.opencsv_voltpatches;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CSVParser {

    public static final char DEFAULT_SEPARATOR = ',';
    public static final char DEFAULT_QUOTE_CHARACTER = '"';
    public static final char DEFAULT_ESCAPE_CHARACTER = '\\';
    public static final boolean DEFAULT_STRICT_QUOTES = false;
    public static final boolean DEFAULT_IGNORE_LEADING_WHITESPACE = true;
    public static final char NULL_CHARACTER = '\0';

    private final char m_separator;
    private final char m_quote;
    private final char m_escape;
    private final boolean m_strictQuotes;
    private final boolean m_ignoreLeadingWhiteSpace;
    private String m_pending;

    public CSVParser() {
        this(DEFAULT_SEPARATOR, DEFAULT_QUOTE_CHARACTER, DEFAULT_ESCAPE_CHARACTER);
    }

    public CSVParser(char separator) {
        this(separator, DEFAULT_QUOTE_CHARACTER, DEFAULT_ESCAPE_CHARACTER);
    }

    public CSVParser(char separator, char quote) {
        this(separator, quote, DEFAULT_ESCAPE_CHARACTER);
    }

    public CSVParser(char separator, char quote, char escape) {
        this(separator, quote, escape, DEFAULT_STRICT_QUOTES);
    }

    public CSVParser(char separator, char quote, char escape, boolean strictQuotes) {
        this(separator, quote, escape, strictQuotes, DEFAULT_IGNORE_LEADING_WHITESPACE);
    }

    public CSVParser(char separator, char quote, char escape, boolean strictQuotes, boolean ignoreLeadingWhiteSpace) {
        if (separator == quote || separator == escape || (quote == escape && quote != NULL_CHARACTER)) {
            throw new UnsupportedOperationException("The separator, quote, and escape characters must be different!");
        }
        m_separator = separator;
        m_quote = quote;
        m_escape = escape;
        m_strictQuotes = strictQuotes;
        m_ignoreLeadingWhiteSpace = ignoreLeadingWhiteSpace;
    }

    public boolean isPending() {
        return m_pending != null;
    }

    public String[] parseLineMulti(String nextLine) throws IOException {
        return parseLine(nextLine, true);
    }

    public String[] parseLine(String nextLine) throws IOException {
        return parseLine(nextLine, false);
    }

    /** The fields of the line, or null for a null or empty line. */
    public List<Object> parseLineList(String line) throws IOException {
        if (line == null || line.isEmpty()) {
            return null;
        }
        String[] fields = parseLine(line, false);
        List<Object> list = new ArrayList<>(fields.length);
        for (String f : fields) {
            list.add(f);
        }
        return list;
    }

    private String[] parseLine(String nextLine, boolean multi) throws IOException {
        if (!multi && m_pending != null) {
            m_pending = null;
        }
        if (nextLine == null) {
            if (m_pending != null) {
                String s = m_pending;
                m_pending = null;
                return new String[] {s};
            }
            return null;
        }
        List<String> tokens = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        boolean inQuotes = false;
        if (m_pending != null) {
            sb.append(m_pending);
            m_pending = null;
            inQuotes = true;
        }
        boolean inField = false;
        for (int i = 0; i < nextLine.length(); i++) {
            char c = nextLine.charAt(i);
            if (c == m_escape && m_escape != NULL_CHARACTER) {
                if (i + 1 < nextLine.length() && (inQuotes || inField)) {
                    char n = nextLine.charAt(i + 1);
                    if (n == m_quote || n == m_escape) {
                        sb.append(n);
                        i++;
                        continue;
                    }
                }
                sb.append(c);
            } else if (c == m_quote && m_quote != NULL_CHARACTER) {
                if (inQuotes && i + 1 < nextLine.length() && nextLine.charAt(i + 1) == m_quote) {
                    sb.append(c);
                    i++;
                } else {
                    // Each quote that is neither escaped nor doubled toggles quoting and is
                    // dropped. opencsv instead keeps a quote inside a field, with no separator on
                    // either side (as in a,bc"d"ef,g), when strict quotes are off.
                    inQuotes = !inQuotes;
                    if (!inQuotes) {
                        inField = true;
                    } else if (m_ignoreLeadingWhiteSpace && sb.toString().trim().isEmpty()) {
                        sb.setLength(0);
                    }
                }
            } else if (c == m_separator && !inQuotes) {
                tokens.add(sb.toString());
                sb.setLength(0);
                inField = false;
            } else if (!m_strictQuotes || inQuotes) {
                sb.append(c);
                inField = true;
            }
        }
        if (inQuotes) {
            if (multi) {
                sb.append('\n');
                m_pending = sb.toString();
                sb = null;
            } else {
                throw new IOException("Un-terminated quoted field at end of CSV line");
            }
        }
        if (sb != null) {
            tokens.add(sb.toString());
        }
        return tokens.toArray(new String[0]);
    }
}
