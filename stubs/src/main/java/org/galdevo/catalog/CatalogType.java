/* Stands in for the server core: the base of every catalog node. */
package org.galdevo.catalog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.galdevo.capabilities.protobuf.CapabilityEnum;

public abstract class CatalogType implements Comparable<CatalogType> {
    /** The map that holds this node; null for the root. */
    CatalogMap<? extends CatalogType> m_parentMap;
    String m_typename;

    public Catalog getCatalog() {
        return m_parentMap == null ? null : m_parentMap.m_catalog;
    }

    public String getTypeName() {
        return m_typename;
    }

    public CatalogType getParent() {
        return m_parentMap == null ? null : m_parentMap.m_parent;
    }

    /** Creates the node's child maps once it sits in its parent map. */
    void initChildMaps() {
    }

    String[] getChildCollections() {
        return new String[0];
    }

    void set(String field, String value) {
        throw new CatalogException("Unknown field");
    }

    public String[] getFields() {
        return new String[0];
    }

    public Map<String, CapabilityEnum> getFieldsCapability() {
        return new java.util.HashMap<>();
    }

    public Map<String, CapabilityEnum> getChildCollectionsCapability() {
        return new java.util.HashMap<>();
    }

    public Object getField(String field) {
        throw new CatalogException("Unknown field");
    }

    public void copyFields(CatalogType obj) {
    }

    public boolean isAvailable(boolean checkCapability) {
        return true;
    }

    public void addFieldMessage(String msg) {
    }

    public List<String> getMessages() {
        return new ArrayList<>();
    }

    @Override
    public int compareTo(CatalogType o) {
        return String.valueOf(m_typename).compareTo(String.valueOf(o.m_typename));
    }
}
