/*
 * End-to-end checks over HTTP against one node started once for the whole class; users log in with
 * the user:user-pass passwords built by SecurityTestNode.request. Setup creates the shared indices
 * logs-1, secret with alias secret-alias, and logs-2 with alias logs. All tests use the same node,
 * so index changes and cluster setting changes made in one test remain for the others.
 */
package io.zennenex.plugin.doorkeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.zennenex.plugin.doorkeeper.audit.AuditLogCapture;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.elasticsearch.common.settings.Settings;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class SecurityPluginTest {

    private static SecurityTestNode node;

    @BeforeClass
    public static void startNode() throws Exception {
        // Extra settings that the index creation and audit tests depend on.
        node = SecurityTestNode.start("plugin", Settings.builder()
            .put("allow.create.index.among.cluster.privilege", true)
            .put("index.creator.autonomy", true)
            .put("audit.enable", true)
            .build());
        node.request("PUT", "/logs-1", "admin", null);
        node.request("PUT", "/secret", "admin", "{\"aliases\":{\"secret-alias\":{}}}");
        node.request("PUT", "/logs-2", "admin", "{\"aliases\":{\"logs\":{}}}");
    }

    @AfterClass
    public static void stopNode() throws Exception {
        node.close();
    }

    @Test
    public void restAuthentication() throws Exception {
        assertTrue(node.request("GET", "/", null, null).startsWith("401 "));
        // Each of these Authorization values must be rejected with 401, just as the missing header
        // above is.
        assertTrue(node.requestWithAuthorization("GET", "/", "Bearer abc", null).startsWith("401 "));
        assertTrue(node.requestWithAuthorization("GET", "/", "Basic !!!", null).startsWith("401 "));
        assertTrue(node.requestWithAuthorization("GET", "/", "Basic YWRtaW46d3Jvbmc=", null).startsWith("401 "));
        assertTrue(node.request("GET", "/", "admin", null).startsWith("200 "));
        // The password here contains a colon; the expected 200 shows that only the first colon
        // separates the user from the password.
        String colonInPassword = Base64.getEncoder().encodeToString("operator:operator:pass".getBytes(StandardCharsets.UTF_8));
        assertTrue(node.requestWithAuthorization("GET", "/_cluster/health", "Basic " + colonInPassword, null).startsWith("200 "));
    }

    @Test
    public void clusterHealthNeedsMonitor() throws Exception {
        assertTrue(node.request("GET", "/_cluster/health", "monitor", null).startsWith("200 "));
        assertTrue(node.request("GET", "/_cluster/health", "reader", null).startsWith("403 "));
        assertTrue(node.request("PUT", "/_template/t1", "nobody", "{\"template\":\"zzz*\"}").startsWith("403 "));
    }

    @Test
    public void searchByIndexPrivilege() throws Exception {
        assertTrue(node.request("GET", "/logs-*/_search", "reader", null).startsWith("200 "));
        assertTrue(node.request("GET", "/logs-*/_search", "nobody", null).startsWith("403 "));
        assertTrue(node.request("GET", "/logs/_search", "reader", null).startsWith("200 "));
        assertTrue(node.request("GET", "/secret-alias/_search", "reader", null).startsWith("403 "));
        // A wildcard that matches no index is answered with 200, even for a user without
        // privileges.
        assertTrue(node.request("GET", "/nomatch-*/_search", "nobody", null).startsWith("200 "));
        // The multi-search is checked item by item: logs-1 returns hits while secret fails with
        // 403 inside the same response.
        String msearch = node.request("POST", "/_msearch", "reader", "{\"index\":\"logs-1\"}\n{}\n{\"index\":\"secret\"}\n{}\n");
        assertTrue(msearch.contains("\"hits\"") && msearch.contains("\"status\":403"));
    }

    @Test
    public void indexCreation() throws Exception {
        // The result is ignored; deleting first lets the create below succeed even if books is
        // left over from an earlier run or test.
        node.request("DELETE", "/books", "admin", null);
        assertTrue(node.request("PUT", "/elsewhere", "nobody", null).startsWith("403 "));
        assertTrue(node.request("PUT", "/books", "writer", null).startsWith("200 "));
        assertTrue(node.request("GET", "/books/_settings", "admin", null).contains("\"creator\":\"writer\""));
        assertTrue(node.request("PUT", "/stuff", "creator", null).startsWith("200 "));
        assertTrue(node.request("PUT", "/stuff/doc/1", "creator", "{\"a\":1}").startsWith("201 "));
        // The creator user may create an index, but adding an alias while creating it is refused.
        assertTrue(node.request("PUT", "/stuff-2", "creator", "{\"aliases\":{\"stuffs\":{}}}").startsWith("403 "));
    }

    @Test
    public void bulkItemsAreCheckedOnTheirOwn() throws Exception {
        // The result is ignored, because books may already exist from indexCreation.
        node.request("PUT", "/books", "admin", null);
        String bulk = node.request("POST", "/_bulk", "writer", "{\"index\":{\"_index\":\"books\",\"_type\":\"doc\"}}\n{\"a\":1}\n"
            + "{\"index\":{\"_index\":\"logs-1\",\"_type\":\"doc\"}}\n{\"a\":1}\n");
        // The bulk request as a whole succeeds while its logs-1 item alone is refused.
        assertTrue(bulk, bulk.startsWith("200 ") && bulk.contains("\"status\":201") && bulk.contains("\"status\":403"));
    }

    @Test
    public void auditTrailFollowsClusterSettings() throws Exception {
        try (AuditLogCapture audit = new AuditLogCapture()) {
            node.request("GET", "/_cluster/health", "reader", null);
            // From here on the logfile keeps only AUTHENTICATION_SUCCESS events, so the second
            // health call by reader leaves no ACCESS_DENIED line; the count of 1 below checks that
            // the first denial was logged and the second was not.
            node.request("PUT", "/_cluster/settings", "admin", "{\"transient\":{\"audit.logfile.events.include\":\"AUTHENTICATION_SUCCESS\"}}");
            node.request("GET", "/_cluster/health", "reader", null);
            assertTrue(audit.lines.get(0).startsWith("[ACCESS_DENIED] user=[reader] action=[cluster:monitor/health]"));
            assertTrue(audit.lines.get(audit.lines.size() - 1).startsWith("[AUTHENTICATION_SUCCESS] user=[reader] action=[/_cluster/health]"));
            assertEquals(1, audit.lines.stream().filter(line -> line.startsWith("[ACCESS_DENIED]")).count());
        }
    }
}
