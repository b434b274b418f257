/*
 * Holds one catalog task's settings as typed fields plus three maps of TaskParameter children, and
 * converts them to and from serialized text. set parses text into the fields, getField reads any
 * of them back by name, and getFields and getChildCollections give the sorted names of the scalar
 * fields and the maps. initChildMaps creates the three maps and records them in m_children. Both
 * tasks need their maps created before copyFields can copy parameters, and before getMessages can
 * collect the maps' messages ahead of those queued by addFieldMessage.
 */
package org.galdevo.catalog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.galdevo.capabilities.protobuf.CapabilityEnum;

/**
 * Represents a Task in the catalog system.
 *
 */
@SuppressWarnings("unused")
public class Task extends CatalogType {

    boolean m_enabled;

    /**
     * Starts as an empty string, but set stores null when the serialized text is the unquoted null
     * literal; the other String fields behave the same way.
     */
    String m_name = new String();

    String m_schedulerClass = new String();

    CatalogMap<TaskParameter> m_schedulerParameters;

    String m_actionGeneratorClass = new String();

    CatalogMap<TaskParameter> m_actionGeneratorParameters;

    String m_scheduleClass = new String();

    CatalogMap<TaskParameter> m_scheduleParameters;

    /**
     * Parsed with Byte.parseByte, so the text must be a decimal in -128..127; "200" throws
     * NumberFormatException.
     */
    byte m_scope;

    String m_onError = new String();

    String m_user = new String();

    /**
     * Filled by initChildMaps with the three parameter maps; getMessages walks it in that order.
     */
    private final List<CatalogMap> m_children = new ArrayList<CatalogMap>();
    /**
     * Queue of messages from addFieldMessage, emptied by each getMessages call.
     */
    private final List<String> m_fieldMessages = new ArrayList<String>();

    @Override
    void initChildMaps() {
        // Each map sits one level deeper than the map holding this task; this reads m_parentMap,
        // so the task must already be placed in a parent map when this runs.
        m_schedulerParameters = new CatalogMap<TaskParameter>(getCatalog(), this, "schedulerParameters",
                TaskParameter.class, m_parentMap.m_depth + 1);
        m_children.add(m_schedulerParameters);

        m_actionGeneratorParameters = new CatalogMap<TaskParameter>(getCatalog(), this, "actionGeneratorParameters",
                TaskParameter.class, m_parentMap.m_depth + 1);
        m_children.add(m_actionGeneratorParameters);

        m_scheduleParameters = new CatalogMap<TaskParameter>(getCatalog(), this, "scheduleParameters",
                TaskParameter.class, m_parentMap.m_depth + 1);
        m_children.add(m_scheduleParameters);

    }

    @Override
    public String[] getFields() {
        // Arrays.sort orders by char code, so uppercase sorts before lowercase: the result is
        // actionGeneratorClass, enabled, name, onError, scheduleClass, schedulerClass, scope,
        // user, with scheduleClass ahead because 'C' precedes 'r'. The parameter maps are not
        // listed here but by getChildCollections.
        final String[] retval = { "enabled", "name", "schedulerClass", "actionGeneratorClass", "scheduleClass", "scope",
                "onError", "user"
        };
        Arrays.sort(retval);
        return retval;
    }

    @Override
    public Map<String, CapabilityEnum> getFieldsCapability() {
        // No field carries a capability, so a new empty map is returned on every call and callers
        // may change it without touching the task.
        Map<String, CapabilityEnum> result = new HashMap<String, CapabilityEnum>();
        return result;
    }

    @Override
    String[] getChildCollections() {
        // Sorted the same way, giving actionGeneratorParameters, scheduleParameters,
        // schedulerParameters.
        final String[] retval = { "schedulerParameters", "actionGeneratorParameters", "scheduleParameters"
        };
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
        // Accepts both scalar field names and child collection names, returning the map itself for
        // the latter; a null name makes the switch throw NullPointerException, and any other
        // unknown name throws CatalogException.
        switch (field) {
        case "enabled":
            // The boolean and byte fields come back boxed as Boolean and Byte.
            return getEnabled();
        case "name":
            return getName();
        case "schedulerClass":
            return getSchedulerclass();
        case "schedulerParameters":
            return getSchedulerparameters();
        case "actionGeneratorClass":
            return getActiongeneratorclass();
        case "actionGeneratorParameters":
            return getActiongeneratorparameters();
        case "scheduleClass":
            return getScheduleclass();
        case "scheduleParameters":
            return getScheduleparameters();
        case "scope":
            return getScope();
        case "onError":
            return getOnerror();
        case "user":
            return getUser();
        default:
            throw new CatalogException("Unknown field");
        }
    }

