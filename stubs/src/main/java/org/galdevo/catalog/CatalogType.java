/* Stands in for the server core: the base of every catalog node. */
package org.galdevo.catalog;

import java.util.List;
import java.util.Map;

import org.galdevo.capabilities.protobuf.CapabilityEnum;

public abstract class CatalogType implements Comparable<CatalogType> {

    /** The map holding this node; null for the root catalog. */
    CatalogMap<? extends CatalogType> m_parentMap;
    /** The node's name inside its parent map. */
    String m_typename;
    Catalog m_catalog;

    /** Creates the child maps; m_parentMap is set before this runs. */
    abstract void initChildMaps();

    /** Names of the child collections, sorted. */
    abstract String[] getChildCollections();

    /** Sets a field from its catalog-text form: strings quoted, a bare null for null, paths for references. */
    abstract void set(String field, String value);

    public abstract String[] getFields();

    public abstract Map<String, CapabilityEnum> getFieldsCapability();

    public abstract Map<String, CapabilityEnum> getChildCollectionsCapability();

    public abstract Object getField(String field);

    public abstract void copyFields(CatalogType obj);

    public abstract boolean isAvailable(boolean checkCapability);

    public abstract void addFieldMessage(String msg);

    public abstract List<String> getMessages();

    public String getTypeName() {
        return m_typename;
    }

    public Catalog getCatalog() {
        return m_catalog;
    }

    @SuppressWarnings("unchecked")
    public <T extends CatalogType> T getParent() {
        return m_parentMap == null ? null : (T) m_parentMap.m_parent;
    }

    /** The node's path, e.g. /clusters[cluster]/databases[database]/tables[T]. */
    public String getPath() {
        if (m_parentMap == null) {
            return "/";
        }
        String parentPath = m_parentMap.m_parent.getPath();
        return (parentPath.equals("/") ? "" : parentPath) + "/" + m_parentMap.m_name + "[" + m_typename + "]";
    }

    /** The child map of the given collection name, read through the node's getter. */
    CatalogMap<? extends CatalogType> getChildMap(String collection) {
        for (String c : getChildCollections()) {
            if (c.equals(collection)) {
                return (CatalogMap<? extends CatalogType>) getField(collection);
            }
        }
        throw new CatalogException("No child collection " + collection + " in " + getPath());
    }

    @Override
    public int compareTo(CatalogType o) {
        return getPath().compareTo(o.getPath());
    }

    @Override
    public int hashCode() {
        return m_typename == null ? 0 : m_typename.hashCode();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + getPath();
    }
}
