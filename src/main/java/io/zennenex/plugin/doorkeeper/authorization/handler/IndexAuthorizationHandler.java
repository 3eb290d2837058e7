/*
 * Decides whether index-level transport actions may run, and returns UNDECIDED for any action the
 * index action matcher rejects so that another handler can rule on it. Composite, bulk-translated
 * and proxy actions are granted once their request type has been checked. Scroll actions, which
 * carry no index names, are also granted. Every other request is resolved to local indices against
 * the current cluster metadata and checked through the security client. Index creation may fall
 * back on cluster privileges when a setting allows it, also checks any requested aliases, and can
 * give the creator ALL on the new indices. For shard-level bulk requests, each item is checked
 * separately, and items that are denied are aborted rather than failing the whole request.
 */
package io.zennenex.plugin.doorkeeper.authorization.handler;

import io.zennenex.plugin.doorkeeper.authorization.handler.result.AuthorizationResult;
import io.zennenex.plugin.doorkeeper.authorization.privilege.ClusterPrivilegeEnum;
import io.zennenex.plugin.doorkeeper.authorization.privilege.IndexPrivilege;
import io.zennenex.plugin.doorkeeper.authorization.privilege.IndexPrivilegeEnum;
import io.zennenex.plugin.doorkeeper.authorization.resolver.IndicesAndAliasesResolver;
import io.zennenex.plugin.doorkeeper.authorization.util.TransportProxyUtils;
import io.zennenex.plugin.doorkeeper.context.SecurityContext;
import io.zennenex.plugin.doorkeeper.exception.SecurityExceptionBuilder;
import io.zennenex.plugin.doorkeeper.setting.SecuritySetting;
import io.zennenex.plugin.doorkeeper.thirdparty.iface.SecurityClient;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.elasticsearch.action.CompositeIndicesRequest;
import org.elasticsearch.action.DocWriteRequest;
import org.elasticsearch.action.IndicesRequest;
import org.elasticsearch.action.admin.indices.alias.Alias;
import org.elasticsearch.action.admin.indices.alias.IndicesAliasesRequest;
import org.elasticsearch.action.admin.indices.create.CreateIndexRequest;
import org.elasticsearch.action.bulk.BulkItemRequest;
import org.elasticsearch.action.bulk.BulkShardRequest;
import org.elasticsearch.cluster.metadata.MetaData;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.component.AbstractComponent;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.util.set.Sets;
import org.elasticsearch.transport.TransportRequest;

public class IndexAuthorizationHandler extends AbstractComponent implements AuthorizationHandler {
    /**
     * Transport action names for the primary and replica phases of single-document index and
     * delete operations, matched by isTranslatedToBulkAction.
     */
    private static final String INDEX_SUB_REQUEST_PRIMARY = "indices:data/write/index[p]";
    private static final String INDEX_SUB_REQUEST_REPLICA = "indices:data/write/index[r]";
    private static final String DELETE_SUB_REQUEST_PRIMARY = "indices:data/write/delete[p]";
    private static final String DELETE_SUB_REQUEST_REPLICA = "indices:data/write/delete[r]";

    private final SecurityContext securityContext;
    private final SecurityClient securityClient;
    private final ClusterService clusterService;
    private final IndicesAndAliasesResolver indicesAndAliasesResolver;

    public IndexAuthorizationHandler(Settings settings, SecurityContext securityContext, SecurityClient securityClient,
                                     ClusterService clusterService) {
        super(settings);
        this.securityContext = securityContext;
        this.securityClient = securityClient;
        this.clusterService = clusterService;
        // The resolver is built from the same settings and cluster service and is shared by
        // authorize and authorizeBulkItems.
        this.indicesAndAliasesResolver = new IndicesAndAliasesResolver(settings, clusterService);
    }

