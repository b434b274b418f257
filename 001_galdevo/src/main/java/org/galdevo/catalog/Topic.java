/*
 * Catalog node describing a topic: eleven scalar settings plus one child collection of Property
 * entries, reachable through typed getters and setters and through string-keyed access. The string
 * path runs through set, which parses text into each field, and getField, which sends names to the
 * typed getters; getFields and getChildCollections supply the sorted names that drive those calls.
 * m_properties stays null until initChildMaps runs, so getProperties returns null before then and
 * copyFields needs the target's map to exist. Validation messages collect in a per-object buffer,
 * and getMessages drains them together with those of the child maps.
 */
package org.galdevo.catalog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.galdevo.capabilities.protobuf.CapabilityEnum;

/**
 * Information about a topic/stream
 *
 */
public class Topic extends CatalogType {

    /**
     * Every child collection of this node, in registration order; getMessages walks it, so a map
     * not added here contributes no messages.
     */
    private final List<CatalogMap> m_children = new ArrayList<CatalogMap>();
    /**
     * Messages added via addFieldMessage; they stay until the next getMessages call empties the
     * list.
     */
    private final List<String> m_fieldMessages = new ArrayList<>();

    boolean m_isOpaque;
    boolean m_isSingle;
    int m_consumerKeySchemaId;
    int m_consumerValueSchemaId;
    /**
     * String settings start as empty strings rather than null, but set can later store null when
     * its input begins with the text null.
     */
    String m_streamName = new String();
    String m_procedureName = new String();
    int m_retentionPolicy;
    int m_retentionLimit;
    int m_priority;
    String m_retentionUnit = new String();
    String m_roles = new String();
    CatalogMap<Property> m_properties;

    @Override
    void initChildMaps() {
        // The new map sits one level deeper than the map holding this topic, so m_parentMap must
        // already be assigned when this runs or it throws NullPointerException.
        m_properties = new CatalogMap<Property>(getCatalog(), this, "properties",
                Property.class, m_parentMap.m_depth + 1);
        m_children.add(m_properties);
    }

    @Override
    public String[] getFields() {

        // Only scalar settings are listed; properties is reported by getChildCollections instead.
        // A fresh array is built and sorted on each call, so callers may modify it.
        String[] arr = { "isOpaque", "isSingle", "consumerKeySchemaId", "consumerValueSchemaId",
                "streamName", "procedureName", "retentionPolicy", "retentionLimit", "priority",
                "retentionUnit", "roles" };
        Arrays.sort(arr);
        return arr;
    }

    @Override
    public Map<String, CapabilityEnum> getFieldsCapability() {
        // No field carries a capability requirement, so the map is always empty; a new mutable map
        // is returned each time.
        Map<String, CapabilityEnum> result = new HashMap<>();
        return result;
    }

    @Override
    String[] getChildCollections() {
        String[] arr = {"properties"};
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
        // Switching on a null name throws NullPointerException before any case is tried. The
        // properties case returns the child map even though that name is absent from getFields.
        switch (field) {
            case "isOpaque":
                return getIsopaque();
            case "isSingle":
                return getIssingle();
            case "consumerKeySchemaId":
                return getConsumerkeyschemaid();
            case "consumerValueSchemaId":
                return getConsumervalueschemaid();
            case "streamName":
                return getStreamname();
            case "procedureName":
                return getProcedurename();
            case "retentionPolicy":
                return getRetentionpolicy();
            case "retentionLimit":
                return getRetentionlimit();
            case "priority":
                return getPriority();
            case "retentionUnit":
                return getRetentionunit();
            case "roles":
                return getRoles();
            case "properties":
                return getProperties();
        }
        throw new CatalogException("Unknown field");
    }

    public boolean getIsopaque() {
        return m_isOpaque;
    }

    public boolean getIssingle() {
        return m_isSingle;
    }

    public int getConsumerkeyschemaid() {
        return m_consumerKeySchemaId;
    }

    public int getConsumervalueschemaid() {
        return m_consumerValueSchemaId;
    }

    public String getStreamname() {
        return m_streamName;
    }

    public String getProcedurename() {
        return m_procedureName;
    }

    public int getRetentionpolicy() {
        return m_retentionPolicy;
    }

