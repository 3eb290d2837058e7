package io.zennenex.plugin.doorkeeper.authorization.privilege;

import org.elasticsearch.common.regex.Regex;

/**
 * Cluster privileges, each with the action patterns it covers. Index templates are cluster-wide,
 * so their actions are cluster actions. CREATE_INDEX covers no cluster action: it is only asked
 * for by the create-index fallback.
 */
public enum ClusterPrivilegeEnum {
    ALL("cluster:*", "indices:admin/template/*"),
    MONITOR("cluster:monitor/*"),
    CREATE_INDEX();

    private final String[] patterns;

    ClusterPrivilegeEnum(String... patterns) {
        this.patterns = patterns;
    }

    public boolean covers(String action) {
        return Regex.simpleMatch(patterns, action);
    }
}