    @Override
    public AuthorizationResult authorize(String action, TransportRequest request) {
        if (!IndexPrivilege.ACTION_MATCHER.test(action)) {
            return new AuthorizationResult(AuthorizationResult.Result.UNDECIDED, AuthorizationResult.Source.INDEX, action);
        }

        // Composite actions are granted at this level without any index check; a request that does
        // not implement CompositeIndicesRequest throws IllegalStateException instead of producing
        // a result.
        if (isCompositeAction(action)) {
            if (!(request instanceof CompositeIndicesRequest)) {
                throw new IllegalStateException("Composite actions must implement "
                        + CompositeIndicesRequest.class.getSimpleName() + ", "
                        + request.getClass().getSimpleName() + " doesn't");
            }
            return new AuthorizationResult(AuthorizationResult.Result.GRANTED, AuthorizationResult.Source.INDEX, action);
        } else if (isTranslatedToBulkAction(action)) {
            if (!(request instanceof CompositeIndicesRequest)) {
                throw new IllegalStateException("Bulk translated actions must implement "
                        + CompositeIndicesRequest.class.getSimpleName() + ", "
                        + request.getClass().getSimpleName() + " doesn't");
            }
            return new AuthorizationResult(AuthorizationResult.Result.GRANTED, AuthorizationResult.Source.INDEX, action);
        } else if (TransportProxyUtils.isProxyAction(action)) {
            if (!TransportProxyUtils.isProxyRequest(request)) {
                throw new IllegalStateException("originalRequest is not a proxy request: [" + request + "] "
                        + "but action: [" + action + "] is a proxy action");
            }
            return new AuthorizationResult(AuthorizationResult.Result.GRANTED, AuthorizationResult.Source.INDEX, action);
        }

        if (!(request instanceof IndicesRequest) && !(request instanceof IndicesAliasesRequest)) {
            if (isScrollRelatedAction(action)) {
                // scroll related requests belong to the indices context but don't hold index names
                return new AuthorizationResult(AuthorizationResult.Result.GRANTED, AuthorizationResult.Source.INDEX, action);
            }

            // If we get here then it means that some new API has made its way into ES and we don't know how to
            // handle it so we deny access
            assert false : "only scroll related requests are known indices api that don't support retrieving the " +
                    "indices they relate to";
            // With assertions disabled, an unknown request type that holds no index names ends
            // here as DENIED.
            return new AuthorizationResult(AuthorizationResult.Result.DENIED, AuthorizationResult.Source.INDEX, action);
        } else {
            // The metadata is read once, so the request-level resolution and every bulk item
            // resolution see the same cluster state.
            MetaData metaData = clusterService.state().metaData();

            final IndicesAndAliasesResolver.ResolvedIndices resolvedIndices = indicesAndAliasesResolver.resolve(request, metaData);
            assert !resolvedIndices.isEmpty()
                    : "every indices request needs to have its indices set thus the resolved indices must not be empty";


            // The no-indices placeholder is granted without any privilege check, and the action is
            // still recorded in the security context.
            if (resolvedIndices.isNoIndicesPlaceholder()) {
                securityContext.putGlobalHandledActionIfNonExist(action);
                return new AuthorizationResult(AuthorizationResult.Result.GRANTED, AuthorizationResult.Source.INDEX, action);
            } else {
                // Only local index names enter the privilege checks; a mutable copy is taken
                // because it is later passed on as the set of allowed bulk targets.
                Set<String> indices = new HashSet<>(resolvedIndices.getLocal());

                // Creating an index may be allowed either by index privileges or, if the setting permits it,
                // by cluster privileges.
                String authUser = securityContext.getAuthUser();
                if (IndexPrivilege.CREATE_INDEX_MATCHER.test(action)) {
                    assert request instanceof CreateIndexRequest;
                    final Set<String> indexPrivileges = IndexPrivilege.getPrivilegeNames(action);
                    // Index privileges are tried first; cluster privileges are consulted only if
                    // that check fails and the setting is enabled. For example, a user with no
                    // index privilege on "logs-1" and the setting off is denied at once.
                    if (!securityClient.checkIndexAccess(authUser, indices, indexPrivileges)) {
                        if (!SecuritySetting.ALLOW_CREATE_INDEX_AMONG_CLUSTER_PRIVILEGE_SETTING.get(settings)) {
                            return new AuthorizationResult(AuthorizationResult.Result.DENIED, AuthorizationResult.Source.INDEX, action);
                        }

                        // The names of the CREATE_INDEX and ALL cluster privileges are passed
                        // together in one checkClusterAccess call.
                        final Set<String> clusterPrivileges = new HashSet<>();
                        clusterPrivileges.add(ClusterPrivilegeEnum.CREATE_INDEX.name());
                        clusterPrivileges.add(ClusterPrivilegeEnum.ALL.name());

                        if (!securityClient.checkClusterAccess(authUser, clusterPrivileges)) {
                            return new AuthorizationResult(AuthorizationResult.Result.DENIED, AuthorizationResult.Source.INDEX, action);
                        }
                    }

                    // Check aliases access. If not authorized, deny the creation
                    Set<Alias> aliases = ((CreateIndexRequest) request).aliases();
                    // Alias names are checked together with the target indices against the
                    // privileges of the aliases action. For example, creating "logs-1" with alias
                    // "logs" checks {"logs-1", "logs"}. A denial here is reported under the
                    // aliases action, not the create action.
                    if (!aliases.isEmpty()) {
                        final Set<String> aliasesAndIndices = Sets.newHashSet(indices);
                        for (final Alias alias : aliases) {
                            aliasesAndIndices.add(alias.name());
                        }
                        final Set<String> aliasesPrivileges = IndexPrivilege.getPrivilegeNames("indices:admin/aliases");
                        if (!securityClient.checkIndexAccess(authUser, aliasesAndIndices, aliasesPrivileges)) {
                            return new AuthorizationResult(AuthorizationResult.Result.DENIED, AuthorizationResult.Source.INDEX, "indices:admin/aliases");
                        }
                    }

                    // This runs only after every create and alias check above has passed, so it
                    // never adds privileges for a request that is denied.
                    if (SecuritySetting.INDEX_CREATOR_AUTONOMY_SETTING.get(settings)) { // add requestor to the created indices
                        Set<String> privileges = new HashSet<>();
                        privileges.add(IndexPrivilegeEnum.ALL.name());
                        securityClient.addIndexPrivilege(authUser, indices, privileges);
                    }
                } else {
                    // For every non-create action, a single call checks the action's privilege
                    // names against all the resolved local indices.
                    final Set<String> indexPrivileges = IndexPrivilege.getPrivilegeNames(action);
                    if (!securityClient.checkIndexAccess(authUser, indices, indexPrivileges)) {
                        return new AuthorizationResult(AuthorizationResult.Result.DENIED, AuthorizationResult.Source.INDEX, action);
                    }
                }

                // Shard bulk requests reach this point only after the request-level check has
                // passed on all their indices; each item is then checked again by its own
                // operation type.
                if (action.equals("indices:data/write/bulk[s]")) {
                    assert request instanceof BulkShardRequest : "Action " + action + " requires " + BulkShardRequest.class + " but was " + request.getClass();

                    authorizeBulkItems((BulkShardRequest) request, metaData, indices);
                }

                // The action is recorded only on this granted path and on the placeholder path,
                // never on a denial.
                securityContext.putGlobalHandledActionIfNonExist(action);
                return new AuthorizationResult(AuthorizationResult.Result.GRANTED, AuthorizationResult.Source.INDEX, action);
            }
        }
    }

