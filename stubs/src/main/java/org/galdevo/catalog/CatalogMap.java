/* Stands in for the server core: an ordered map of catalog child nodes by name. */
package org.galdevo.catalog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CatalogMap<T extends CatalogType> implements Iterable<T> {
    final Catalog m_catalog;
    final CatalogType m_parent;
    final String m_name;
    final Class<T> m_cls;
    final int m_depth;
    private final Map<String, T> m_items = new LinkedHashMap<>();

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
        for (Map.Entry<String, T> e : m_items.entrySet()) {
            if (e.getKey().equalsIgnoreCase(name)) {
                return e.getValue();
            }
        }
        return null;
    }

    /** Adds a new child node of this map's type under the name. */
    public T add(String name) {
        if (m_items.containsKey(name)) {
            throw new CatalogException("Catalog item '" + name + "' already exists for " + m_name);
        }
        try {
            T item = m_cls.getDeclaredConstructor().newInstance();
            item.m_typename = name;
            item.m_parentMap = this;
            item.initChildMaps();
            m_items.put(name, item);
            return item;
        } catch (ReflectiveOperationException e) {
            throw new CatalogException("Cannot create " + m_cls.getSimpleName() + ": " + e);
        }
    }

    public void delete(String name) {
        m_items.remove(name);
    }

    public int size() {
        return m_items.size();
    }

    public boolean isEmpty() {
        return m_items.isEmpty();
    }

    @Override
    public Iterator<T> iterator() {
        return m_items.values().iterator();
    }

    /** Copies the nodes of the other map into this one, field by field. */
    @SuppressWarnings("unchecked")
    public void copyFrom(CatalogMap<? extends CatalogType> other) {
        m_items.clear();
        for (Map.Entry<String, ? extends CatalogType> e : other.m_items.entrySet()) {
            T copy = add(e.getKey());
            e.getValue().copyFields(copy);
        }
    }

    public List<String> getMessages() {
        List<String> messages = new ArrayList<>();
        for (T item : m_items.values()) {
            messages.addAll(item.getMessages());
        }
        return messages;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CatalogMap && ((CatalogMap<?>) o).m_items.equals(m_items);
    }

    @Override
    public int hashCode() {
        return m_items.hashCode();
    }
}
