/*
 * Catalog node naming an index through one string field, name, read and written by typed accessors
 * or by field name. set takes the quoted text form and stores the bare string or null, while
 * copyFields and equals cover that single field, with two null names counting as equal. Messages
 * from addFieldMessage are held until getMessages returns them after any child-map messages and
 * clears them, so a second call does not repeat them.
 */
package org.galdevo.catalog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.galdevo.capabilities.protobuf.CapabilityEnum;

/**
 *  As the name suggests, this is a class representing a reference to an index by name
 */
public class IndexRef extends CatalogType {

    private final List<CatalogMap> m_children = new ArrayList<CatalogMap>();
    private final List<String> m_fieldMessages = new ArrayList<String>();
    /**
     * Starts as an empty string rather than null, but set and setName can both make it null.
     */
    String m_name = new String();

    void initChildMaps() {
    }

    public String[] getFields() {
        String[] retval = new String[] { "name" };
        java.util.Arrays.sort(retval);
        return retval;
    }

    public Map<String, CapabilityEnum> getFieldsCapability() {
        Map<String, CapabilityEnum> retval
                = new HashMap<String, CapabilityEnum>();
        return retval;
    }

    String[] getChildCollections() {
        String[] retval = new String[] { };
        java.util.Arrays.sort(retval);
        return retval;
    }

    public Map<String, CapabilityEnum> getChildCollectionsCapability() {
        Map<String, CapabilityEnum> retval
                = new HashMap<String, CapabilityEnum>();
        return retval;
    }

    public Object getField(String field) {
        switch (field) {
        case "name":
            return getName();
        default:
            throw new CatalogException("Unknown field");
        }
    }

    public String getName() {
        return m_name;
    }

    public void setName(String value) {
        m_name = value;
    }

    void set(String field, String value) {
        if (field == null || value == null) {
            throw new CatalogException("Null value where it shouldn't be.");
        }
        switch (field) {
        case "name":
            // Example: the text "orders_idx", including its quote marks and with spaces around it,
            // is trimmed, passes the quote check and is stored as orders_idx. Any trimmed text
            // that begins with null, such as null itself, is stored as null instead.
            value = value.trim();
            if (value.startsWith("null")) {
                value = null;
            }
            if (value != null) {
                // The quote check runs only when assertions are enabled; otherwise the first and
                // last characters are cut off whatever they are.
                assert (value.startsWith("\"") && value.endsWith("\""));
                value = value.substring(1, value.length() - 1);
            }
            m_name = value;
            break;
        default:
            throw new CatalogException("Unknown field");
        }
    }

    public void copyFields(CatalogType obj) {
        IndexRef copy = (IndexRef) obj;
        copy.m_name = m_name;
    }

    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (!obj.getClass().equals(getClass())) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        IndexRef other = (IndexRef) obj;
        // The XOR is true when exactly one name is null, which makes the two unequal; when both
        // are null, the next check is skipped and they match.
        if (m_name == null ^ other.m_name == null) {
            return false;
        }
        if (m_name != null && !m_name.equals(other.m_name)) {
            return false;
        }
        return true;
    }

    @Override
    public boolean isAvailable(boolean checkCapability) {
        return true;
    }

    public void addFieldMessage(String message) {
        m_fieldMessages.add(message);
    }

    public List<String> getMessages() {
        List<String> msgs = new ArrayList<>();
        for (CatalogMap m : m_children) {
            msgs.addAll(m.getMessages());
        }
        msgs.addAll(m_fieldMessages);
        m_fieldMessages.clear();
        return msgs;
    }
}
