// Stand-in Guardian server (no registry serves the real one): only what the stand-in client calls.
package io.zennenex.guardian.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * HTTP server on 127.0.0.1 answering the stand-in client. The store file (UTF-8, '#' comment
 * lines and blank lines ignored, whitespace-separated) holds lines
 * {@code user <name> <password>} and {@code grant <user> <component> <data/source/path> <action>}.
 * It is read once at start; grants added at run time live in memory only. Endpoints take
 * form-encoded POSTs and answer text/plain: /authenticate (user, password), /check (user, perm
 * repeated), /grant (user, perm), /register (type, component, description, config=key=value
 * repeated). A perm is {@code component|path/joined/by/slash|action}, matched exactly.
 */
public final class GuardianServer {
    private final Map<String, String> users = new HashMap<>();
    private final Set<List<String>> grants = ConcurrentHashMap.newKeySet();

    private GuardianServer(Path store) throws IOException {
        List<String> lines = Files.readAllLines(store, StandardCharsets.UTF_8);
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\s+");
            if (f[0].equals("user") && f.length == 3) {
                users.put(f[1], f[2]);
            } else if (f[0].equals("grant") && f.length == 5) {
                grants.add(Arrays.asList(f[1], f[2] + "|" + f[3] + "|" + f[4]));
            } else {
                throw new IOException(store + " line " + (i + 1) + ": expected 'user <name> <password>'"
                        + " or 'grant <user> <component> <path> <action>'");
            }
        }
    }

    /** Usage: GuardianServer <store file> [port, default 8380]. */
    public static void main(String[] args) throws IOException {
        if (args.length < 1 || args.length > 2) {
            System.err.println("usage: GuardianServer <store file> [port]");
            System.exit(2);
        }
        HttpServer server = start(Paths.get(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8380);
        System.out.println("Guardian stand-in server listening on 127.0.0.1:" + server.getAddress().getPort());
    }

    /** Reads the store and starts a server on 127.0.0.1:port (0 = any free port). */
    public static HttpServer start(Path store, int port) throws IOException {
        GuardianServer state = new GuardianServer(store);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/authenticate", ex -> handle(ex, state::authenticate));
        server.createContext("/check", ex -> handle(ex, state::check));
        server.createContext("/grant", ex -> handle(ex, state::grant));
        server.createContext("/register", ex -> handle(ex, state::register));
        AtomicInteger count = new AtomicInteger();
        server.setExecutor(Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "guardian-server-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return server;
    }

    private String authenticate(Map<String, List<String>> form, HttpExchange ex) {
        String password = users.get(one(form, "user"));
        return String.valueOf(password != null && password.equals(one(form, "password")));
    }

    private String check(Map<String, List<String>> form, HttpExchange ex) {
        String user = one(form, "user");
        for (String perm : form.getOrDefault("perm", Collections.<String>emptyList())) {
            if (grants.contains(Arrays.asList(user, perm))) {
                return "true";
            }
        }
        return "false";
    }

    private String grant(Map<String, List<String>> form, HttpExchange ex) {
        String perm = one(form, "perm");
        String[] parts = perm.split("\\|", -1);
        if (parts.length != 3 || parts[0].isEmpty() || parts[1].isEmpty() || parts[2].isEmpty()) {
            throw new IllegalArgumentException("perm must be component|path|action");
        }
        grants.add(Arrays.asList(one(form, "user"), perm));
        return "ok";
    }

    private String register(Map<String, List<String>> form, HttpExchange ex) {
        String type = one(form, "type");
        String component = one(form, "component");
        one(form, "description");
        Map<String, String> configs = new HashMap<>();
        for (String config : form.getOrDefault("config", Collections.<String>emptyList())) {
            int eq = config.indexOf('=');
            if (eq <= 0) {
                throw new IllegalArgumentException("config must be key=value");
            }
            configs.put(config.substring(0, eq), config.substring(eq + 1));
        }
        String host = configs.getOrDefault("service.register.host", ex.getRemoteAddress().getHostString());
        System.out.println("Registered " + type + " component " + component + " from host " + host);
        return "ok";
    }

    /** The single value of a required field. */
    private static String one(Map<String, List<String>> form, String key) {
        List<String> values = form.get(key);
        if (values == null || values.size() != 1) {
            throw new IllegalArgumentException("expected exactly one '" + key + "'");
        }
        return values.get(0);
    }

    private interface Endpoint {
        String answer(Map<String, List<String>> form, HttpExchange ex);
    }

    private static void handle(HttpExchange ex, Endpoint endpoint) throws IOException {
        int code = 200;
        String answer;
        try {
            if (!"POST".equals(ex.getRequestMethod())) {
                code = 405;
                answer = "POST only";
            } else {
                answer = endpoint.answer(parseForm(ex.getRequestBody()), ex);
            }
        } catch (IllegalArgumentException e) {
            code = 400;
            answer = String.valueOf(e.getMessage());
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, List<String>> parseForm(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        for (int n; (n = in.read(chunk)) != -1; ) {
            buf.write(chunk, 0, n);
        }
        Map<String, List<String>> form = new HashMap<>();
        for (String pair : new String(buf.toByteArray(), StandardCharsets.UTF_8).split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            form.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
        return form;
    }
}
