package io.zennenex.plugin.doorkeeper.authorization.privilege;

import org.elasticsearch.common.regex.Regex;

/**
 * Cluster privileges, each with the action patterns it covers. CREATE_INDEX covers no cluster
 * action: it is only asked for by the create-index fallback.
 */
public enum ClusterPrivilegeEnum {
    ALL("cluster:*"),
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
