/*
 * Builds deployment settings with a security flag, provider and users, starts a host on a catalog
 * holding one cluster and one database, and stops it. A test passes the result of deployment(),
 * filled with user() entries, to start, and must hand the returned host to stop.
 */
package org.galdevo.testutil;

import java.util.List;

import org.galdevo.CatalogContext;
import org.galdevo.GaldeVo;
import org.galdevo.RealGaldeVo;
import org.galdevo.auth.LdapConfig;
import org.galdevo.catalog.Catalog;
import org.galdevo.compiler.deploymentfile.DeploymentType;
import org.galdevo.compiler.deploymentfile.SecurityType;
import org.galdevo.compiler.deploymentfile.UsersType;
import org.galdevo.e3.E3ExportManager;

/** Starts a host (in-process ZooKeeper on 127.0.0.1) with an empty database and the given security. */
public class TestHost {
    public static DeploymentType deployment(boolean security, String provider, List<UsersType.User> users) {
        DeploymentType deployment = new DeploymentType();
        SecurityType sec = new SecurityType();
        sec.setEnabled(security);
        sec.setProvider(provider);
        deployment.setSecurity(sec);
        UsersType usersType = new UsersType();
        // The users are added to the list that getUser returns, so that list has to be the one the
        // deployment keeps.
        usersType.getUser().addAll(users);
        deployment.setUsers(usersType);
        return deployment;
    }

    public static UsersType.User user(String name, String password, String roles, Long expiresAt) {
        UsersType.User u = new UsersType.User();
        u.setName(name);
        u.setPassword(password);
        u.setRoles(roles);
        // A null expiresAt is passed through unchanged.
        u.setExpiresAt(expiresAt);
        return u;
    }

    public static RealGaldeVo start(DeploymentType deployment, LdapConfig ldap) throws Exception {
        Catalog catalog = new Catalog();
        // The cluster is added first because the database's path, /clusters[cluster], names it.
        catalog.execute("add / clusters cluster\nadd /clusters[cluster] databases database");
        RealGaldeVo host = new RealGaldeVo(0);
        host.initialize(new CatalogContext(catalog, deployment, ldap, 1, 1));
        return host;
    }

    /** Stops a host the components step ran on, with the export manager it started, if any. */
    public static void stop(RealGaldeVo host) throws Exception {
        // The export manager is static, so it is shut down and cleared to null; the next host then
        // starts without the previous host's manager.
        if (GaldeVo.getExportManager() != null) {
            ((E3ExportManager) GaldeVo.getExportManager()).shutdown();
            GaldeVo.setExportManager(null);
        }
        // The cartographer is shut down before the host itself.
        host.getCartographer().shutdown();
        host.shutdown();
    }
}
