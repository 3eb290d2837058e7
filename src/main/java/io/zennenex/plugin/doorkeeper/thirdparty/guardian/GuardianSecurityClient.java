/*
 * Adapts the Guardian client and admin APIs to SecurityClient so that the plugin can authenticate
 * users, check cluster and index privileges and grant them. The constructor loads the Guardian
 * configuration from a path, builds one admin and one client instance, and prepares a GLOBAL/ADMIN
 * permission. It then registers this node with Guardian. Both access checks append that global
 * permission, so a holder of it passes any cluster or index check. Checks and grants run inside
 * doPrivileged after a SpecialPermission check. A GuardianClientException is logged and turned
 * into false, and calls that take longer than the configured threshold are logged as warnings.
 */
package io.zennenex.plugin.doorkeeper.thirdparty.guardian;

import io.zennenex.guardian.client.GuardianAdmin;
import io.zennenex.guardian.client.GuardianAdminFactory;
import io.zennenex.guardian.client.GuardianClient;
import io.zennenex.guardian.client.GuardianClientFactory;
import io.zennenex.guardian.client.cache.CheckAccessCache;
import io.zennenex.guardian.client.impl.rest.RestClientImpl;
import io.zennenex.guardian.common.conf.GuardianConfiguration;
import io.zennenex.guardian.common.exception.GuardianClientException;
import io.zennenex.guardian.common.model.EntityPermissionVo;
import io.zennenex.guardian.common.model.PermissionVo;
import io.zennenex.plugin.doorkeeper.setting.SecuritySetting;
import io.zennenex.plugin.doorkeeper.thirdparty.iface.SecurityClient;

import java.nio.file.Path;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.elasticsearch.SpecialPermission;
import org.elasticsearch.cluster.ClusterName;
import org.elasticsearch.common.component.AbstractComponent;
import org.elasticsearch.common.network.NetworkModule;
import org.elasticsearch.common.network.NetworkService;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.discovery.zen.UnicastZenPing;

public class GuardianSecurityClient extends AbstractComponent implements SecurityClient {
    /**
     * Datasource path prefixes: permissions are addressed as [CLUSTER], as [INDEX, indexName], or
     * as [GLOBAL].
     */
    private static final String CLUSTER_DATASOURCE_PREFFIX = "CLUSTER";
    private static final String INDEX_DATASOURCE_PREFFIX = "INDEX";
    private static final String GLOBAL_DATASOURCE_PREFFIX = "GLOBAL";
    private static final String ACCESS_PERM = "ACCESS";
    private static final String ADMIN_PERM = "ADMIN";

    //guardian register
    private static final String ELASTICSEARCH = "ELASTICSEARCH";
    /**
     * Key under which the client's component name is put into the registration configs.
     */
    private static final String ELASTICSEARCH_SERVICE_ID = "elasticsearch.service.id";

    /**
     * Used only for grants; reads, checks, registration and the access cache go through
     * guardianClient.
     */
    private final GuardianAdmin guardianAdmin;
    private final GuardianClient guardianClient;

    /**
     * Built once in the constructor and appended to every checkClusterAccess and checkIndexAccess
     * list, so checkAnyAccess succeeds for a user holding GLOBAL/ADMIN whatever privileges were
     * asked for.
     */
    private final PermissionVo globalAdminPermission;
    /**
     * Security Client operations taking longer than this are logged as warnings.
     */
    private final TimeValue securityClientThreshold;

    /**
     * Construction talks to Guardian: a GuardianClientException from the factories or from
     * register is not caught and escapes to the caller.
     */
    public GuardianSecurityClient(final Settings settings, Path configPath) throws GuardianClientException {
        super(settings);

        // The resource is added before either factory is called, so both instances are built from
        // the loaded configuration.
        GuardianConfiguration guardianConfiguration = new GuardianConfiguration();
        guardianConfiguration.addResource(configPath);
        this.guardianAdmin = GuardianAdminFactory.getInstance(guardianConfiguration);
        this.guardianClient = GuardianClientFactory.getInstance(guardianConfiguration);

        //initialize the global permission for admin
        this.globalAdminPermission = new PermissionVo(guardianClient.getComponent(), Collections.singletonList(GLOBAL_DATASOURCE_PREFFIX), ADMIN_PERM);

        //the guardian security client threshold time;
        this.securityClientThreshold = SecuritySetting.GUARDIAN_SECURITY_CLIENT_THRESHOLD_TIME_SETTING.get(settings);

        //guardian startup register
        Map<String, String> configs = new HashMap<>();
        configs.put(ELASTICSEARCH_SERVICE_ID, this.guardianClient.getComponent());
        // Only the first publish host is registered; an empty list would make get(0) throw
        // IndexOutOfBoundsException.
        configs.put("service.register.host", NetworkService.GLOBAL_NETWORK_PUBLISHHOST_SETTING.get(settings).get(0));
        // The JVM's user.name property, i.e. the account that runs the node process.
        String username = System.getProperty("user.name");
        logger.info("Service {} startup username obtained: {}", this.guardianClient.getComponent(), username);
        configs.put("service.startup.user", username);
        configs.put(ClusterName.CLUSTER_NAME_SETTING.getKey(), ClusterName.CLUSTER_NAME_SETTING
                .get(settings).value());
        // The host list is stored through its toString form, e.g. "[host1, host2]", not as
        // separate entries.
        configs.put(UnicastZenPing.DISCOVERY_ZEN_PING_UNICAST_HOSTS_SETTING.getKey(), UnicastZenPing.DISCOVERY_ZEN_PING_UNICAST_HOSTS_SETTING
                .get(settings).toString());
        configs.put(NetworkModule.TRANSPORT_TYPE_SETTING.getKey(), NetworkModule.TRANSPORT_TYPE_SETTING.get(settings));
        configs.put(SecuritySetting.SECURITY_ENABLE_SETTING.getKey(), SecuritySetting.SECURITY_ENABLE_SETTING.get(settings).toString());

        // Runs on every construction with the fixed description "description" and the configs
        // gathered above.
        this.guardianClient.register(ELASTICSEARCH, this.guardianClient.getComponent(), "description", configs);
    }

