// Stand-in for the Guardian client library (no registry serves it): only the members the plug-in calls.
package io.zennenex.guardian.client;

import io.zennenex.guardian.common.exception.GuardianClientException;
import io.zennenex.guardian.common.model.PermissionVo;

import java.util.List;
import java.util.Map;

/** Authentication, access checks and service registration against a Guardian server. */
public interface GuardianClient {

    /** The component this client works for (key guardian.component). */
    String getComponent();

    /** True iff the user exists and the password matches. */
    boolean authenticate(String user, String password) throws GuardianClientException;

    /** True when the user holds any one of the permissions; useCache allows a cached answer. */
    boolean checkAnyAccess(String user, List<PermissionVo> permissions, boolean useCache) throws GuardianClientException;

    /** Registers a service instance with its configuration. */
    void register(String serviceType, String component, String description, Map<String, String> configs)
            throws GuardianClientException;
}