    public boolean getEnabled() {
        return m_enabled;
    }

    public String getName() {
        return m_name;
    }

    public String getSchedulerclass() {
        return m_schedulerClass;
    }

    public CatalogMap<TaskParameter> getSchedulerparameters() {
        return m_schedulerParameters;
    }

    public String getActiongeneratorclass() {
        return m_actionGeneratorClass;
    }

    public CatalogMap<TaskParameter> getActiongeneratorparameters() {
        return m_actionGeneratorParameters;
    }

    public String getScheduleclass() {
        return m_scheduleClass;
    }

    public CatalogMap<TaskParameter> getScheduleparameters() {
        return m_scheduleParameters;
    }

    public byte getScope() {
        return m_scope;
    }

    public String getOnerror() {
        return m_onError;
    }

    public String getUser() {
        return m_user;
    }

    public void setEnabled(boolean value) {
        m_enabled = (boolean) value;
    }

    public void setName(String value) {
        m_name = (String) value;
    }

    public void setSchedulerclass(String value) {
        m_schedulerClass = (String) value;
    }

    public void setActiongeneratorclass(String value) {
        m_actionGeneratorClass = (String) value;
    }

    public void setScheduleclass(String value) {
        m_scheduleClass = (String) value;
    }

    public void setScope(byte value) {
        m_scope = (byte) value;
    }

    public void setOnerror(String value) {
        m_onError = (String) value;
    }

    public void setUser(String value) {
        m_user = (String) value;
    }

    @Override
    void set(String field, String value) {
        // Both arguments are checked first, so even a null value must arrive as the text null,
        // never as a Java null.
        if (field == null || value == null) {
            throw new CatalogException("Null value where it shouldn't be.");
        }

        // put the data where it belongs
        switch (field) {
        case "enabled":
            assert (value != null);
            // No trimming or checking here: "TRUE" gives true, while " true" with a leading space,
            // or "yes", gives false.
            m_enabled = (boolean) Boolean.parseBoolean(value);
            break;
        case "name":
            // String values arrive quoted. Trimming first keeps surrounding spaces from defeating
            // the quote check; text starting with null becomes a Java null, and otherwise the
            // outer quotes are dropped, so "\"nightly\"" becomes nightly. The assert checks the
            // quotes only when assertions are enabled; the substring removes the first and last
            // characters either way.
            value = value.trim();
            if (value.startsWith("null")) value = null;
            if (value != null) {
                assert (value.startsWith("\"") && value.endsWith("\""));
                value = value.substring(1, value.length() - 1);
            }
            m_name = (String) value;
            break;
        case "schedulerClass":
            value = value.trim();
            if (value.startsWith("null")) value = null;
            if (value != null) {
                assert (value.startsWith("\"") && value.endsWith("\""));
                value = value.substring(1, value.length() - 1);
            }
            m_schedulerClass = (String) value;
            break;
        case "actionGeneratorClass":
            value = value.trim();
            if (value.startsWith("null")) value = null;
            if (value != null) {
                assert (value.startsWith("\"") && value.endsWith("\""));
                value = value.substring(1, value.length() - 1);
            }
            m_actionGeneratorClass = (String) value;
            break;
        case "scheduleClass":
            value = value.trim();
            if (value.startsWith("null")) value = null;
            if (value != null) {
                assert (value.startsWith("\"") && value.endsWith("\""));
                value = value.substring(1, value.length() - 1);
            }
            m_scheduleClass = (String) value;
            break;
        case "scope":
            assert (value != null);
            // Unlike the string cases the text is not trimmed, so " 5" throws
            // NumberFormatException, as does anything outside -128..127.
            m_scope = (byte) Byte.parseByte(value);
            break;
        case "onError":
            value = value.trim();
            if (value.startsWith("null")) value = null;
            if (value != null) {
                assert (value.startsWith("\"") && value.endsWith("\""));
                value = value.substring(1, value.length() - 1);
            }
            m_onError = (String) value;
            break;
        case "user":
            value = value.trim();
            if (value.startsWith("null")) value = null;
            if (value != null) {
                assert (value.startsWith("\"") && value.endsWith("\""));
                value = value.substring(1, value.length() - 1);
            }
            m_user = (String) value;
            break;
        default:
            throw new CatalogException("Unknown field");
        }
    }