    public int getRetentionlimit() {
        return m_retentionLimit;
    }

    public int getPriority() {
        return m_priority;
    }

    public String getRetentionunit() {
        return m_retentionUnit;
    }

    public String getRoles() {
        return m_roles;
    }

    public CatalogMap<Property> getProperties() {
        return m_properties;
    }

    public void setIsopaque(boolean value) {
        m_isOpaque = value;
    }

    public void setIssingle(boolean value) {
        m_isSingle = value;
    }

    public void setConsumerkeyschemaid(int value) {
        m_consumerKeySchemaId = value;
    }

    public void setConsumervalueschemaid(int value) {
        m_consumerValueSchemaId = value;
    }

    public void setStreamname(String value) {
        m_streamName = value;
    }

    public void setProcedurename(String value) {
        m_procedureName = value;
    }

    public void setRetentionpolicy(int value) {
        m_retentionPolicy = value;
    }

    public void setRetentionlimit(int value) {
        m_retentionLimit = value;
    }

    public void setPriority(int value) {
        m_priority = value;
    }

    public void setRetentionunit(String value) {
        m_retentionUnit = value;
    }

    public void setRoles(String value) {
        m_roles = value;
    }

    @Override
    void set(String field, String value) {
        // Both arguments are checked here, so every case below may assume a non-null value; a null
        // of either kind ends in CatalogException.
        if ((value == null) || (field == null))
            throw new CatalogException("Null value where it shouldn't be.");

        switch (field) {
            case "isOpaque":
                assert (value != null);
                // Boolean.parseBoolean yields true only for true in any letter case; any other
                // text, such as yes or 1, sets false without error.
                m_isOpaque = Boolean.parseBoolean(value);
                break;
            case "isSingle":
                assert (value != null);
                m_isSingle = Boolean.parseBoolean(value);
                break;
            case "consumerKeySchemaId":
                assert (value != null);
                // Non-numeric text makes Integer.parseInt throw NumberFormatException and leaves
                // the field unchanged.
                m_consumerKeySchemaId = Integer.parseInt(value);
                break;
            case "consumerValueSchemaId":
                assert (value != null);
                m_consumerValueSchemaId = Integer.parseInt(value);
                break;
            case "streamName":
                // strip quotes if necessary
                value = value.trim();
                // After trimming, any text starting with null maps to a null name. Otherwise the
                // first and last characters are dropped, e.g. "orders" in quotes with spaces
                // around becomes orders; the assert checks the quotes only when assertions are
                // enabled, and input shorter than two characters makes substring throw
                // StringIndexOutOfBoundsException.
                if (value.startsWith("null"))
                    value = null;
                if (value != null) {
                    assert (value.startsWith("\"") && value.endsWith("\""));
                    value = value.substring(1, value.length() - 1);
                }
                m_streamName = value;
                break;
            case "procedureName":
                // strip quotes if necessary
                value = value.trim();
                // Same null-and-quote handling as streamName, so a procedure name can end up null
                // even though it starts out empty.
                if (value.startsWith("null"))
                    value = null;
                if (value != null) {
                    assert (value.startsWith("\"") && value.endsWith("\""));
                    value = value.substring(1, value.length() - 1);
                }
                m_procedureName = value;
                break;
            case "retentionPolicy":
                assert (value != null);
                // Retention policy, limit and priority are stored as raw parsed integers, with no
                // range check, so negative numbers are accepted.
                m_retentionPolicy = Integer.parseInt(value);
                break;
            case "retentionLimit":
                assert (value != null);
                m_retentionLimit = Integer.parseInt(value);
                break;
            case "priority":
                assert (value != null);
                m_priority = Integer.parseInt(value);
                break;
            case "retentionUnit":
                // strip quotes if necessary
                value = value.trim();
                // Same null-and-quote handling as streamName; the unit is kept as free text.
                if (value.startsWith("null"))
                    value = null;
                if (value != null) {
                    assert (value.startsWith("\"") && value.endsWith("\""));
                    value = value.substring(1, value.length() - 1);
                }
                m_retentionUnit = value;
                break;
            case "roles":
                // strip quotes if necessary
                value = value.trim();
                // Same null-and-quote handling as streamName; roles stay one unparsed string.
                if (value.startsWith("null"))
                    value = null;
                if (value != null) {
                    assert (value.startsWith("\"") && value.endsWith("\""));
                    value = value.substring(1, value.length() - 1);
                }
                m_roles = value;
                break;
            // profile is accepted and ignored, so it stores nothing, and it is neither listed by
            // getFields nor readable through getField.
            case "profile":
                break;
            default:
                throw new CatalogException("Unknown field");
        }
    }

