/*
 * Holds one predicate that matches action names starting with "internal:".
 */
package io.zennenex.plugin.doorkeeper.authorization.privilege;

import java.util.function.Predicate;

import org.elasticsearch.common.regex.Regex;

/**
 * Node-internal actions, which no user privilege covers.
 */
public class InternalPrivilege {

    public static final Predicate<String> ACTION_MATCHER = action -> Regex.simpleMatch("internal:*", action);

    private InternalPrivilege() {
    }
}
