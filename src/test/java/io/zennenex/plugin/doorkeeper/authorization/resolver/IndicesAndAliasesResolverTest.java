/*
 * Checks how request names resolve against fixed metadata in which logs-1 and logs-2 share alias
 * logs, logs-2 also has alias cur, and old-1 is closed. resolve() sorts the local names and
 * appends the remote list after a bar, so each case compares as one string.
 */
package io.zennenex.plugin.doorkeeper.authorization.resolver;

import static org.elasticsearch.action.admin.indices.alias.IndicesAliasesRequest.AliasActions.add;
import static org.elasticsearch.action.admin.indices.alias.IndicesAliasesRequest.AliasActions.removeIndex;
import static org.elasticsearch.action.support.IndicesOptions.fromOptions;
import static org.junit.Assert.*;

import java.util.TreeSet;
import org.elasticsearch.Version;
import org.elasticsearch.action.admin.indices.alias.IndicesAliasesRequest;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.cluster.metadata.*;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.transport.TransportRequest;
import org.junit.Test;

public class IndicesAndAliasesResolverTest {

    private final MetaData metaData = MetaData.builder()
        .put(index("logs-1").putAlias(AliasMetaData.builder("logs")))
        .put(index("logs-2").putAlias(AliasMetaData.builder("logs")).putAlias(AliasMetaData.builder("cur")))
        .put(index("old-1").state(IndexMetaData.State.CLOSE)).build();
    /**
     * This field is not final because the remote test swaps in a resolver with a remote cluster
     * configured.
     */
    private IndicesAndAliasesResolver resolver = new IndicesAndAliasesResolver(Settings.EMPTY, null);

    private static IndexMetaData.Builder index(String name) {
        return IndexMetaData.builder(name).settings(Settings.builder().put("index.version.created", Version.CURRENT))
            .numberOfShards(1).numberOfReplicas(0);
    }

    private String resolve(TransportRequest request) {
        IndicesAndAliasesResolver.ResolvedIndices resolved = resolver.resolve(request, metaData);
        return String.join(",", new TreeSet<>(resolved.getLocal())) + "|" + resolved.getRemote();
    }

    @Test
    public void localNames() {
        // '*' matches every index and alias key, aliases expand to their indices, and duplicates
        // collapse; old-1 is left out because the default search options expand only open indices,
        // while expanding closed indices as well adds it.
        assertEquals("logs-1,logs-2|[]", resolve(new SearchRequest("*")));
        assertEquals("logs-1,logs-2,old-1|[]", resolve(new SearchRequest("*").indicesOptions(fromOptions(true, true, true, true))));
        assertEquals("logs-1,logs-2|[]", resolve(new SearchRequest("logs")));
        assertEquals("logs-1,logs-2|[]", resolve(new SearchRequest("_all")));
        assertEquals("logs-1,logs-2|[]", resolve(new SearchRequest()));
        // Exact names skip the open-state check: the unknown new-1 is kept by name and the closed
        // old-1 is kept as given.
        assertEquals("new-1,old-1|[]", resolve(new SearchRequest("new-1", "old-1")));
        assertTrue(resolver.resolve(new SearchRequest("nomatch-*"), metaData).isNoIndicesPlaceholder());
        assertEquals("logs-2|[]", resolve(new IndicesAliasesRequest().addAliasAction(add().index("logs-2").alias("cur"))));
        // The index pattern expands through the action's options, and the alias new, which does
        // not exist yet, is added by name.
        assertEquals("logs-1,logs-2,new|[]", resolve(new IndicesAliasesRequest().addAliasAction(add().index("logs-*").alias("new"))));
        assertEquals("logs-2|[]", resolve(new IndicesAliasesRequest().addAliasAction(removeIndex().index("logs-2"))));
        // An index request on alias cur resolves to its one index, logs-2.
        assertEquals("[logs-2]", resolver.resolveIndicesAndAliases(new IndexRequest("cur"), metaData).getLocal().toString());
    }

    @Test
    public void remoteNamesNeedConfiguredCluster() {
        assertEquals("logs-1,logs-2,remote:idx|[]", resolve(new SearchRequest("remote:idx", "logs")));
        resolver = new IndicesAndAliasesResolver(Settings.builder().put("search.remote.remote.seeds", "127.0.0.1:9300").build(), null);
        // Once search.remote.remote.seeds is set, remote becomes a configured cluster and
        // remote:idx moves to the remote list, while the unconfigured prefix other stays local.
        assertEquals("logs-1,logs-2|[remote:idx]", resolve(new SearchRequest("remote:idx", "logs")));
        assertEquals("other:idx|[]", resolve(new SearchRequest("other:idx")));
        // Local resolves to nothing here, yet it gets no placeholder because the remote list is
        // non-empty.
        assertEquals("|[remote:idx]", resolve(new SearchRequest("remote:idx")));
    }
}
