/* Stands in for the server core: the DR catalog comparison when schema changes are allowed: the
 * tables whose schemas differ are not replicated, the others are. */
package org.galdevo.catalog;

public class DRCatalogDiffEngineMismatchedSchema extends DRCatalogDiffEngineStrict {

    public DRCatalogDiffEngineMismatchedSchema(Catalog local, Catalog remote, byte remoteClusterId) {
        super(local, remote, remoteClusterId);
        m_errors.removeIf(e -> e.contains("different schema"));
    }
}
