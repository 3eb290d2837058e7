// Stand-in for the Guardian client library (no registry serves it): only the members the plug-in calls.
package io.zennenex.guardian.client.cache;

import io.zennenex.guardian.common.model.PermissionVo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Thread-safe cache of checkAnyAccess answers per user and permission list, each kept for a TTL. */
public class CheckAccessCache {
    private final long ttlMillis;
    private final Map<String, Map<List<PermissionVo>, Entry>> byUser = new ConcurrentHashMap<>();

    public CheckAccessCache(long ttlMillis) {
        this.ttlMillis = ttlMillis;
    }

    /** The cached answer, or null when there is none or it has expired. */
    public Boolean get(String user, List<PermissionVo> permissions) {
        Map<List<PermissionVo>, Entry> entries = byUser.get(user);
        Entry entry = entries == null ? null : entries.get(permissions);
        if (entry == null) {
            return null;
        }
        if (entry.expiresAt <= System.currentTimeMillis()) {
            entries.remove(permissions, entry);
            return null;
        }
        return entry.allowed;
    }

    /** Caches an answer for the TTL. */
    public void put(String user, List<PermissionVo> permissions, boolean allowed) {
        byUser.computeIfAbsent(user, u -> new ConcurrentHashMap<>())
            .put(new ArrayList<>(permissions), new Entry(allowed, System.currentTimeMillis() + ttlMillis));
    }

    /** Drops every cached answer of the user whose permission list contains the permission. */
    public void invalidate(String user, PermissionVo permission) {
        Map<List<PermissionVo>, Entry> entries = byUser.get(user);
        if (entries != null) {
            entries.keySet().removeIf(permissions -> permissions.contains(permission));
        }
    }

    private static final class Entry {
        final boolean allowed;
        final long expiresAt;

        Entry(boolean allowed, long expiresAt) {
            this.allowed = allowed;
            this.expiresAt = expiresAt;
        }
    }
}
