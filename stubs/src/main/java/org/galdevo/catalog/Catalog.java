/* Stands in for the server core: the root of the catalog tree. */
package org.galdevo.catalog;

public class Catalog extends CatalogType {
    final CatalogMap<Cluster> m_clusters;

    public Catalog() {
        m_clusters = new CatalogMap<>(this, this, "clusters", Cluster.class, 1);
    }

    @Override
    public Catalog getCatalog() {
        return this;
    }

    public CatalogMap<Cluster> getClusters() {
        return m_clusters;
    }
}
