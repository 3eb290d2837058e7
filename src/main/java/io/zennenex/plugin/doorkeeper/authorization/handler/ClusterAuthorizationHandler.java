/*
 * Decides cluster-level actions by asking the SecurityClient whether the authenticated user holds
 * the privileges that ClusterPrivilege maps the action to. Actions outside the cluster matcher are
 * left UNDECIDED for later handlers. A granted action is also recorded in the SecurityContext as
 * the global handled action.
 */
package io.zennenex.plugin.doorkeeper.authorization.handler;

import io.zennenex.plugin.doorkeeper.authorization.handler.result.AuthorizationResult;
import io.zennenex.plugin.doorkeeper.authorization.privilege.ClusterPrivilege;
import io.zennenex.plugin.doorkeeper.context.SecurityContext;
import io.zennenex.plugin.doorkeeper.thirdparty.iface.SecurityClient;

import java.util.Set;

import org.elasticsearch.common.component.AbstractComponent;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.transport.TransportRequest;

public class ClusterAuthorizationHandler extends AbstractComponent implements AuthorizationHandler {

    private final SecurityContext securityContext;
    private final SecurityClient securityClient;

    public ClusterAuthorizationHandler(Settings settings,
                                       SecurityContext securityContext,
                                       SecurityClient securityClient) {
        super(settings);
        this.securityContext = securityContext;
        this.securityClient = securityClient;
    }

    @Override
    public AuthorizationResult authorize(String action, TransportRequest request) {
        if (ClusterPrivilege.ACTION_MATCHER.test(action)) {
            String authUser = securityContext.getAuthUser();
            // One action may map to several privilege names, and checkClusterAccess decides how
            // many of them must be held.
            Set<String> privilegeNames = ClusterPrivilege.getPrivilegeNames(action);
            if (securityClient.checkClusterAccess(authUser, privilegeNames)) {
                // Stored only if nothing is stored yet. HandledActionAuthorizationHandler then
                // grants repeats of this action and its bracketed sub-actions without asking the
                // client again.
                securityContext.putGlobalHandledActionIfNonExist(action);
                return new AuthorizationResult(AuthorizationResult.Result.GRANTED, AuthorizationResult.Source.CLUSTER, action);
            } else {
                return new AuthorizationResult(AuthorizationResult.Result.DENIED, AuthorizationResult.Source.CLUSTER, action);
            }
        }
        return new AuthorizationResult(AuthorizationResult.Result.UNDECIDED, AuthorizationResult.Source.CLUSTER, action);
    }

}
