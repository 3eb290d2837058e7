/*
 * Starts real Elasticsearch nodes with SecurityPlugin inside the test JVM. Each node gets a fresh
 * temporary home whose plugin config is copied from src/main/config, with the site file pointed at
 * the one GuardianServer shared by every node in the JVM. The port helpers read bound addresses
 * from the node's injector, so they are valid only after start, and each request is answered as
 * the status followed by the body text.
 */
package io.zennenex.plugin.doorkeeper;

import com.sun.net.httpserver.HttpServer;
import io.zennenex.guardian.server.GuardianServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Base64;
import java.util.Collection;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.env.Environment;
import org.elasticsearch.http.HttpServerTransport;
import org.elasticsearch.node.Node;
import org.elasticsearch.plugins.Plugin;
import org.elasticsearch.transport.TransportService;

/**
 * A real node with the plug-in, in-process, talking to the stand-in Guardian that serves
 * stubs/guardian-store.txt; requests are sent over HTTP like a user's.
 */
class SecurityTestNode extends Node {

    /**
     * Static so that every node started in the JVM uses the same server; it is started on first
     * use and is not stopped here.
     */
    static HttpServer guardian;

    SecurityTestNode(Settings settings, Collection<Class<? extends Plugin>> plugins) {
        super(new Environment(settings), plugins);
    }

    static SecurityTestNode start(String name, Settings extra) throws Exception {
        if (guardian == null) {
            // Port 0 lets the OS pick a free port, which is read back below.
            guardian = GuardianServer.start(Paths.get("stubs/guardian-store.txt"), 0);
        }
        Path home = Files.createTempDirectory("security-" + name);
        Path pluginConfig = Files.createDirectories(home.resolve("config").resolve(SecurityPlugin.NAME));
        String site = new String(Files.readAllBytes(Paths.get("src/main/config/guardian-site.xml")), StandardCharsets.UTF_8);
        Files.write(pluginConfig.resolve("guardian-site.xml"),
            site.replace("127.0.0.1:8380", "127.0.0.1:" + guardian.getAddress().getPort()).getBytes(StandardCharsets.UTF_8));
        Files.copy(Paths.get("src/main/config/ip.filter.rules"), pluginConfig.resolve("ip.filter.rules"));
        // extra is applied last so its keys override these, as cluster.name does in
        // SecurityTransportTest.
        Settings settings = Settings.builder()
            .put("path.home", home.toString())
            .put("cluster.name", "security-test-" + name)
            .put("node.name", name)
            .put("network.host", "127.0.0.1")
            .put("security.enable", true)
            .put(extra)
            .build();
        // Subclassing Node gives access to the constructor that takes a list of plugins.
        SecurityTestNode node = new SecurityTestNode(settings, Collections.singletonList(SecurityPlugin.class));
        node.start();
        return node;
    }

    int httpPort() {
        return injector().getInstance(HttpServerTransport.class).boundAddress().publishAddress().getPort();
    }

    int transportPort() {
        return injector().getInstance(TransportService.class).boundAddress().publishAddress().getPort();
    }

    /**
     * Sends a request as user:password (user null: no credentials) and answers "status body".
     */
    String request(String method, String path, String user, String body) throws IOException {
        // The password is the user name plus -pass, e.g. reader sends reader:reader-pass,
        // Base64-encoded in a Basic header.
        String credentials = user == null ? null : user + ":" + user + "-pass";
        return requestWithAuthorization(method, path,
            credentials == null ? null : "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)), body);
    }

    String requestWithAuthorization(String method, String path, String authorization, String body) throws IOException {
        // The port is looked up on every call, from the node's live HTTP transport.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + httpPort() + path).openConnection();
        connection.setRequestMethod(method);
        if (authorization != null) {
            connection.setRequestProperty("Authorization", authorization);
        }
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        // HttpURLConnection throws from getInputStream for error statuses, so the body of a 401 or
        // 403 comes from the error stream, which can be null.
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                answer.write(buffer, 0, n);
            }
            in.close();
        }
        return status + " " + answer.toString("UTF-8");
    }
}
