/*
 * Catalog node with a single boolean setting, unavailable, and no child collections, exposed
 * through a typed getter and setter and through the string-keyed getField and set.
 * getFieldsCapability tags that one field with CapabilityEnum.UNAVAILABLE, while isAvailable still
 * answers true for the object itself. Because initChildMaps registers nothing, getMessages returns
 * only messages added through addFieldMessage, each exactly once.
 */
package org.galdevo.catalog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.galdevo.capabilities.protobuf.CapabilityEnum;

public class UnAvailableChild extends CatalogType {

    private final List<CatalogMap> m_children = new ArrayList<CatalogMap>();
    private final List<String> m_fieldMessages = new ArrayList<>();

    boolean m_unavailable;

    @Override
    void initChildMaps() {
    }

    @Override
    public String[] getFields() {

        String[] arr = { "unavailable" };
        Arrays.sort(arr);
        return arr;
    }

    @Override
    public Map<String, CapabilityEnum> getFieldsCapability() {
        Map<String, CapabilityEnum> result = new HashMap<>();
        // Capability of field: unavailable
        result.put("unavailable", CapabilityEnum.UNAVAILABLE);
        return result;
    }

    @Override
    String[] getChildCollections() {
        // There are no child collections; sorting the empty array changes nothing.
        String[] arr = new String[0];
        Arrays.sort(arr);
        return arr;
    }

    @Override
    public Map<String, CapabilityEnum> getChildCollectionsCapability() {
        Map<String, CapabilityEnum> result = new HashMap<>();
        return result;
    }

    @Override
    public Object getField(String field) {
        // A null name throws NullPointerException from the switch; any name other than unavailable
        // ends in CatalogException.
        switch (field) {
            case "unavailable":
                return getUnavailable();
        }
        throw new CatalogException("Unknown field");
    }

    public boolean getUnavailable() {
        return m_unavailable;
    }

    public void setUnavailable(boolean value) {
        m_unavailable = value;
    }

    @Override
    void set(String field, String value) {
        if ((value == null) || (field == null))
            throw new CatalogException("Null value where it shouldn't be.");

        switch (field) {
            case "unavailable":
                assert (value != null);
                // Any text other than true in some letter case stores false, e.g. TRUE sets true
                // but 1 sets false.
                m_unavailable = Boolean.parseBoolean(value);
                break;
            default:
                throw new CatalogException("Unknown field");
        }
    }

    @Override
    public void copyFields(CatalogType obj) {
        // Only the one field is copied; an argument of any other class fails the cast with
        // ClassCastException.
        UnAvailableChild other = (UnAvailableChild) obj;

        other.m_unavailable = this.m_unavailable;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null)
            return false;
        if (obj.getClass().equals(getClass()) == false)
            return false;
        if (obj == this)
            return true;

        UnAvailableChild other = (UnAvailableChild) obj;

        if (this.m_unavailable != other.m_unavailable)
            return false;
        return true;
    }

    @Override
    public boolean isAvailable(boolean checkCapability) { return true; }

    @Override
    public void addFieldMessage(String msg) { m_fieldMessages.add(msg); }

    @Override
    public List<String> getMessages() {
        List<String> messages = new ArrayList<>();
        // m_children stays empty, so this loop adds nothing and the result is just the buffered
        // field messages, which are then cleared.
        for (CatalogMap m : m_children) {
            messages.addAll(m.getMessages());
        }
        messages.addAll(m_fieldMessages);
        m_fieldMessages.clear();
        return messages;
    }
}
