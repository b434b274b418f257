/*
 * Routes DR catalog serialization, table replicability checks and schema diffs to one of two
 * engines. It uses the mismatched-schema engine only when DR schema change is enabled in the
 * deployment and the protocol version is at least 9. Otherwise it uses the strict engine. The
 * enable flag is read once, when the class is first loaded, from the catalog context. The
 * replicability and diff methods also record the mismatched table set with the stats agent when
 * one exists. It also works out the lowest protocol version the local consumer partitions have
 * applied.
 */
package org.galdevo.dr2;

import java.util.Set;

import org.voltcore.utils.Pair;
import org.galdevo.StatsAgent;
import org.galdevo.StatsSelector;
import org.galdevo.GaldeVo;
import org.galdevo.VoltTable;
import org.galdevo.catalog.Catalog;
import org.galdevo.catalog.DRCatalogCommands;
import org.galdevo.catalog.DRCatalogDiffEngineMismatchedSchema;
import org.galdevo.catalog.DRCatalogDiffEngineStrict;
import org.galdevo.compiler.deploymentfile.DrType;

public class DRCatalogDiffEngineHelper {

    /**
     * Stays false if the catalog context, the DR element or its schemachange element is absent
     * when the class loads. It is never updated afterwards.
     */
    private static boolean m_drSchemaChangeEnabled = false;

    static  {
        if (GaldeVo.instance().getCatalogContext() != null) {
            DrType dr = GaldeVo.instance().getCatalogContext().getDeployment().getDr();
            if (dr != null) {
                DrType.Schemachange sc = dr.getSchemachange();
                if (sc != null) {
                    m_drSchemaChangeEnabled = dr.getSchemachange().isEnabled();
                }
            }
        }
    }

    static public DRCatalogCommands serializeCatalogCommandsForDr(Catalog catalog, int protocolVersion) {
        DRCatalogCommands drCommands;
        // For example, with schema change enabled but a peer at protocol 8, the strict engine is
        // still used.
        if (m_drSchemaChangeEnabled && (protocolVersion >= 9)) {
            drCommands = DRCatalogDiffEngineMismatchedSchema.serializeCatalogCommandsForDr(catalog,
                                                                                           protocolVersion);
        }
        else {
            drCommands = DRCatalogDiffEngineStrict.serializeCatalogCommandsForDr(catalog,
                                                                                 protocolVersion);
        }
        return drCommands;
    }

    static public Catalog deserializeCatalogCommandsForDr(final String encodedCatalogCommands) {
        // Always uses the strict engine, whatever the schema change flag or protocol version.
        return DRCatalogDiffEngineStrict.deserializeCatalogCommandsForDr(encodedCatalogCommands);
    }

    static public Catalog getDrCatalog(Catalog catalog, int protocolVersion) {
        Catalog drCatalog;
        if (m_drSchemaChangeEnabled && (protocolVersion >= 9)) {
            drCatalog = DRCatalogDiffEngineMismatchedSchema.getDrCatalog(catalog);
        }
        else {
            drCatalog = DRCatalogDiffEngineStrict.getDrCatalog(catalog);
        }
        return drCatalog;
    }

    static public String[] calculateReplicableTables(byte remoteClusterId,
                                                     Catalog drCatalog,
                                                     byte[] remoteCatalogBytes,
                                                     int protocolVersion)
    {
        Pair<String[], Set<String>> result;

        if (m_drSchemaChangeEnabled && (protocolVersion >= 9)) {
            result = DRCatalogDiffEngineMismatchedSchema.calculateReplicableTables(remoteClusterId,
                                                                                   drCatalog,
                                                                                   remoteCatalogBytes);
        }
        else {
            result = DRCatalogDiffEngineStrict.calculateReplicableTables(remoteClusterId, drCatalog, remoteCatalogBytes);
        }

        // The stats agent may be null. In that case the mismatched tables are dropped and only the
        // replicable table names are returned.
        StatsAgent statsAgent = GaldeVo.instance().getStatsAgent();
        if (statsAgent != null) {
            statsAgent.setMismatchedDRTables(remoteClusterId, result.getSecond());
        }

        return result.getFirst();
    }