    @Override
    public boolean authenticate(String username, String password) {
        try {
            // Only the remote call is timed; unlike the other operations this one is not wrapped
            // in doPrivileged.
            long startTime = System.currentTimeMillis();
            boolean result = guardianClient.authenticate(username, password);
            long timeConsumed = System.currentTimeMillis() - startTime;
            if (timeConsumed > securityClientThreshold.getMillis()) {
                logger.warn("Guardian Security Client authenticate took too much time [{}ms]!", timeConsumed);
            }
            return result;
        } catch (GuardianClientException e) {
            // Any Guardian error reads as a failed login, so callers cannot tell wrong credentials
            // from an unreachable service.
            logger.error("Authentication failed with Guardian exception!", e);
            return false;
        }
    }

    /**
     * This method checks whether the user has any permission
     * contained in privilegeNames.
     */
    @Override
    public boolean checkClusterAccess(final String username, Set<String> privilegeNames) {
        try {
            List<PermissionVo> permissionVoList = new ArrayList<>();
            for (String privilegeName : privilegeNames) {
                permissionVoList.add(new PermissionVo(guardianClient.getComponent(), Collections.singletonList(CLUSTER_DATASOURCE_PREFFIX), privilegeName));
            }
            //add the global permission in order to look up when a guardian superuser is in.
            permissionVoList.add(globalAdminPermission);

            long startTime = System.currentTimeMillis();
            boolean result = false;
            // Permission to lower the security manager to access the internal
            SecurityManager sm = System.getSecurityManager();
            if (sm != null) {
                sm.checkPermission(new SpecialPermission());
            }
            try {
                // doPrivileged lets the Guardian call run with this plugin's own permissions
                // rather than those of less-privileged callers on the stack.
                result = AccessController.doPrivileged(new PrivilegedExceptionAction<Boolean>() {
                    @Override
                    public Boolean run() throws GuardianClientException {
                        return guardianClient.checkAnyAccess(username, permissionVoList, true);
                    }
                });
            } catch (PrivilegedActionException e) {
                // run declares only GuardianClientException as a checked exception, so the cast
                // holds; unwrapping it sends it to the outer catch, which returns false.
                assert (e.getException()) instanceof GuardianClientException : "Wrapped exception must be GuardianClientException!";
                throw (GuardianClientException) e.getException();
            }
            // The elapsed time includes the permission check and the privileged call, compared
            // strictly greater than the threshold.
            long timeConsumed = System.currentTimeMillis() - startTime;
            if (timeConsumed > securityClientThreshold.getMillis()) {
                logger.warn("Guardian Security Client checkClusterAccess took too much time [{}ms]!", timeConsumed);
            }
            return result;
        } catch (GuardianClientException e) {
            logger.error("Check cluster access failed with Guardian exception!", e);
            return false;
        }
    }

