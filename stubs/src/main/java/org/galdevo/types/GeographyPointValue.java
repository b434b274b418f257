/* Stands in for the server core: a geography point (longitude, latitude). */
package org.galdevo.types;

import java.io.IOException;

import org.galdevo.messaging.FastSerializer;

public class GeographyPointValue {
    private final double m_longitude;
    private final double m_latitude;

    /**
     * No range check here; the server core rejects out-of-range coordinates.
     */
    public GeographyPointValue(double longitude, double latitude) {
        m_longitude = longitude;
        m_latitude = latitude;
    }

    public void serialize(FastSerializer fs) throws IOException {
        fs.writeDouble(m_longitude);
        fs.writeDouble(m_latitude);
    }

    public String toWKT() {
        return "POINT (" + m_longitude + " " + m_latitude + ")";
    }

    @Override
    public String toString() {
        return toWKT();
    }
}
