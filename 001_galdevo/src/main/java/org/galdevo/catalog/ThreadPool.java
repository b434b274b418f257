/*
 * Describes one named thread pool and its size, moving both between serialized text and typed
 * fields. set parses the text form, getField and the getters read values back, copyFields pushes
 * them into another ThreadPool, and equals compares name then size. Messages queued by
 * addFieldMessage are handed out once by getMessages, which clears them.
 */
package org.galdevo.catalog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.galdevo.capabilities.protobuf.CapabilityEnum;

/**
 * Represents a ThreadPool in the catalog system.
 *
 */
@SuppressWarnings("unused")
public class ThreadPool extends CatalogType  {

    /**
     * Empty by default; set stores null when the text is the unquoted null literal.
     */
    String m_name = new String();

    /**
     * No range check is made: set accepts any int, including zero or negative values.
     */
    int m_size;

    private final List<CatalogMap> m_children = new ArrayList<CatalogMap>();
    private final List<String> m_fieldMessages = new ArrayList<String>();

    @Override
    void initChildMaps() {
    }

    @Override
    public String[] getFields() {
        // Already in sorted order, so Arrays.sort leaves name, size unchanged.
        final String[] retval = { "name", "size"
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
        // size comes back boxed as an Integer; an unknown name throws CatalogException, and a null
        // name throws NullPointerException from the switch.
        switch (field) {
        case "name":
            return getName();
        case "size":
            return getSize();
        default:
            throw new CatalogException("Unknown field");
        }
    }

    public String getName() {
        return m_name;
    }

    public int getSize() {
        return m_size;
    }

    public void setName(String value) {
        m_name = (String) value;
    }

    public void setSize(int value) {
        m_size = (int) value;
    }

    @Override
    void set(String field, String value) {
        if (field == null || value == null) {
            throw new CatalogException("Null value where it shouldn't be.");
        }

        // put the data where it belongs
        switch (field) {
        case "name":
            // Trim, then drop the outer quotes: "  \"workers\" " yields workers. With assertions
            // disabled the first and last characters are removed even when they are not quotes.
            value = value.trim();
            if (value.startsWith("null")) value = null;
            if (value != null) {
                assert (value.startsWith("\"") && value.endsWith("\""));
                value = value.substring(1, value.length() - 1);
            }
            m_name = (String) value;
            break;
        case "size":
            assert (value != null);
            // Not trimmed, so surrounding spaces make parseInt throw NumberFormatException, as
            // does a value beyond int range.
            m_size = (int) Integer.parseInt(value);
            break;
        default:
            throw new CatalogException("Unknown field");
        }
    }

    @Override
    public void copyFields(CatalogType obj) {
        // Throws ClassCastException unless obj is a ThreadPool; the name String is shared between
        // both objects.
        ThreadPool other = (ThreadPool) obj;
        other.m_name = m_name;
        other.m_size = m_size;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // An exact class match is required, so a subclass instance is never equal.
        if (!(obj.getClass().equals(this.getClass()))) {
            return false;
        }
        if (obj == this) {
            return true;
        }

        boolean retval = true;
        final ThreadPool other = (ThreadPool) obj;

        retval = retval && ((m_name == null) == (other.m_name == null));
        if (m_name != null) {
            retval = retval && (m_name.equals(other.m_name));
        }

        // Checked after name, but a size mismatch returns false whatever the name comparison gave.
        if (m_size != other.m_size) {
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
        List<String> messages = new ArrayList<String>();
        for (CatalogMap m : m_children) {
            messages.addAll(m.getMessages());
        }
        messages.addAll(m_fieldMessages);
        m_fieldMessages.clear();
        return messages;
    }
}