    @Override
    public void copyFields(CatalogType obj) {
        // Throws ClassCastException unless obj is a Task. Scalars and strings are assigned
        // directly, so both tasks end up holding the same String objects.
        Task other = (Task) obj;
        other.m_enabled = m_enabled;
        other.m_name = m_name;
        other.m_schedulerClass = m_schedulerClass;
        // Each parameter map is handed to copyFrom on the target's own map, so initChildMaps must
        // already have run on the target or this dereferences null.
        other.m_schedulerParameters.copyFrom((CatalogMap<TaskParameter>) m_schedulerParameters);
        other.m_actionGeneratorClass = m_actionGeneratorClass;
        other.m_actionGeneratorParameters.copyFrom((CatalogMap<TaskParameter>) m_actionGeneratorParameters);
        other.m_scheduleClass = m_scheduleClass;
        other.m_scheduleParameters.copyFrom((CatalogMap<TaskParameter>) m_scheduleParameters);
        other.m_scope = m_scope;
        other.m_onError = m_onError;
        other.m_user = m_user;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Requires the exact same runtime class, so an instance of a subclass never equals a Task.
        if (!(obj.getClass().equals(this.getClass()))) {
            return false;
        }
        if (obj == this) {
            return true;
        }

        boolean retval = true;
        final Task other = (Task) obj;

        // Primitive fields return false at once; reference fields fold into retval, which turns
        // false when only one side is null, before equals is ever called on them.
        if (m_enabled != other.m_enabled) {
            return false;
        }

        retval = retval && ((m_name == null) == (other.m_name == null));
        if (m_name != null) {
            retval = retval && (m_name.equals(other.m_name));
        }

        retval = retval && ((m_schedulerClass == null) == (other.m_schedulerClass == null));
        if (m_schedulerClass != null) {
            retval = retval && (m_schedulerClass.equals(other.m_schedulerClass));
        }

        retval = retval && ((m_schedulerParameters == null) == (other.m_schedulerParameters == null));
        if (m_schedulerParameters != null) {
            retval = retval && (m_schedulerParameters.equals(other.m_schedulerParameters));
        }

        retval = retval && ((m_actionGeneratorClass == null) == (other.m_actionGeneratorClass == null));
        if (m_actionGeneratorClass != null) {
            retval = retval && (m_actionGeneratorClass.equals(other.m_actionGeneratorClass));
        }

        retval = retval && ((m_actionGeneratorParameters == null) == (other.m_actionGeneratorParameters == null));
        if (m_actionGeneratorParameters != null) {
            retval = retval && (m_actionGeneratorParameters.equals(other.m_actionGeneratorParameters));
        }

        retval = retval && ((m_scheduleClass == null) == (other.m_scheduleClass == null));
        if (m_scheduleClass != null) {
            retval = retval && (m_scheduleClass.equals(other.m_scheduleClass));
        }

        retval = retval && ((m_scheduleParameters == null) == (other.m_scheduleParameters == null));
        if (m_scheduleParameters != null) {
            retval = retval && (m_scheduleParameters.equals(other.m_scheduleParameters));
        }

        if (m_scope != other.m_scope) {
            return false;
        }

        retval = retval && ((m_onError == null) == (other.m_onError == null));
        if (m_onError != null) {
            retval = retval && (m_onError.equals(other.m_onError));
        }

        retval = retval && ((m_user == null) == (other.m_user == null));
        if (m_user != null) {
            retval = retval && (m_user.equals(other.m_user));
        }

        return retval;
    }

    @Override
    public boolean isAvailable(boolean checkCapability) {
        // Ignores checkCapability and reports every task as available.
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
        // Child map messages come first, in m_children order, then this task's own; the own queue
        // is cleared after copying, so a second call with no new addFieldMessage calls adds none
        // of those again.
        List<String> messages = new ArrayList<String>();
        for (CatalogMap m : m_children) {
            messages.addAll(m.getMessages());
        }
        messages.addAll(m_fieldMessages);
        m_fieldMessages.clear();
        return messages;
    }
}
