package io.zennenex.plugin.doorkeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.elasticsearch.common.settings.Settings;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class SecurityPluginTest {

    private static SecurityTestNode node;

    @BeforeClass
    public static void startNode() throws Exception {
        node = SecurityTestNode.start("plugin", Settings.builder()
            .put("allow.create.index.among.cluster.privilege", true)
            .put("index.creator.autonomy", true)
            .put("audit.enable", true)
            .build());
        node.request("PUT", "/logs-1", "admin", null);
    }

    @AfterClass
    public static void stopNode() throws Exception {
        node.close();
    }

    @Test
    public void restAuthentication() throws Exception {
        assertTrue(node.request("GET", "/", null, null).startsWith("401 "));
        assertTrue(node.requestWithAuthorization("GET", "/", "Bearer abc", null).startsWith("401 "));
        assertTrue(node.requestWithAuthorization("GET", "/", "Basic !!!", null).startsWith("401 "));
        assertTrue(node.requestWithAuthorization("GET", "/", "Basic YWRtaW46d3Jvbmc=", null).startsWith("401 "));
        assertTrue(node.request("GET", "/", "admin", null).startsWith("200 "));
        assertTrue(node.request("OPTIONS", "/", null, null).startsWith("200"));
    }

    @Test
    public void clusterHealthNeedsMonitor() throws Exception {
        assertTrue(node.request("GET", "/_cluster/health", "monitor", null).startsWith("200 "));
        assertTrue(node.request("GET", "/_cluster/health", "reader", null).startsWith("403 "));
    }

    @Test
    public void searchByIndexPrivilege() throws Exception {
        System.out.println(node.request("GET", "/logs-*/_search", "reader", null));
        assertTrue(node.request("GET", "/logs-*/_search", "reader", null).startsWith("200 "));
        assertTrue(node.request("GET", "/logs-*/_search", "nobody", null).startsWith("403 "));
        assertTrue(node.request("GET", "/nomatch-*/_search", "nobody", null).startsWith("200 "));
    }
}
