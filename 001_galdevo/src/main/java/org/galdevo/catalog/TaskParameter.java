/*
 * Holds one parameter of a task, an int index and a String value, and translates it to and from
 * serialized text. set parses text into the two fields, getField reads them by name, copyFields
 * copies them into another TaskParameter, and equals compares them. With no child maps,
 * getMessages returns only the messages queued through addFieldMessage, then clears that queue.
 */
package org.galdevo.catalog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.galdevo.capabilities.protobuf.CapabilityEnum;

/**
 * Represents a TaskParameter in the catalog system.
 *
 */
@SuppressWarnings("unused")
public class TaskParameter extends CatalogType {

    int m_index;

    String m_parameter = new String();

    /**
     * Never filled, since initChildMaps creates nothing; getMessages walks it anyway and finds it
     * empty.
     */
    private final List<CatalogMap> m_children = new ArrayList<CatalogMap>();
    private final List<String> m_fieldMessages = new ArrayList<String>();

    @Override
    void initChildMaps() {
    }

    @Override
    public String[] getFields() {
        final String[] retval = { "index", "parameter"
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
        // An empty array, so sorting changes nothing and callers see no child collections.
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
        // index comes back boxed as an Integer; a null field name makes the switch throw
        // NullPointerException, any other unknown name throws CatalogException.
        switch (field) {
        case "index":
            return getIndex();
        case "parameter":
            return getParameter();
        default:
            throw new CatalogException("Unknown field");
        }
    }

    public int getIndex() {
        return m_index;
    }

    public String getParameter() {
        return m_parameter;
    }

    public void setIndex(int value) {
        m_index = (int) value;
    }

    public void setParameter(String value) {
        m_parameter = (String) value;
    }

    @Override
    void set(String field, String value) {
        if (field == null || value == null) {
            throw new CatalogException("Null value where it shouldn't be.");
        }

        // put the data where it belongs
        switch (field) {
        case "index":
            assert (value != null);
            // Integer.parseInt accepts no surrounding spaces, so " 3" throws
            // NumberFormatException, as does any value beyond int range such as "3000000000".
            m_index = (int) Integer.parseInt(value);
            break;
        case "parameter":
            // The text is trimmed, then unwrapped: "\"-v\"" becomes -v, and text starting with
            // null stores a Java null instead of the empty default.
            value = value.trim();
            if (value.startsWith("null")) value = null;
            if (value != null) {
                assert (value.startsWith("\"") && value.endsWith("\""));
                value = value.substring(1, value.length() - 1);
            }
            m_parameter = (String) value;
            break;
        default:
            throw new CatalogException("Unknown field");
        }
    }

    @Override
    public void copyFields(CatalogType obj) {
        // Throws ClassCastException unless obj is a TaskParameter; the String is shared rather
        // than duplicated.
        TaskParameter other = (TaskParameter) obj;
        other.m_index = m_index;
        other.m_parameter = m_parameter;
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
        final TaskParameter other = (TaskParameter) obj;

        // A differing index ends the comparison at once; parameter counts as equal only when both
        // are null or the strings match.
        if (m_index != other.m_index) {
            return false;
        }

        retval = retval && ((m_parameter == null) == (other.m_parameter == null));
        if (m_parameter != null) {
            retval = retval && (m_parameter.equals(other.m_parameter));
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
        // Field messages are returned once: the queue is cleared after copying them, so the next
        // call starts empty.
        List<String> messages = new ArrayList<String>();
        for (CatalogMap m : m_children) {
            messages.addAll(m.getMessages());
        }
        messages.addAll(m_fieldMessages);
        m_fieldMessages.clear();
        return messages;
    }
}
