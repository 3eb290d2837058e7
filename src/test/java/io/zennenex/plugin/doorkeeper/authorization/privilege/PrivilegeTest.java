/*
 * Pins which privilege names cover sample actions and which actions each matcher accepts,
 * following the patterns in the privilege enums.
 */
package io.zennenex.plugin.doorkeeper.authorization.privilege;

import static io.zennenex.plugin.doorkeeper.authorization.privilege.IndexPrivilege.getPrivilegeNames;
import static org.junit.Assert.*;

import java.util.*;
import org.junit.Test;

public class PrivilegeTest {

    private static Set<String> set(String... names) {
        return new HashSet<>(Arrays.asList(names));
    }

    @Test
    public void privilegeNames() {
        assertEquals(set("ALL", "MONITOR"), ClusterPrivilege.getPrivilegeNames("cluster:monitor/health"));
        assertEquals(set("ALL"), ClusterPrivilege.getPrivilegeNames("cluster:admin/settings/update"));
        assertEquals(set("ALL", "READ"), getPrivilegeNames("indices:data/read/search"));
        assertEquals(set("ALL", "WRITE", "INDEX"), getPrivilegeNames("indices:data/write/index"));
        assertEquals(set("ALL", "MANAGE", "WRITE", "INDEX"), getPrivilegeNames("indices:admin/mapping/put"));
        assertEquals(set("ALL", "MANAGE", "CREATE_INDEX"), getPrivilegeNames("indices:admin/create"));
    }

    @Test
    public void actionMatchers() {
        assertTrue(ClusterPrivilege.ACTION_MATCHER.test("cluster:admin/reroute"));
        // Under indices:, cluster ALL covers only template actions, so creating an index is not a
        // cluster action.
        assertFalse(ClusterPrivilege.ACTION_MATCHER.test("indices:admin/create"));
        assertTrue(IndexPrivilege.ACTION_MATCHER.test("indices:data/read/get[s]"));
        assertTrue(InternalPrivilege.ACTION_MATCHER.test("internal:transport/handshake"));
        assertFalse(InternalPrivilege.ACTION_MATCHER.test("cluster:x"));
        assertTrue(IndexPrivilege.CREATE_INDEX_MATCHER.test("indices:admin/create"));
        // The create-index pattern has no wildcard, so it matches only the exact action name.
        assertFalse(IndexPrivilege.CREATE_INDEX_MATCHER.test("indices:admin/create/x"));
    }
}
