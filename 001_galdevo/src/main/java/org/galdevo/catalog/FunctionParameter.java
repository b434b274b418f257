/*
 * Catalog node carrying one integer field, parameterType, reached through typed accessors or by
 * name through getFields, getField and set, where set parses the text form into the int.
 * copyFields and equals work on that single field only. Messages added with addFieldMessage wait
 * in a list until getMessages returns them after the messages of any child maps and then empties
 * the list, so each message is returned once.
 */
package org.galdevo.catalog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.galdevo.capabilities.protobuf.CapabilityEnum;

/**
 *  As the name suggests, this is a class representing a function parameter
 */
public class FunctionParameter extends CatalogType {

    private final List<CatalogMap> m_children = new ArrayList<CatalogMap>();
    private final List<String> m_fieldMessages = new ArrayList<String>();
    /**
     * Package-private so set and copyFields can write it directly; getField returns it boxed as an
     * Integer.
     */
    int m_parameterType;

    void initChildMaps() {
    }

    /**
     * Field names come back sorted; with one name the sort leaves the array unchanged.
     */
    public String[] getFields() {
        String[] retval = new String[] { "parameterType" };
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

    /**
     * Any name other than "parameterType", including one differing only in case, raises
     * CatalogException; a null name makes the switch throw NullPointerException.
     */
    public Object getField(String field) {
        switch (field) {
        case "parameterType":
            return getParametertype();
        default:
            throw new CatalogException("Unknown field");
        }
    }

    public int getParametertype() {
        return m_parameterType;
    }

    public void setParametertype(int value) {
        m_parameterType = value;
    }

    /**
     * The text is parsed with Integer.parseInt without trimming, so "42" stores 42 while " 42" or
     * "4.2" throws NumberFormatException.
     */
    void set(String field, String value) {
        if (field == null || value == null) {
            throw new CatalogException("Null value where it shouldn't be.");
        }
        switch (field) {
        case "parameterType":
            assert (value != null);
            m_parameterType = Integer.parseInt(value);
            break;
        default:
            throw new CatalogException("Unknown field");
        }
    }

    public void copyFields(CatalogType obj) {
        FunctionParameter copy = (FunctionParameter) obj;
        copy.m_parameterType = m_parameterType;
    }

    /**
     * Equality needs exactly the same class, so a subclass instance never matches, and the same
     * parameterType.
     */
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
        FunctionParameter other = (FunctionParameter) obj;
        if (m_parameterType != other.m_parameterType) {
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
