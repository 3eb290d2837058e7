// Stand-in for the Guardian client library (no registry serves it): only the members the plug-in calls.
package io.zennenex.guardian.common.model;

import java.util.Objects;

/** A permission bound to the user it is granted to. */
public final class EntityPermissionVo {
    private final String username;
    private final PermissionVo permission;

    private EntityPermissionVo(String username, PermissionVo permission) {
        this.username = Objects.requireNonNull(username, "username");
        this.permission = Objects.requireNonNull(permission, "permission");
    }

    /** A permission for the given user. */
    public static EntityPermissionVo UserPerm(String username, PermissionVo permission) {
        return new EntityPermissionVo(username, permission);
    }

    public String getUsername() {
        return username;
    }

    public PermissionVo getPermission() {
        return permission;
    }
}
