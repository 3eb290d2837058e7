// Stand-in for the Guardian client library (no registry serves it): only the members the plug-in calls.
package io.zennenex.guardian.client.impl.rest;

import io.zennenex.guardian.client.GuardianAdmin;
import io.zennenex.guardian.client.GuardianClient;
import io.zennenex.guardian.client.cache.CheckAccessCache;
import io.zennenex.guardian.common.conf.GuardianConfiguration;
import io.zennenex.guardian.common.exception.GuardianClientException;
import io.zennenex.guardian.common.model.EntityPermissionVo;
import io.zennenex.guardian.common.model.PermissionVo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * Client and admin talking HTTP to the Guardian server at guardian.server.address (host:port).
 * Requests are form-encoded POSTs; answers are plain text. A permission travels as
 * {@code component|path/joined/by/slash|action}.
 */
public class RestClientImpl implements GuardianClient, GuardianAdmin {
    private static final int TIMEOUT_MILLIS = 5000;

    private final String baseUrl;
    private final String component;
    private final CheckAccessCache checkAccessCache;

    public RestClientImpl(GuardianConfiguration conf) throws GuardianClientException {
        this.baseUrl = "http://" + conf.get("guardian.server.address", "127.0.0.1:8380");
        this.component = conf.get("guardian.component", "elasticsearch");
        String ttl = conf.get("guardian.cache.ttl.ms", "5000");
        try {
            new URL(baseUrl);
            this.checkAccessCache = new CheckAccessCache(Long.parseLong(ttl));
        } catch (IOException | NumberFormatException e) {
            throw new GuardianClientException("Bad Guardian configuration: " + baseUrl + ", ttl " + ttl, e);
        }
    }

    @Override
    public String getComponent() {
        return component;
    }

    /** The cache of checkAnyAccess answers. */
    public CheckAccessCache getCheckAccessCache() {
        return checkAccessCache;
    }

    @Override
    public boolean authenticate(String user, String password) throws GuardianClientException {
        return parseBoolean(post("/authenticate", "user", user, "password", password));
    }

    @Override
    public boolean checkAnyAccess(String user, List<PermissionVo> permissions, boolean useCache)
            throws GuardianClientException {
        if (useCache) {
            Boolean cached = checkAccessCache.get(user, permissions);
            if (cached != null) {
                return cached;
            }
        }
        StringBuilder body = new StringBuilder(form("user", user));
        for (PermissionVo permission : permissions) {
            body.append('&').append(form("perm", encode(permission)));
        }
        boolean allowed = parseBoolean(send("/check", body.toString()));
        if (useCache) {
            checkAccessCache.put(user, permissions, allowed);
        }
        return allowed;
    }

    @Override
    public void register(String serviceType, String component, String description, Map<String, String> configs)
            throws GuardianClientException {
        StringBuilder body = new StringBuilder(form("type", serviceType));
        body.append('&').append(form("component", component));
        body.append('&').append(form("description", description));
        for (Map.Entry<String, String> config : configs.entrySet()) {
            body.append('&').append(form("config", config.getKey() + "=" + config.getValue()));
        }
        expectOk(send("/register", body.toString()));
    }

    @Override
    public void grant(EntityPermissionVo entityPermission) throws GuardianClientException {
        expectOk(post("/grant", "user", entityPermission.getUsername(), "perm", encode(entityPermission.getPermission())));
    }

    /** component|path/joined/by/slash|action; index names hold neither separator. */
    private static String encode(PermissionVo permission) {
        return permission.getComponent() + "|" + String.join("/", permission.getDataSource()) + "|" + permission.getAction();
    }

    private String post(String path, String k1, String v1, String k2, String v2) throws GuardianClientException {
        return send(path, form(k1, v1) + "&" + form(k2, v2));
    }

    private static String form(String key, String value) throws GuardianClientException {
        try {
            return URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (IOException e) {
            throw new GuardianClientException("Cannot encode form field " + key, e);
        }
    }

    private String send(String path, String body) throws GuardianClientException {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(baseUrl + path).openConnection();
            conn.setConnectTimeout(TIMEOUT_MILLIS);
            conn.setReadTimeout(TIMEOUT_MILLIS);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                conn.disconnect();
                throw new GuardianClientException("Guardian server answered HTTP " + code + " to " + path);
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] chunk = new byte[1024];
                for (int n; (n = in.read(chunk)) != -1; ) {
                    buf.write(chunk, 0, n);
                }
                return new String(buf.toByteArray(), StandardCharsets.UTF_8).trim();
            }
        } catch (IOException e) {
            throw new GuardianClientException("Guardian server call " + path + " failed", e);
        }
    }

    private static boolean parseBoolean(String answer) throws GuardianClientException {
        if ("true".equals(answer)) {
            return true;
        }
        if ("false".equals(answer)) {
            return false;
        }
        throw new GuardianClientException("Unexpected Guardian answer: " + answer);
    }

    private static void expectOk(String answer) throws GuardianClientException {
        if (!"ok".equals(answer)) {
            throw new GuardianClientException("Unexpected Guardian answer: " + answer);
        }
    }
}
