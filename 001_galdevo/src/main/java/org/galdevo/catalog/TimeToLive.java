/*
 * Holds a time-to-live rule: an amount and unit, a reference to the Column it applies to, a batch
 * size and a maximum frequency. set fills the fields from serialized text, storing the column as
 * an unresolved path in a CatalogReference, and getTtlcolumn reads it through that reference's
 * get. copyFields hands over the path instead of a Column. getMessages returns and clears the
 * messages queued through addFieldMessage.
 */
package org.galdevo.catalog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.galdevo.capabilities.protobuf.CapabilityEnum;

/**
 * Represents a TimeToLive in the catalog system.
 *
 */
@SuppressWarnings("unused")
public class TimeToLive extends CatalogType {

    /**
     * Paired with m_ttlUnit; this class keeps the number and unit apart and converts between
     * neither.
     */
    int m_ttlValue;

    String m_ttlUnit = new String();

    /**
     * Created at construction and not reassigned in this class; it receives either a path through
     * set or a Column through setTtlcolumn.
     */
    CatalogReference<Column> m_ttlColumn = new CatalogReference<Column>();

    int m_batchSize;

    int m_maxFrequency;

    private final List<CatalogMap> m_children = new ArrayList<CatalogMap>();
    private final List<String> m_fieldMessages = new ArrayList<String>();

    @Override
    void initChildMaps() {
    }

    @Override
    public String[] getFields() {
        // Sorting gives batchSize, maxFrequency, ttlColumn, ttlUnit, ttlValue; among the ttl
        // names, 'C' < 'U' < 'V' decides the order.
        final String[] retval = { "ttlValue", "ttlUnit", "ttlColumn", "batchSize", "maxFrequency"
        };
        Arrays.sort(retval);
        return retval;
    }

    @Override
    public Map<String, CapabilityEnum> getFieldsCapability() {
        Map<String, CapabilityEnum> result = new HashMap<String, CapabilityEnum>();
        return result;
    }

    @Override
    String[] getChildCollections() {
        final String[] retval = { };
        Arrays.sort(retval);
        return retval;
    }

    @Override
    public Map<String, CapabilityEnum> getChildCollectionsCapability() {
        Map<String, CapabilityEnum> result = new HashMap<String, CapabilityEnum>();
        return result;
    }

    @Override
    public Object getField(String field) {
        switch (field) {
        case "ttlValue":
            return getTtlvalue();
        case "ttlUnit":
            return getTtlunit();
        case "ttlColumn":
            // Returns the Column taken from the reference, not the path string.
            return getTtlcolumn();
        case "batchSize":
            return getBatchsize();
        case "maxFrequency":
            return getMaxfrequency();
        default:
            throw new CatalogException("Unknown field");
        }
    }

    public int getTtlvalue() {
        return m_ttlValue;
    }

    public String getTtlunit() {
        return m_ttlUnit;
    }

    public Column getTtlcolumn() {
        return m_ttlColumn.get();
    }

    public int getBatchsize() {
        return m_batchSize;
    }

    public int getMaxfrequency() {
        return m_maxFrequency;
    }

    public void setTtlvalue(int value) {
        m_ttlValue = (int) value;
    }

    public void setTtlunit(String value) {
        m_ttlUnit = (String) value;
    }

    public void setTtlcolumn(Column value) {
        m_ttlColumn.set(value);
    }

    public void setBatchsize(int value) {
        m_batchSize = (int) value;
    }

    public void setMaxfrequency(int value) {
        m_maxFrequency = (int) value;
    }

    @Override
    void set(String field, String value) {
        if (field == null || value == null) {
            throw new CatalogException("Null value where it shouldn't be.");
        }

        // put the data where it belongs
        switch (field) {
        case "ttlValue":
            assert (value != null);
            // ttlValue, batchSize and maxFrequency all go through Integer.parseInt without
            // trimming, so " 10" or "1e3" throws NumberFormatException.
            m_ttlValue = (int) Integer.parseInt(value);
            break;
        case "ttlUnit":
            // Trimmed and unquoted like the other string fields, so "\"SECONDS\"" becomes SECONDS,
            // and text starting with null stores a Java null.
            value = value.trim();
            if (value.startsWith("null")) value = null;
            if (value != null) {
                assert (value.startsWith("\"") && value.endsWith("\""));
                value = value.substring(1, value.length() - 1);
            }
            m_ttlUnit = (String) value;
            break;
        case "ttlColumn":
            // The column path is trimmed but carries no quotes, unlike ttlUnit; text starting with
            // null becomes a null path, and otherwise the assert expects a path beginning with /,
            // checked only with assertions enabled.
            value = value.trim();
            if (value.startsWith("null")) value = null;

            // store the path; the reference is resolved later
            assert (value == null || value.startsWith("/"));
            m_ttlColumn.setUnresolved(value);
            break;
        case "batchSize":
            assert (value != null);
            m_batchSize = (int) Integer.parseInt(value);
            break;
        case "maxFrequency":
            assert (value != null);
            m_maxFrequency = (int) Integer.parseInt(value);
            break;
        default:
            throw new CatalogException("Unknown field");
        }
    }

    @Override
    public void copyFields(CatalogType obj) {
        // Throws ClassCastException unless obj is a TimeToLive.
        TimeToLive other = (TimeToLive) obj;
        other.m_ttlValue = m_ttlValue;
        other.m_ttlUnit = m_ttlUnit;
        // Passes the path through setUnresolved, the same call set makes, so the target receives
        // the path instead of sharing the resolved Column object.
        other.m_ttlColumn.setUnresolved(m_ttlColumn.getPath());
        other.m_batchSize = m_batchSize;
        other.m_maxFrequency = m_maxFrequency;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (!(obj.getClass().equals(this.getClass()))) {
            return false;
        }
        if (obj == this) {
            return true;
        }

        boolean retval = true;
        final TimeToLive other = (TimeToLive) obj;

        if (m_ttlValue != other.m_ttlValue) {
            return false;
        }

        retval = retval && ((m_ttlUnit == null) == (other.m_ttlUnit == null));
        if (m_ttlUnit != null) {
            retval = retval && (m_ttlUnit.equals(other.m_ttlUnit));
        }

        // m_ttlColumn is set at construction and not reassigned here, so the null test passes and
        // the result rests on CatalogReference.equals.
        retval = retval && ((m_ttlColumn == null) == (other.m_ttlColumn == null));
        if (m_ttlColumn != null) {
            retval = retval && (m_ttlColumn.equals(other.m_ttlColumn));
        }

        // Integer fields return false at once on a mismatch; only the two reference-typed fields
        // accumulate in retval.
        if (m_batchSize != other.m_batchSize) {
            return false;
        }

        if (m_maxFrequency != other.m_maxFrequency) {
            return false;
        }

        return retval;
    }

    @Override
    public boolean isAvailable(boolean checkCapability) {
        return true;
    }

    /**
     * Add a message for a field.
     */
    @Override
    public void addFieldMessage(String msg) {
        m_fieldMessages.add(msg);

    }

    @Override
    public List<String> getMessages() {
        // Own messages only: m_children is never filled, so the loop adds nothing, and the queue
        // is cleared once copied.
        List<String> messages = new ArrayList<String>();
        for (CatalogMap m : m_children) {
            messages.addAll(m.getMessages());
        }
        messages.addAll(m_fieldMessages);
        m_fieldMessages.clear();
        return messages;
    }
}
