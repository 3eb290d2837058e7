/*
 * Rules on internal transport actions and on calls made in a system thread context. Any other call
 * gets UNDECIDED. A call that is handled is denied when its origin action is itself internal,
 * except for the handshake, and granted otherwise.
 */
package io.zennenex.plugin.doorkeeper.authorization.handler;

import io.zennenex.plugin.doorkeeper.authorization.handler.result.AuthorizationResult;
import io.zennenex.plugin.doorkeeper.authorization.privilege.InternalPrivilege;
import io.zennenex.plugin.doorkeeper.context.SecurityContext;

import org.elasticsearch.common.component.AbstractComponent;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.transport.TransportRequest;

public class InternalAuthorizationHandler extends AbstractComponent implements AuthorizationHandler {
    private final SecurityContext securityContext;

    public InternalAuthorizationHandler(Settings settings, SecurityContext securityContext) {
        super(settings);
        this.securityContext = securityContext;
    }

    @Override
    public AuthorizationResult authorize(String action, final TransportRequest request) {
        // A non-internal action running in a system context is not left undecided; it also goes
        // through the origin check below.
        if (!securityContext.getThreadContext().isSystemContext() && !isInternalAction(action)) {
            return new AuthorizationResult(AuthorizationResult.Result.UNDECIDED, AuthorizationResult.Source.INTERNAL, action);
        }

        // Internal actions may only be triggered from a non-internal origin, except for the handshake
        if (!action.equals("internal:transport/handshake") && isInternalAction(securityContext.getOriginAction())) {
            // For example, an internal action whose origin is a non-internal action is granted,
            // while the same action with an internal origin is denied.
            return new AuthorizationResult(AuthorizationResult.Result.DENIED, AuthorizationResult.Source.INTERNAL, action);
        }
        return new AuthorizationResult(AuthorizationResult.Result.GRANTED, AuthorizationResult.Source.INTERNAL, action);
    }

    private static boolean isInternalAction(String action) {
        return InternalPrivilege.ACTION_MATCHER.test(action);
    }
}
