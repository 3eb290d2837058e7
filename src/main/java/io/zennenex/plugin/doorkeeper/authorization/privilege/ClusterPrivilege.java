package io.zennenex.plugin.doorkeeper.authorization.privilege;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Cluster-level actions and the cluster privileges that allow them.
 */
public class ClusterPrivilege {

    public static final Predicate<String> ACTION_MATCHER = ClusterPrivilegeEnum.ALL::covers;

    private ClusterPrivilege() {
    }

    /**
     * Names of every cluster privilege covering the action; holding any one of them allows it.
     */
    public static Set<String> getPrivilegeNames(String action) {
        Set<String> names = new HashSet<>();
        for (ClusterPrivilegeEnum privilege : ClusterPrivilegeEnum.values()) {
            if (privilege.covers(action)) {
                names.add(privilege.name());
            }
        }
        return names;
    }
}
