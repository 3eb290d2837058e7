/*
 * Grants actions already accepted in this context, using the global handled action stored in the
 * SecurityContext. An exact match, or a bracketed sub-action of that action, is GRANTED.
 * Everything else, including the case where nothing is stored, is UNDECIDED.
 */
package io.zennenex.plugin.doorkeeper.authorization.handler;

import io.zennenex.plugin.doorkeeper.authorization.handler.result.AuthorizationResult;
import io.zennenex.plugin.doorkeeper.context.SecurityContext;

import org.elasticsearch.common.component.AbstractComponent;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.transport.TransportRequest;

public class HandledActionAuthorizationHandler extends AbstractComponent implements AuthorizationHandler {

    private final SecurityContext securityContext;

    public HandledActionAuthorizationHandler(Settings settings,
                                             SecurityContext securityContext) {
        super(settings);
        this.securityContext = securityContext;
    }

    @Override
    public AuthorizationResult authorize(String action, TransportRequest request) {
        if (securityContext.globalHandledActionExist()) {
            String authAction = securityContext.getGlobalHandledAction();
            if (authAction.equals(action)) {
                return new AuthorizationResult(AuthorizationResult.Result.GRANTED, AuthorizationResult.Source.HANDLED, action);
            } else if (action.endsWith("]") && action.startsWith(authAction)) {
                // sub-actions of an already granted action, e.g. "action[s]"
                return new AuthorizationResult(AuthorizationResult.Result.GRANTED, AuthorizationResult.Source.HANDLED, action);
            } else {
                // For example, with "indices:data/read/search" stored,
                // "indices:data/read/search[phase/query]" ends with "]" and starts with it, so it
                // is granted, while "indices:data/read/get" falls through to here.
                return new AuthorizationResult(AuthorizationResult.Result.UNDECIDED, AuthorizationResult.Source.HANDLED, action);
            }
        } else {
            // With nothing stored, this handler defers to the next one.
            return new AuthorizationResult(AuthorizationResult.Result.UNDECIDED, AuthorizationResult.Source.HANDLED, action);
        }
    }
}
