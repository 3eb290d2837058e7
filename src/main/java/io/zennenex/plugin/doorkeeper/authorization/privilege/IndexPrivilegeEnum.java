package io.zennenex.plugin.doorkeeper.authorization.privilege;

import org.elasticsearch.common.regex.Regex;

/**
 * Index privileges, each with the action patterns it covers. WRITE and INDEX also cover mapping
 * updates, which writing a document with new fields triggers.
 */
public enum IndexPrivilegeEnum {
    ALL("indices:*"),
    MANAGE("indices:admin/*", "indices:monitor/*"),
    CREATE_INDEX("indices:admin/create"),
    DELETE_INDEX("indices:admin/delete"),
    READ("indices:data/read/*"),
    WRITE("indices:data/write/*", "indices:admin/mapping/put"),
    INDEX("indices:data/write/index*", "indices:data/write/update*", "indices:admin/mapping/put"),
    DELETE("indices:data/write/delete*");

    private final String[] patterns;

    IndexPrivilegeEnum(String... patterns) {
        this.patterns = patterns;
    }

    public boolean covers(String action) {
        return Regex.simpleMatch(patterns, action);
    }
}
