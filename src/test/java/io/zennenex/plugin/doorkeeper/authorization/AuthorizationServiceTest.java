/*
 * Checks the authorization service's decisions, denial messages and calls to the security client,
 * with the test itself acting as that client. Every cluster or index check is recorded in calls;
 * cluster checks pass when any requested privilege is in grants, and index checks always deny. The
 * cluster is empty and the create-index fallback is switched on, so index actions can pass only
 * through that fallback.
 */
package io.zennenex.plugin.doorkeeper.authorization;

import static org.junit.Assert.*;

import io.zennenex.plugin.doorkeeper.SecurityPlugin;
import io.zennenex.plugin.doorkeeper.audit.AuditLogCapture;
import io.zennenex.plugin.doorkeeper.audit.AuditTrailService;
import io.zennenex.plugin.doorkeeper.context.SecurityContext;
import io.zennenex.plugin.doorkeeper.thirdparty.iface.SecurityClient;
import java.net.InetAddress;
import java.util.*;
import java.util.stream.Collectors;
import org.elasticsearch.ElasticsearchSecurityException;
import org.elasticsearch.Version;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.admin.indices.create.CreateIndexRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.settings.*;
import org.elasticsearch.common.transport.InetSocketTransportAddress;
import org.elasticsearch.common.util.concurrent.ThreadContext;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.transport.TransportActionProxy;
import org.elasticsearch.transport.TransportRequest;
import org.junit.*;

public class AuthorizationServiceTest implements SecurityClient {

    private final ThreadContext threads = new ThreadContext(Settings.EMPTY);
    private final SecurityContext context = new SecurityContext(threads);
    private final Set<String> grants = new HashSet<>();
    private final List<Object> calls = new ArrayList<>();
    private final TransportRequest empty = TransportRequest.Empty.INSTANCE;
    private AuthorizationService service;

    @Before
    public void setUp() {
        ClusterSettings builtIn = new ClusterSettings(Settings.EMPTY, ClusterSettings.BUILT_IN_CLUSTER_SETTINGS);
        // This cluster service's state() is always the empty state, so the metadata holds no
        // indices or aliases.
        ClusterService cluster = new ClusterService(Settings.EMPTY, builtIn, null, () -> null) {
            public ClusterState state() {
                return ClusterState.EMPTY_STATE;
            }
        };
        ClusterSettings ours = new ClusterSettings(Settings.EMPTY, new SecurityPlugin(Settings.EMPTY).getSettings().stream()
            .filter(Setting::hasNodeScope).collect(Collectors.toSet()));
        // Turns on the fallback in which a create-index request that the index check refuses may
        // still be allowed by the cluster privilege CREATE_INDEX.
        service = new AuthorizationService(Settings.builder().put("allow.create.index.among.cluster.privilege", true).build(),
            context, this, cluster, new AuditTrailService(Settings.builder().put("audit.enable", true).build(), context, ours));
    }

    private Object authorize(String user, String action, TransportRequest request) {
        if (user != null) context.putAuthUser(user);
        Object[] outcome = new Object[1];
        // The outcome is read right after authorize returns, so the listener must have been called
        // on this thread before then; otherwise the helper returns null.
        service.authorize(action, request, ActionListener.wrap(r -> outcome[0] = "ok", e -> outcome[0] = e));
        return outcome[0];
    }

    private static String denial(Object outcome) {
        assertEquals(RestStatus.FORBIDDEN, ((ElasticsearchSecurityException) outcome).status());
        return ((Exception) outcome).getMessage();
    }

    @Test
    public void grantsWithoutClient() {
        assertEquals("ok", authorize(null, "indices:data/read/search", empty));
        // Stashing resets the thread context, which drops the user before the next case sets one.
        threads.stashContext();
        assertEquals("action [internal:foo] is unauthorized for user [bob]", denial(authorize("bob", "internal:foo", empty)));
        assertEquals("ok", authorize("bob", "internal:transport/handshake", empty));
        threads.stashContext();
        // An origin action in the context lets bob run internal:foo, which was denied without it;
        // none of these decisions consulted the client.
        context.putOriginActionIfNonExist("cluster:monitor/health");
        assertEquals("ok", authorize("bob", "internal:foo", empty));
        assertEquals("[]", calls.toString());
    }

    @Test
    public void proxiedRequestIsJudgedByItsInnerRequest() {
        DiscoveryNode target = new DiscoveryNode("remote", new InetSocketTransportAddress(InetAddress.getLoopbackAddress(), 9300), Version.CURRENT);
        String proxyAction = TransportActionProxy.getProxyAction("indices:data/read/search");
        try (AuditLogCapture audit = new AuditLogCapture()) {
            // The proxy wrapper carries a search on logs, and an audit line naming logs shows that
            // the inner request's indices were resolved.
            denial(authorize("bob", proxyAction, TransportActionProxy.wrapRequest(target, new SearchRequest("logs"))));
            assertTrue(audit.lines.get(0), audit.lines.get(0).contains("indices=[logs]"));
        }
    }

    @Test
    public void clusterActions() {
        assertEquals("action [cluster:admin/x] is unauthorized for user [bob]",
            denial(authorize("bob", "cluster:admin/x", empty)));
        grants.add("MONITOR");
        assertEquals("ok", authorize("bob", "cluster:monitor/health", empty));
        assertEquals("ok", authorize("bob", "cluster:monitor/health[x]", empty));
        assertEquals("ok", authorize("bob", "cluster:monitor/healthz", empty));
        // Four authorizations produced only three recorded checks, so one monitor call was decided
        // without asking the client; the granted ones asked for ALL or MONITOR.
        assertEquals("[[ALL], [ALL, MONITOR], [ALL, MONITOR]]", calls.toString());
        assertEquals("action [foo:bar] is unauthorized for user [bob]", denial(authorize("bob", "foo:bar", empty)));
    }

    @Test
    public void indexActions() {
        grants.add("CREATE_INDEX");
        CreateIndexRequest create = new CreateIndexRequest("new-1");
        // The index check on [new-1] with ALL, CREATE_INDEX and MANAGE fails, then the cluster
        // check on ALL and CREATE_INDEX passes through the CREATE_INDEX grant; the allowed request
        // also gets bob as its creator setting.
        assertEquals("ok", authorize("bob", "indices:admin/create", create));
        assertEquals("bob", create.settings().get("creator"));
        assertEquals("[[new-1], [ALL, CREATE_INDEX, MANAGE], [ALL, CREATE_INDEX]]", calls.toString());
        // A bulk action on a request that is not a bulk request ends in an IllegalStateException
        // passed to the listener, not in a security denial.
        assertTrue(authorize("bob", "indices:data/write/bulk", empty) instanceof IllegalStateException);
    }

    public boolean checkClusterAccess(String user, Set<String> privileges) {
        // A sorted copy makes the recorded set print in a stable order.
        calls.add(new TreeSet<>(privileges));
        return !Collections.disjoint(grants, privileges);
    }

    public boolean checkIndexAccess(String user, Set<String> indices, Set<String> privileges) {
        // Records two entries per call: the indices as given, then the sorted privileges.
        calls.addAll(Arrays.asList(indices, new TreeSet<>(privileges)));
        return false;
    }

    public boolean authenticate(String user, String password) { return false; }
    public boolean addClusterPrivilege(String user, Set<String> privileges) { return false; }
    public boolean addIndexPrivilege(String user, Set<String> indices, Set<String> privileges) { return false; }
}
