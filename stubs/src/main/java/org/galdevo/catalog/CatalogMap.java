/* Stands in for the server core: an ordered map of the catalog nodes of one child collection. */
package org.galdevo.catalog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

public class CatalogMap<T extends CatalogType> implements Iterable<T> {
    final Catalog m_catalog;
    final CatalogType m_parent;
    final String m_name;
    final Class<T> m_cls;
    final int m_depth;
    private final TreeMap<String, T> m_items = new TreeMap<>();

    public CatalogMap(Catalog catalog, CatalogType parent, String name, Class<T> cls, int depth) {
        m_catalog = catalog;
        m_parent = parent;
        m_name = name;
        m_cls = cls;
        m_depth = depth;
    }

    public T get(String name) {
        return m_items.get(name);
    }

    public T getIgnoreCase(String name) {
        for (T item : m_items.values()) {
            if (item.getTypeName().equalsIgnoreCase(name)) {
                return item;
            }
        }
        return null;
    }

    /** Adds a new child of the map's class under the name; its child maps are created at once. */
    public T add(String name) {
        if (name == null || name.isEmpty()) {
            throw new CatalogException("Catalog node without a name in " + m_name);
        }
        if (m_items.containsKey(name)) {
            throw new CatalogException("Catalog item " + name + " already exists in " + m_name);
        }
        T item;
        try {
            java.lang.reflect.Constructor<T> ctor = m_cls.getDeclaredConstructor();
            ctor.setAccessible(true);
            item = ctor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new CatalogException("Cannot create " + m_cls.getSimpleName(), e);
        }
        item.m_parentMap = this;
        item.m_typename = name;
        item.m_catalog = m_catalog;
        item.initChildMaps();
        m_items.put(name, item);
        return item;
    }

    public void delete(String name) {
        if (m_items.remove(name) == null) {
            throw new CatalogException("No catalog item " + name + " in " + m_name);
        }
    }

    public int size() {
        return m_items.size();
    }

    public boolean isEmpty() {
        return m_items.isEmpty();
    }

    public void clear() {
        m_items.clear();
    }

    public String getName() {
        return m_name;
    }

    @Override
    public Iterator<T> iterator() {
        return m_items.values().iterator();
    }

    /** Replaces the contents with copies of the other map's nodes. */
    public void copyFrom(CatalogMap<T> other) {
        m_items.clear();
        for (T item : other) {
            T copy = add(item.getTypeName());
            item.copyFields(copy);
        }
    }

    /** The messages of every child, drained as the children drain theirs. */
    public List<String> getMessages() {
        List<String> messages = new ArrayList<>();
        for (T item : m_items.values()) {
            messages.addAll(item.getMessages());
        }
        return messages;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof CatalogMap)) {
            return false;
        }
        CatalogMap<?> other = (CatalogMap<?>) obj;
        if (other.size() != size()) {
            return false;
        }
        for (T item : m_items.values()) {
            Object o = other.m_items.get(item.getTypeName());
            if (!item.equals(o)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        return m_items.keySet().hashCode();
    }

    @Override
    public String toString() {
        return m_name + m_items.keySet();
    }
}
