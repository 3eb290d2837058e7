package io.zennenex.plugin.doorkeeper.authorization.privilege;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Index-level actions and the index privileges that allow them.
 */
public class IndexPrivilege {

    public static final Predicate<String> ACTION_MATCHER = IndexPrivilegeEnum.ALL::covers;

    public static final Predicate<String> CREATE_INDEX_MATCHER = IndexPrivilegeEnum.CREATE_INDEX::covers;

    private IndexPrivilege() {
    }

    /**
     * Names of every index privilege covering the action; holding any one of them on an index
     * allows it there.
     */
    public static Set<String> getPrivilegeNames(String action) {
        Set<String> names = new HashSet<>();
        for (IndexPrivilegeEnum privilege : IndexPrivilegeEnum.values()) {
            if (privilege.covers(action)) {
                names.add(privilege.name());
            }
        }
        return names;
    }
}