    /**
     * Checks every item of a shard bulk request against the index it writes to and aborts the items
     * the user is not allowed to write.
     */
    private void authorizeBulkItems(BulkShardRequest request, MetaData metaData, Set<String> resolvedIndicesAndAliases) {

        // Map from initial index name to actual index. This is to ensure we can support actions against an alias that
        // potentially point to multiple indices
        Map<String, String> resolvedIndexNames = new HashMap<>();

        // computeIfAbsent caches resolution per original item index name, but the privilege check
        // still runs for every item. For example, three items on alias "a" are resolved once and
        // checked three times, since their op types may differ.
        for (BulkItemRequest item : request.items()) {
            String resolvedIndex = resolvedIndexNames.computeIfAbsent(item.index(), key -> {
                IndicesAndAliasesResolver.ResolvedIndices resolvedIndices = indicesAndAliasesResolver.resolveIndicesAndAliases(item.request(),
                        metaData);
                // These IllegalArgumentExceptions are thrown from inside computeIfAbsent and
                // propagate out of authorize instead of becoming a DENIED result.
                if (resolvedIndices.getRemote().size() != 0) {
                    throw new IllegalArgumentException("Bulk item should not write to remote indices, but request writes"
                            + " to " + String.join(",", resolvedIndices.getRemote()));
                }
                if (resolvedIndices.getLocal().size() != 1) {
                    throw new IllegalArgumentException("Bulk item should write to exactly 1 index, but request writes"
                            + " to " + String.join(",", resolvedIndices.getLocal()));
                }
                String resolved = resolvedIndices.getLocal().get(0);
                // The item's concrete index must be one the request-level check already covered,
                // so no item can write outside the authorized set.
                if (!resolvedIndicesAndAliases.contains(resolved)) {
                    throw new IllegalArgumentException("Found bulk item that writes to index " + resolved + " but the request writes to" +
                            " " + resolvedIndicesAndAliases);
                }
                return resolved;
            });

            // Unauthorized items are aborted instead of failing the whole shard request
            final String action = getAction(item);
            final String authUser = securityContext.getAuthUser();
            final Set<String> indexPrivileges = IndexPrivilege.getPrivilegeNames(action);
            if (!securityClient.checkIndexAccess(authUser, Collections.singleton(resolvedIndex), indexPrivileges)) {
                // The item is aborted with a security exception and the loop continues, so the
                // allowed items in the same shard request still run.
                item.abort(resolvedIndex, SecurityExceptionBuilder.buildInvalidAuthorizationException(action, authUser));
            }
        }

    }