    static public String[] calculateReplicableTables(byte remoteClusterId,
                                                     byte[] remoteCatalogBytes,
                                                     int protocolVersion)
    {
        Pair<String[], Set<String>> result;

        // Same engine choice as the overload above, for callers that have no local DR catalog to
        // pass.
        if (m_drSchemaChangeEnabled && (protocolVersion >= 9)) {
            result = DRCatalogDiffEngineMismatchedSchema.calculateReplicableTables(remoteClusterId,
                                                                                   remoteCatalogBytes);
        }
        else {
            result = DRCatalogDiffEngineStrict.calculateReplicableTables(remoteClusterId, remoteCatalogBytes);
        }

        StatsAgent statsAgent = GaldeVo.instance().getStatsAgent();
        if (statsAgent != null) {
            statsAgent.setMismatchedDRTables(remoteClusterId, result.getSecond());
        }

        return result.getFirst();
    }

    static public boolean doCatalogDiff(int protocolVersion,
                                        boolean isRecover,
                                        Catalog drCatalog,
                                        Catalog remoteCatalog,
                                        byte remoteClusterId,
                                        StringBuilder errbuf)
    {
        StatsAgent statsAgent = GaldeVo.instance().getStatsAgent();
        // During recovery the strict diff is always used, even when schema change is enabled and
        // the protocol allows it.
        if (m_drSchemaChangeEnabled && !isRecover && protocolVersion >= 9) {
            DRCatalogDiffEngineMismatchedSchema diff = new DRCatalogDiffEngineMismatchedSchema(drCatalog,
                                                                                               remoteCatalog,
                                                                                               remoteClusterId);
            // The mismatched tables are recorded before the support check, so stats reflect them
            // even when the diff fails.
            if (statsAgent != null) {
                statsAgent.setMismatchedDRTables(remoteClusterId, diff.getMismatchedTables());
            }
            if (!diff.supported()) {
                // The engine's own error text is followed by a fixed summary, and false tells the
                // caller the schemas cannot replicate.
                errbuf.append(diff.errors());
                errbuf.append("Inconsistent DR table schemas across clusters prevents replication of those tables.");
                return false;
            }
        }
        else {
            DRCatalogDiffEngineStrict diff = new DRCatalogDiffEngineStrict(drCatalog, remoteCatalog, remoteClusterId);
            if (statsAgent != null) {
                statsAgent.setMismatchedDRTables(remoteClusterId, diff.getMismatchedTables());
            }
            if (!diff.supported()) {
                errbuf.append(diff.errors());
                errbuf.append("Inconsistent DR table schemas across clusters prevents replication of those tables.");
                return false;
            }
        }
        return true;
    }

    static public int determineAllowedProtocolVersion(int agreedProtocolVersion)
    {
        // Starts from the current protocol version and lowers it to the minimum reported by any
        // consumer partition. For example, rows reporting 9 and 8 against a higher current version
        // give 8.
        int protocolVersion = DRProtocol.PROTOCOL_VERSION;

        // take the lowest protocol version last applied by any consumer partition
        VoltTable stat = GaldeVo.instance().getStatsAgent().getStatsAggregate(StatsSelector.DRCONSUMERPARTITION,
                StatsSelector.DRCONSUMERPARTITION
                        .interval(false),
                System.currentTimeMillis());
        if (stat != null) {
            while (stat.advanceRow()) {
                // The stat is stored as a long and narrowed to int. A negative value from any row
                // drives the minimum negative and triggers the fallback below.
                int aversion = (int) stat.getLong(DRConsumerStatsBase.DRConsumerPartitionStatsBase.DRConsumerPartition.LAST_APPLIED_DR_PROTOCOL.name());
                if (aversion < protocolVersion) {
                    protocolVersion = aversion;
                }
            }
        }

        // For a negative minimum, the agreed version is used, unless it is -1, in which case the
        // current protocol version is used.
        if (protocolVersion < 0) {
            // when the version returned by existing initiator is invalid use the agreedProtocolVersion.
            if (agreedProtocolVersion == -1) {
                protocolVersion = DRProtocol.PROTOCOL_VERSION;
            } else {
                protocolVersion = agreedProtocolVersion;
            }
        }
        return protocolVersion;
    }
}
