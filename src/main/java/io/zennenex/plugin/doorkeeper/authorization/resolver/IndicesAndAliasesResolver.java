package io.zennenex.plugin.doorkeeper.authorization.resolver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.elasticsearch.action.DocWriteRequest;
import org.elasticsearch.action.IndicesRequest;
import org.elasticsearch.action.admin.indices.alias.IndicesAliasesRequest;
import org.elasticsearch.action.admin.indices.mapping.put.PutMappingRequest;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.cluster.metadata.AliasOrIndex;
import org.elasticsearch.cluster.metadata.IndexMetaData;
import org.elasticsearch.cluster.metadata.MetaData;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.component.AbstractComponent;
import org.elasticsearch.common.regex.Regex;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.transport.RemoteClusterAware;
import org.elasticsearch.transport.TransportRequest;

/**
 * Resolves the index names of a request to the concrete local indices it touches and the names it
 * sends to remote clusters.
 */
public class IndicesAndAliasesResolver extends AbstractComponent {

    private static final String ALL = "_all";
    private static final String NO_INDEX_PLACEHOLDER = "-*";

    public IndicesAndAliasesResolver(Settings settings, ClusterService clusterService) {
        super(settings);
    }

    /**
     * Resolves an IndicesRequest, or every action (indices and aliases) of an IndicesAliasesRequest.
     */
    public ResolvedIndices resolve(TransportRequest request, MetaData metaData) {
        Set<String> local = new LinkedHashSet<>();
        Set<String> remote = new LinkedHashSet<>();
        if (request instanceof IndicesAliasesRequest) {
            for (IndicesAliasesRequest.AliasActions action : ((IndicesAliasesRequest) request).getAliasActions()) {
                resolveNames(action.indices(), action.indicesOptions(), metaData, local, remote);
                if (action.aliases().length > 0) {
                    resolveNames(action.aliases(), action.indicesOptions(), metaData, local, remote);
                }
            }
        } else if (request instanceof PutMappingRequest && ((PutMappingRequest) request).getConcreteIndex() != null) {
            // a mapping update a shard sends for its own index names no indices, only that index
            local.add(((PutMappingRequest) request).getConcreteIndex().getName());
        } else {
            IndicesRequest indicesRequest = (IndicesRequest) request;
            resolveNames(indicesRequest.indices(), indicesRequest.indicesOptions(), metaData, local, remote);
        }
        return new ResolvedIndices(local, remote);
    }

    /**
     * Resolves the index of one bulk item, so an alias stands for the concrete index it writes to.
     */
    public ResolvedIndices resolveIndicesAndAliases(DocWriteRequest<?> request, MetaData metaData) {
        Set<String> local = new LinkedHashSet<>();
        Set<String> remote = new LinkedHashSet<>();
        resolveNames(request.indices(), request.indicesOptions(), metaData, local, remote);
        return new ResolvedIndices(local, remote);
    }

    private void resolveNames(String[] names, IndicesOptions options, MetaData metaData, Set<String> local, Set<String> remote) {
        if (names == null || names.length == 0 || (names.length == 1 && ALL.equals(names[0]))) {
            names = new String[] {"*"};
        }
        for (String name : names) {
            int separator = name.indexOf(RemoteClusterAware.REMOTE_CLUSTER_INDEX_SEPARATOR);
            AliasOrIndex aliasOrIndex = metaData.getAliasAndIndexLookup().get(name);
            if (separator > 0 && remoteClusterNames(metaData).contains(name.substring(0, separator))) {
                remote.add(name);
            } else if (Regex.isSimpleMatchPattern(name)) {
                for (Map.Entry<String, AliasOrIndex> entry : metaData.getAliasAndIndexLookup().entrySet()) {
                    if (Regex.simpleMatch(name, entry.getKey())) {
                        addIndices(entry.getValue(), options, local);
                    }
                }
            } else if (aliasOrIndex != null) {
                for (IndexMetaData index : aliasOrIndex.getIndices()) {
                    local.add(index.getIndex().getName());
                }
            } else {
                // not there yet, e.g. an index about to be created: checked by its own name
                local.add(name);
            }
        }
    }

    private static void addIndices(AliasOrIndex aliasOrIndex, IndicesOptions options, Set<String> local) {
        for (IndexMetaData index : aliasOrIndex.getIndices()) {
            boolean open = index.getState() == IndexMetaData.State.OPEN;
            if (open ? options.expandWildcardsOpen() : options.expandWildcardsClosed()) {
                local.add(index.getIndex().getName());
            }
        }
    }

    /**
     * Aliases of the remote clusters configured in the node settings or through the cluster settings API.
     */
    private Set<String> remoteClusterNames(MetaData metaData) {
        Settings merged = Settings.builder().put(settings).put(metaData.settings()).build();
        return RemoteClusterAware.REMOTE_CLUSTERS_SEEDS.getAllConcreteSettings(merged)
            .map(RemoteClusterAware.REMOTE_CLUSTERS_SEEDS::getNamespace)
            .collect(Collectors.toSet());
    }

    /**
     * The local indices and remote names a request resolved to. When its wildcards matched
     * nothing, it is the no-indices placeholder.
     */
    public static class ResolvedIndices {
        private final List<String> local;
        private final List<String> remote;

        ResolvedIndices(Set<String> local, Set<String> remote) {
            this.remote = new ArrayList<>(remote);
            this.local = local.isEmpty() && remote.isEmpty()
                ? Collections.singletonList(NO_INDEX_PLACEHOLDER) : new ArrayList<>(local);
        }

        public List<String> getLocal() {
            return local;
        }

        public List<String> getRemote() {
            return remote;
        }

        public boolean isEmpty() {
            return local.isEmpty() && remote.isEmpty();
        }

        public boolean isNoIndicesPlaceholder() {
            return local.size() == 1 && NO_INDEX_PLACEHOLDER.equals(local.get(0));
        }
    }
}
