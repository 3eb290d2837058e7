/*
 * Chains the other authorization handlers and returns the first decisive verdict. The handlers are
 * tried in a fixed order set in the constructor, and the first GRANTED or DENIED result ends the
 * search. If every handler stays UNDECIDED, the action is denied.
 */
package io.zennenex.plugin.doorkeeper.authorization.handler;

import io.zennenex.plugin.doorkeeper.authorization.handler.result.AuthorizationResult;
import io.zennenex.plugin.doorkeeper.context.SecurityContext;
import io.zennenex.plugin.doorkeeper.thirdparty.iface.SecurityClient;

import java.util.ArrayList;
import java.util.List;

import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.component.AbstractComponent;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.transport.TransportRequest;

public class CompositeAuthorizationHandler extends AbstractComponent implements AuthorizationHandler {

    /**
     * Order matters, because earlier handlers can grant or deny before later ones are consulted.
     */
    private List<AuthorizationHandler> authorizationHandlerList = new ArrayList<>();

    public CompositeAuthorizationHandler(Settings settings,
                                         SecurityContext securityContext,
                                         SecurityClient securityClient,
                                         ClusterService clusterService) {
        super(settings);

        authorizationHandlerList.add(new SystemAuthorizationHandler(settings , securityContext));
        authorizationHandlerList.add(new InternalAuthorizationHandler(settings , securityContext));
        authorizationHandlerList.add(new HandledActionAuthorizationHandler(settings , securityContext));
        authorizationHandlerList.add(new ClusterAuthorizationHandler(settings , securityContext, securityClient));
        // For example, if the first two handlers stay undecided, a cluster action already recorded
        // as the handled action is granted by the third handler, and neither the client-backed
        // cluster check nor the index check runs.
        authorizationHandlerList.add(new IndexAuthorizationHandler(settings , securityContext, securityClient, clusterService));
    }

    @Override
    public AuthorizationResult authorize(String action, TransportRequest request){
        for (AuthorizationHandler authorizationHandler: authorizationHandlerList) {
            AuthorizationResult authorizationResult = authorizationHandler.authorize(action, request);

            switch (authorizationResult.getResult()) {
                case GRANTED:
                    return authorizationResult;
                case DENIED:
                    return authorizationResult;
                case UNDECIDED:
                    continue;
                // Any result other than GRANTED or DENIED is skipped, just like UNDECIDED.
                default:
                    continue;
            }
        }
        // Source NULL marks a denial that no handler decided.
        return new AuthorizationResult(AuthorizationResult.Result.DENIED, AuthorizationResult.Source.NULL, action);
    }

}