    /**
     * Only exact string matches count; the action names of the sub-requests of these actions are
     * not included.
     */
    private static boolean isCompositeAction(String action) {
        return action.equals("indices:data/write/bulk")
                || action.equals("indices:data/read/mget")
                || action.equals("indices:data/read/mtv")
                || action.equals("indices:data/read/msearch")
                || action.equals("indices:data/read/mpercolate")
                || action.equals("indices:data/read/msearch/template")
                || action.equals("indices:data/read/search/template")
                || action.equals("indices:data/write/reindex");
    }

    /**
     * The plain index and delete actions and their primary and replica phases are all treated as
     * translated to bulk.
     */
    private static boolean isTranslatedToBulkAction(String action) {
        return action.equals("indices:data/write/index")
                || action.equals("indices:data/write/delete")
                || action.equals(INDEX_SUB_REQUEST_PRIMARY)
                || action.equals(INDEX_SUB_REQUEST_REPLICA)
                || action.equals(DELETE_SUB_REQUEST_PRIMARY)
                || action.equals(DELETE_SUB_REQUEST_REPLICA);
    }

    /**
     * These are the only actions accepted without index names in authorize; any other request of
     * that kind is denied.
     */
    private static boolean isScrollRelatedAction(String action) {
        return action.equals("indices:data/read/scroll") ||
                action.equals("indices:data/read/search[phase/fetch/id/scroll]") ||
                action.equals("indices:data/read/search[phase/query+fetch/scroll]") ||
                action.equals("indices:data/read/search[phase/query/scroll]") ||
                action.equals("indices:data/read/search[free_context/scroll]") ||
                action.equals("indices:data/read/scroll/clear") ||
                action.equals("indices:data/read/search[clear_scroll_contexts]");
    }


    /**
     * CREATE is mapped to the same action as INDEX, so both are checked with index-write
     * privileges.
     */
    private static String getAction(BulkItemRequest bulkItemRequest) {
        final DocWriteRequest docWriteRequest = bulkItemRequest.request();
        switch (docWriteRequest.opType()) {
            case INDEX:
            case CREATE:
                return "indices:data/write/index";
            case UPDATE:
                return "indices:data/write/update";
            case DELETE:
                return "indices:data/write/delete";
        }
        // Any op type outside the four cases reaches this throw.
        throw new IllegalArgumentException("No equivalent action for opType [" + docWriteRequest.opType() + "]");
    }
}