    @Override
    public void copyFields(CatalogType obj) {
        // A non-Topic argument fails this cast with ClassCastException. Strings are copied as
        // shared references, which is enough because Java strings are immutable.
        Topic other = (Topic) obj;

        other.m_isOpaque = this.m_isOpaque;
        other.m_isSingle = this.m_isSingle;
        other.m_consumerKeySchemaId = this.m_consumerKeySchemaId;
        other.m_consumerValueSchemaId = this.m_consumerValueSchemaId;
        other.m_streamName = this.m_streamName;
        other.m_procedureName = this.m_procedureName;
        other.m_retentionPolicy = this.m_retentionPolicy;
        other.m_retentionLimit = this.m_retentionLimit;
        other.m_priority = this.m_priority;
        other.m_retentionUnit = this.m_retentionUnit;
        other.m_roles = this.m_roles;
        // The target's properties map is not replaced but filled via copyFrom, so the target's
        // initChildMaps must already have run.
        other.m_properties.copyFrom(m_properties);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null)
            return false;
        // An exact class match is required, so an instance of a subclass never equals a plain
        // Topic.
        if (obj.getClass().equals(getClass()) == false)
            return false;
        if (obj == this)
            return true;

        Topic other = (Topic) obj;

        if (this.m_isOpaque != other.m_isOpaque)
            return false;
        if (this.m_isSingle != other.m_isSingle)
            return false;
        if (this.m_consumerKeySchemaId != other.m_consumerKeySchemaId)
            return false;
        if (this.m_consumerValueSchemaId != other.m_consumerValueSchemaId)
            return false;
        // Each string is compared null-aware: both null counts as equal, one null as different,
        // otherwise String.equals decides. Field messages and the child list play no part in
        // equality.
        if ((this.m_streamName == null) != (other.m_streamName == null))
            return false;
        if ((this.m_streamName != null) && (this.m_streamName.equals(other.m_streamName) == false))
            return false;
        if ((this.m_procedureName == null) != (other.m_procedureName == null))
            return false;
        if ((this.m_procedureName != null) &&
                (this.m_procedureName.equals(other.m_procedureName) == false))
            return false;
        if (this.m_retentionPolicy != other.m_retentionPolicy)
            return false;
        if (this.m_retentionLimit != other.m_retentionLimit)
            return false;
        if (this.m_priority != other.m_priority)
            return false;
        if ((this.m_retentionUnit == null) != (other.m_retentionUnit == null))
            return false;
        if ((this.m_retentionUnit != null) &&
                (this.m_retentionUnit.equals(other.m_retentionUnit) == false))
            return false;
        if ((this.m_roles == null) != (other.m_roles == null))
            return false;
        if ((this.m_roles != null) && (this.m_roles.equals(other.m_roles) == false))
            return false;
        if ((this.m_properties == null) != (other.m_properties == null))
            return false;
        // Equality of the properties collections is left to CatalogMap.equals.
        if ((this.m_properties != null) && (this.m_properties.equals(other.m_properties) == false))
            return false;
        return true;
    }

    @Override
    public boolean isAvailable(boolean checkCapability) { return true; }

    @Override
    public void addFieldMessage(String msg) { m_fieldMessages.add(msg); }

    @Override
    public List<String> getMessages() {
        // Child map messages come first, then this node's own field messages, in insertion order.
        List<String> messages = new ArrayList<>();
        for (CatalogMap m : m_children) {
            messages.addAll(m.getMessages());
        }
        messages.addAll(m_fieldMessages);
        // Clearing the buffer means each field message is returned by one call only; a second call
        // without new messages returns only what the child maps report.
        m_fieldMessages.clear();
        return messages;
    }
}
