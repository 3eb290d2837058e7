/*
 * Runs two secured nodes joined into one cluster over the SASL-wrapped transport. It then checks
 * that a node without the plugin cannot join, and that the IP filter switches take effect while
 * the nodes are running. Both tests share the nodes, and the filter test turns the switches back
 * off before it ends.
 */
package io.zennenex.plugin.doorkeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.Collections;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.node.Node;
import org.elasticsearch.transport.Netty3Plugin;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class SecurityTransportTest {

    private static SecurityTestNode first;
    private static SecurityTestNode second;

    @BeforeClass
    public static void startCluster() throws Exception {
        // cluster.name here overrides the per-node name that SecurityTestNode sets, so both nodes
        // share the cluster sasl.
        first = SecurityTestNode.start("first", Settings.builder().put("cluster.name", "sasl").build());
        second = SecurityTestNode.start("second", Settings.builder().put("cluster.name", "sasl")
            .put("discovery.zen.ping.unicast.hosts", "127.0.0.1:" + first.transportPort()).build());
    }

    @AfterClass
    public static void stopCluster() throws Exception {
        second.close();
        first.close();
    }

    @Test
    public void saslNodesFormOneClusterAndPlainNodeIsRefused() throws Exception {
        assertTrue(second.request("GET", "/_cluster/health?wait_for_nodes=2&timeout=20s", "admin", null).contains("\"number_of_nodes\":2"));
        // One replica on two nodes means the index turns green only after shard data has been
        // copied between them over the secured transport.
        second.request("PUT", "/shared", "admin", "{\"settings\":{\"number_of_shards\":1,\"number_of_replicas\":1}}");
        first.request("PUT", "/shared/doc/1?refresh=true", "admin", "{\"field\":\"value\"}");
        assertTrue(second.request("GET", "/_cluster/health/shared?wait_for_status=green&timeout=20s", "admin", null).contains("green"));
        // The search runs against first's copy only, showing that the document indexed there is
        // found.
        assertTrue(second.request("GET", "/shared/_search?preference=_only_nodes:first", "admin", null).contains("\"total\":1"));

        // Netty3Plugin alone gives this node the plain netty3 transport with no SASL handler; the
        // short initial state timeout lets start return even though the node never joins.
        Settings plain = Settings.builder()
            .put("path.home", Files.createTempDirectory("plain").toString())
            .put("cluster.name", "sasl").put("node.name", "plain").put("network.host", "127.0.0.1")
            .put("transport.type", "netty3").put("http.enabled", false)
            .put("discovery.initial_state_timeout", "3s")
            .put("discovery.zen.ping.unicast.hosts", "127.0.0.1:" + first.transportPort()).build();
        try (Node node = new SecurityTestNode(plain, Collections.singletonList(Netty3Plugin.class)).start()) {
            // Checked while plain is still running: the cluster still counts only the two secured
            // nodes.
            assertTrue(first.request("GET", "/_cluster/health", "admin", null).contains("\"number_of_nodes\":2"));
        }
    }

    @Test
    public void ipFilterRefusesAddressesWhileSwitchedOn() throws Exception {
        assertFalse(refused(first.transportPort(), "127.0.0.2"));
        String on = "{\"transient\":{\"transport.filter.enable\":true,\"http.filter.enable\":true}}";
        assertTrue(first.request("PUT", "/_cluster/settings", "admin", on).startsWith("200"));
        assertTrue(refused(first.transportPort(), "127.0.0.2"));
        assertTrue(refused(first.httpPort(), "127.0.0.2"));
        assertFalse(refused(first.httpPort(), "127.0.0.1"));
        String off = "{\"transient\":{\"transport.filter.enable\":false,\"http.filter.enable\":false}}";
        assertTrue(first.request("PUT", "/_cluster/settings", "admin", off).startsWith("200"));
        assertFalse(refused(first.httpPort(), "127.0.0.2"));
    }

    private static boolean refused(int port, String from) throws IOException {
        try (Socket socket = new Socket()) {
            socket.bind(new InetSocketAddress(from, 0));
            socket.connect(new InetSocketAddress("127.0.0.1", port));
            socket.setSoTimeout(1000);
            // A server that closes the connection makes read return -1. A server that keeps it
            // open sends nothing first, so read times out after 1000 ms and the connection counts
            // as accepted. Any other IOException, such as a reset or a failed connect, counts as
            // refused.
            return socket.getInputStream().read() == -1;
        } catch (SocketTimeoutException e) {
            return false;
        } catch (IOException e) {
            return true;
        }
    }
}
