/*
 * Grants every action when the security context reports the system user, and otherwise returns
 * UNDECIDED so that other handlers decide.
 */
package io.zennenex.plugin.doorkeeper.authorization.handler;

import io.zennenex.plugin.doorkeeper.authorization.handler.result.AuthorizationResult;
import io.zennenex.plugin.doorkeeper.context.SecurityContext;

import org.elasticsearch.common.component.AbstractComponent;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.transport.TransportRequest;

public class SystemAuthorizationHandler extends AbstractComponent implements AuthorizationHandler {
    private final SecurityContext securityContext;

    public SystemAuthorizationHandler(Settings settings, SecurityContext securityContext) {
        super(settings);
        this.securityContext = securityContext;
    }

    @Override
    public AuthorizationResult authorize(String action, final TransportRequest request) {
        // Neither the action nor the request is inspected; the user alone decides the outcome.
        if (securityContext.isSystemUser()) {
            return new AuthorizationResult(AuthorizationResult.Result.GRANTED, AuthorizationResult.Source.SYSTEM, action);
        }

        // This handler never returns DENIED.
        return new AuthorizationResult(AuthorizationResult.Result.UNDECIDED, AuthorizationResult.Source.SYSTEM, action);
    }
}
