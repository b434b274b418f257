/* Stands in for the server core: a geography polygon, kept as its WKT text. */
package org.galdevo.types;

import java.io.IOException;

import org.galdevo.messaging.FastSerializer;

public class GeographyValue {
    private final String m_wkt;

    public GeographyValue(String wkt) {
        m_wkt = wkt;
    }

    public void serialize(FastSerializer fs) throws IOException {
        fs.writeString(m_wkt);
    }

    public String toWKT() {
        return m_wkt;
    }

    @Override
    public String toString() {
        return m_wkt;
    }
}
