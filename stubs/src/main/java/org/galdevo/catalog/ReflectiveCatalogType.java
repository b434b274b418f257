/*
 * Stands in for the server core: the common body of the host's own catalog node stand-ins. Fields
 * named m_<field> are the node's fields; CatalogMap fields are its child collections.
 */
package org.galdevo.catalog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.galdevo.capabilities.protobuf.CapabilityEnum;

abstract class ReflectiveCatalogType extends CatalogType {
    private final List<String> m_fieldMessages = new ArrayList<>();

    private TreeMap<String, Field> fields(boolean maps) {
        TreeMap<String, Field> result = new TreeMap<>();
        for (Class<?> c = getClass(); c != ReflectiveCatalogType.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) || !f.getName().startsWith("m_")) {
                    continue;
                }
                if (CatalogMap.class.isAssignableFrom(f.getType()) == maps) {
                    f.setAccessible(true);
                    result.put(f.getName().substring(2), f);
                }
            }
        }
        return result;
    }

    private Field field(String name) {
        Field f = fields(false).get(name);
        if (f == null) {
            throw new CatalogException("Unknown field " + name + " in " + getClass().getSimpleName());
        }
        return f;
    }

    @Override
    @SuppressWarnings({ "unchecked", "rawtypes" })
    void initChildMaps() {
        int depth = m_parentMap == null ? 0 : m_parentMap.m_depth + 1;
        for (Map.Entry<String, Field> e : fields(true).entrySet()) {
            Class<? extends CatalogType> cls = (Class<? extends CatalogType>)
                    ((ParameterizedType) e.getValue().getGenericType()).getActualTypeArguments()[0];
            try {
                e.getValue().set(this, new CatalogMap(getCatalog(), this, e.getKey(), cls, depth));
            } catch (IllegalAccessException ex) {
                throw new CatalogException(ex.getMessage(), ex);
            }
        }
    }

    @Override
    String[] getChildCollections() {
        return fields(true).keySet().toArray(new String[0]);
    }

    @Override
    public String[] getFields() {
        return fields(false).keySet().toArray(new String[0]);
    }

    @Override
    public Map<String, CapabilityEnum> getFieldsCapability() {
        return new HashMap<>();
    }

    @Override
    public Map<String, CapabilityEnum> getChildCollectionsCapability() {
        return new HashMap<>();
    }

    @Override
    public Object getField(String name) {
        try {
            Field f = fields(true).get(name);
            if (f == null) {
                f = field(name);
            }
            Object v = f.get(this);
            return v instanceof CatalogReference ? ((CatalogReference<?>) v).get() : v;
        } catch (IllegalAccessException e) {
            throw new CatalogException(e.getMessage(), e);
        }
    }

    @Override
    void set(String name, String value) {
        if (name == null || value == null) {
            throw new CatalogException("Null value where it shouldn't be.");
        }
        Field f = field(name);
        value = value.trim();
        try {
            Class<?> t = f.getType();
            if (t == int.class) {
                f.setInt(this, Integer.parseInt(value));
            } else if (t == long.class) {
                f.setLong(this, Long.parseLong(value));
            } else if (t == boolean.class) {
                f.setBoolean(this, Boolean.parseBoolean(value));
            } else if (t == String.class) {
                if (value.startsWith("null")) {
                    f.set(this, null);
                } else if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                    f.set(this, value.substring(1, value.length() - 1));
                } else {
                    throw new CatalogException("Unquoted string for " + name + ": " + value);
                }
            } else if (t == CatalogReference.class) {
                ((CatalogReference<?>) f.get(this)).setUnresolved(value.startsWith("null") ? null : value);
            } else {
                throw new CatalogException("Unsupported field type for " + name);
            }
        } catch (IllegalAccessException e) {
            throw new CatalogException(e.getMessage(), e);
        }
    }

    @Override
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public void copyFields(CatalogType obj) {
        try {
            for (Field f : fields(false).values()) {
                Object v = f.get(this);
                if (v instanceof CatalogReference) {
                    ((CatalogReference<?>) f.get(obj)).setUnresolved(((CatalogReference<?>) v).getPath());
                } else {
                    f.set(obj, v);
                }
            }
            for (Field f : fields(true).values()) {
                ((CatalogMap) f.get(obj)).copyFrom((CatalogMap) f.get(this));
            }
        } catch (IllegalAccessException e) {
            throw new CatalogException(e.getMessage(), e);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !obj.getClass().equals(getClass())) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        try {
            for (Field f : fields(false).values()) {
                if (!Objects.equals(f.get(this), f.get(obj))) {
                    return false;
                }
            }
            for (Field f : fields(true).values()) {
                if (!Objects.equals(f.get(this), f.get(obj))) {
                    return false;
                }
            }
        } catch (IllegalAccessException e) {
            throw new CatalogException(e.getMessage(), e);
        }
        return true;
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public boolean isAvailable(boolean checkCapability) {
        return true;
    }

    @Override
    public void addFieldMessage(String msg) {
        m_fieldMessages.add(msg);
    }

    @Override
    public List<String> getMessages() {
        List<String> messages = new ArrayList<>();
        try {
            for (Field f : fields(true).values()) {
                messages.addAll(((CatalogMap<?>) f.get(this)).getMessages());
            }
        } catch (IllegalAccessException e) {
            throw new CatalogException(e.getMessage(), e);
        }
        messages.addAll(m_fieldMessages);
        m_fieldMessages.clear();
        return messages;
    }
}
