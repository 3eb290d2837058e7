// Stand-in for the Guardian client library (no registry serves it): only the members the plug-in calls.
package io.zennenex.guardian.client;

import io.zennenex.guardian.common.exception.GuardianClientException;
import io.zennenex.guardian.common.model.EntityPermissionVo;

/** Permission administration against a Guardian server. */
public interface GuardianAdmin {

    /** The component this admin works for (key guardian.component). */
    String getComponent();

    /** Grants the permission to its user. */
    void grant(EntityPermissionVo entityPermission) throws GuardianClientException;
}