    @Override
    public boolean checkIndexAccess(final String username, Set<String> indexNames, Set<String> privilegeNames) {
        try {
            for (String indexName : indexNames) {
                List<PermissionVo> permissionVoList = new ArrayList<>();
                for (String privilegeName : privilegeNames) {
                    permissionVoList.add(new PermissionVo(guardianClient.getComponent(), Arrays.asList(INDEX_DATASOURCE_PREFFIX, indexName), privilegeName));
                }
                //add the global permission in order to look up when a guardian superuser is in.
                permissionVoList.add(globalAdminPermission);

                long startTime = System.currentTimeMillis();
                boolean result = false;
                // Permission to lower the security manager to access the internal
                SecurityManager sm = System.getSecurityManager();
                if (sm != null) {
                    sm.checkPermission(new SpecialPermission());
                }
                try {
                    result = AccessController.doPrivileged(new PrivilegedExceptionAction<Boolean>() {
                        @Override
                        public Boolean run() throws GuardianClientException {
                            return guardianClient.checkAnyAccess(username, permissionVoList, true);
                        }
                    });
                } catch (PrivilegedActionException e) {
                    assert (e.getException()) instanceof GuardianClientException : "Wrapped exception must be GuardianClientException!";
                    throw (GuardianClientException) e.getException();
                }
                long timeConsumed = System.currentTimeMillis() - startTime;
                if (timeConsumed > securityClientThreshold.getMillis()) {
                    // The threshold applies to each index's check separately, not to the total
                    // across all indices.
                    logger.warn("Guardian Security Client checkIndexAccess took too much time [{}ms]!", timeConsumed);
                }

                if (!result) {
                    return false;
                }
            }
            return true;
        } catch (GuardianClientException e) {
            logger.error("Check index access failed with Guardian exception!", e);
            return false;
        }
    }

    @Override
    public boolean addClusterPrivilege(String username, Set<String> privilegeNames) {
        try {
            for (String privilegeName : privilegeNames) {
                // The permission is built with the admin's component rather than the client's.
                PermissionVo permission = new PermissionVo(guardianAdmin.getComponent(), Collections.singletonList(CLUSTER_DATASOURCE_PREFFIX), privilegeName);
                EntityPermissionVo entityPermission = EntityPermissionVo.UserPerm(username, permission);

                long startTime = System.currentTimeMillis();
                // Permission to lower the security manager to access the internal
                SecurityManager sm = System.getSecurityManager();
                if (sm != null) {
                    sm.checkPermission(new SpecialPermission());
                }
                try {
                    AccessController.doPrivileged(new PrivilegedExceptionAction<Void>() {

                        @Override
                        public Void run() throws GuardianClientException {
                            // The grant and the cache invalidation run inside the same privileged
                            // block, so the invalidation happens only after a grant that did not
                            // throw.
                            guardianAdmin.grant(entityPermission);
                            /* Refresh cache if permission changed. */
                            if (guardianClient instanceof RestClientImpl) {
                                CheckAccessCache cache = ((RestClientImpl) guardianClient).getCheckAccessCache();
                                cache.invalidate(username, permission);
                            }
                            return null;
                        }
                    });
                } catch (PrivilegedActionException e) {
                    assert (e.getException()) instanceof GuardianClientException : "Wrapped exception must be GuardianClientException!";
                    throw (GuardianClientException) e.getException();
                }
                long timeConsumed = System.currentTimeMillis() - startTime;
                if (timeConsumed > securityClientThreshold.getMillis()) {
                    logger.warn("Guardian Security Client addClusterPrivilege took too much time [{}ms]!", timeConsumed);
                }
            }
            return true;
        } catch (GuardianClientException e) {
            logger.error("Add cluster privilege failed with Guardian exception!", e);
            return false;
        }
    }

    @Override
    public boolean addIndexPrivilege(String username, Set<String> indexNames, Set<String> privilegeNames) {
        try {
            for (String indexName : indexNames) {
                for (String privilegeName : privilegeNames) {
                    PermissionVo permission = new PermissionVo(guardianAdmin.getComponent(), Arrays.asList(INDEX_DATASOURCE_PREFFIX, indexName), privilegeName);
                    final EntityPermissionVo entityPermission = EntityPermissionVo.UserPerm(username, permission);

                    long startTime = System.currentTimeMillis();
                    // Permission to lower the security manager to access the internal
                    SecurityManager sm = System.getSecurityManager();
                    if (sm != null) {
                        sm.checkPermission(new SpecialPermission());
                    }

                    try {
                        AccessController.doPrivileged(new PrivilegedExceptionAction<Void>() {

                            @Override
                            public Void run() throws GuardianClientException {
                                guardianAdmin.grant(entityPermission);
                            /* Refresh cache if permission changed. */
                                if (guardianClient instanceof RestClientImpl) {
                                    CheckAccessCache cache = ((RestClientImpl) guardianClient).getCheckAccessCache();
                                    // Clears the cached result for exactly the [INDEX, indexName]
                                    // permission just granted.
                                    cache.invalidate(username, permission);
                                }
                                return null;
                            }
                        });
                    } catch (PrivilegedActionException e) {
                        assert (e.getException()) instanceof GuardianClientException : "Wrapped exception must be GuardianClientException!";
                        throw (GuardianClientException) e.getException();
                    }
                    long timeConsumed = System.currentTimeMillis() - startTime;
                    if (timeConsumed > securityClientThreshold.getMillis()) {
                        logger.warn("Guardian Security Client addIndexPrivilege took too much time [{}ms]!", timeConsumed);
                    }
                }
            }
            // Reached only if every grant completed without a GuardianClientException.
            return true;
        } catch (GuardianClientException e) {
            logger.error("Add index privilege failed with Guardian exception!", e);
            return false;
        }
    }
}
