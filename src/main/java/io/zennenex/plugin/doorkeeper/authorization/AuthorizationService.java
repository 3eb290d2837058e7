/*
 * Decides whether a transport action may run for the current user and reports the verdict to an
 * ActionListener. Before delegating, it falls back to the system user when no user was
 * authenticated. It also unwraps shard-level and proxied requests to the request that carries the
 * real content, and records the originating action in the SecurityContext. The
 * CompositeAuthorizationHandler built in the constructor gives the verdict, which is then audited
 * and, for index creation, stamped into the new index's settings.
 */
package io.zennenex.plugin.doorkeeper.authorization;

import io.zennenex.plugin.doorkeeper.audit.AuditTrailService;
import io.zennenex.plugin.doorkeeper.authorization.handler.AuthorizationHandler;
import io.zennenex.plugin.doorkeeper.authorization.handler.CompositeAuthorizationHandler;
import io.zennenex.plugin.doorkeeper.authorization.handler.result.AuthorizationResult;
import io.zennenex.plugin.doorkeeper.authorization.privilege.IndexPrivilege;
import io.zennenex.plugin.doorkeeper.authorization.util.TransportProxyUtils;
import io.zennenex.plugin.doorkeeper.context.SecurityContext;
import io.zennenex.plugin.doorkeeper.exception.SecurityExceptionBuilder;
import io.zennenex.plugin.doorkeeper.setting.SecuritySetting;
import io.zennenex.plugin.doorkeeper.thirdparty.iface.SecurityClient;

import org.elasticsearch.ElasticsearchSecurityException;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.admin.indices.create.CreateIndexRequest;
import org.elasticsearch.action.support.replication.TransportReplicationAction;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.component.AbstractComponent;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.transport.TransportActionProxy;
import org.elasticsearch.transport.TransportRequest;

/**
 * <p>
 * AuthorizationService
 * </p>
 *
 */
public class AuthorizationService extends AbstractComponent {

    private final SecurityContext securityContext;
    /**
     * Built here rather than passed in, and it shares this service's SecurityContext with every
     * handler it contains.
     */
    private final AuthorizationHandler authorizationHandler;
    private final AuditTrailService auditTrailService;


    public AuthorizationService(Settings settings,
                                SecurityContext securityContext,
                                SecurityClient securityClient,
                                ClusterService clusterService,
                                AuditTrailService auditTrailService) {
        super(settings);

        this.securityContext = securityContext;
        this.authorizationHandler = new CompositeAuthorizationHandler(settings, this.securityContext,
                securityClient, clusterService);

        this.auditTrailService = auditTrailService;

    }

    /**
     * The listener gets onResponse only on a grant; denials, unexpected results and handler
     * exceptions go to onFailure. The proxy mismatch check, however, throws IllegalStateException
     * straight to the caller.
     */
    public void authorize(String action, TransportRequest request, ActionListener<Void> authListener) throws ElasticsearchSecurityException {
        // Without an authenticated user the request is attributed to the system user, so the
        // handlers and audit calls below see a user.
        if (!securityContext.authUserExist()) {
            securityContext.putSystemUser();
        }

        // Shard-level replication requests wrap the original request, and the handlers are given
        // the inner one.
        if (request instanceof TransportReplicationAction.ConcreteShardRequest) {
            request = ((TransportReplicationAction.ConcreteShardRequest<?>) request).getRequest();
        } else {
            TransportRequest originalRequest = TransportActionProxy.unwrapRequest(request);
            // A request wrapped by the transport proxy must arrive under a proxy action name;
            // otherwise it is rejected before any handler runs.
            if (TransportProxyUtils.isProxyRequest(request) && !TransportProxyUtils.isProxyAction(action)) {
                throw new IllegalStateException(
                        "originalRequest is a proxy request for: [" + originalRequest + "] but action: [" + action
                                + "] isn't");
            }
            request = originalRequest;
        }

        // Only the first action seen in this context is kept as the origin, so later actions in
        // the same context do not replace it.
        securityContext.putOriginActionIfNonExist(action);
        String authUser = securityContext.getAuthUser();

        try {
            AuthorizationResult authorizationResult = authorizationHandler.authorize(action, request);
            switch (authorizationResult.getResult()) {
                case GRANTED:
                    // Grants from the system, internal and handled-action sources are not audited;
                    // only grants decided by the other handlers, such as the cluster and index
                    // checks, are recorded.
                    if (!AuthorizationResult.Source.SYSTEM.equals(authorizationResult.getSource()) &&
                            !AuthorizationResult.Source.INTERNAL.equals(authorizationResult.getSource()) &&
                            !AuthorizationResult.Source.HANDLED.equals(authorizationResult.getSource())){
                        auditTrailService.accessGranted(authUser, authorizationResult.getAction(), request);
                    }
                    // record the creating user in the new index's settings
                    if (IndexPrivilege.CREATE_INDEX_MATCHER.test(action)){
                        ((CreateIndexRequest)request).settings(Settings.builder().put(((CreateIndexRequest)request).settings()).put(SecuritySetting.INDEX_CREATOR, authUser));
                    }
                    authListener.onResponse(null);
                    break;
                case DENIED:
                    auditTrailService.accessDenied(authUser, authorizationResult.getAction(), request);
                    authListener.onFailure(SecurityExceptionBuilder.buildInvalidAuthorizationException(
                            authorizationResult.getAction(),
                            securityContext.getAuthUser()));
                    break;
                // Any other result, such as UNDECIDED, is treated as a failure rather than a
                // grant.
                default:
                    authListener.onFailure(new IllegalStateException("Authorization result should be GRANTED or DENIED!"));
            }
        } catch (Exception e) {
            // Exceptions from the handlers, or from the cast above, are audited as a denial of the
            // raw action name and then passed to the listener.
            auditTrailService.accessDenied(authUser, action, request);
            authListener.onFailure(e);
        }
    }
}
