package io.zennenex.plugin.doorkeeper.thirdparty.iface;

import java.util.Set;

/**
 * This interface encapsulates the operations and safety checks related to Role-based Access Control(RBAC) problem.
 * In a secure ES cluster, using this interface, operations related to RBAC can be done.
 */
public interface SecurityClient {
    /**
     * Check whether it's a legal user of the cluster.
     *
     * @param username Username
     * @param password Password
     * @return Whether it's a legal user
     */
    boolean authenticate(String username, String password);

    /**
     * Check whether a user has any privileges that are in the given list or not
     *
     * @param username User that's going to be checked
     * @param privilegeNames Privilege names
     * @return Whether an user has any of the privileges which contained in <tt>privilegeNames</tt> list
     */
    boolean checkClusterAccess(String username, Set<String> privilegeNames);

    /**
     * Check whether a user has any privileges that are in the given list or not against each of the given index names
     *
     * @param username User that's going to be checked
     * @param indexNames Index names
     * @param privilegeNames Privilege names
     * @return Whether an user has any of the privileges which contained in <tt>privilegeNames</tt> list against every given index name.
     */
    boolean checkIndexAccess(String username, Set<String> indexNames, Set<String> privilegeNames);

    /**
     * Add cluster privileges to user.
     *
     * @param username User that's going to receive the privileges
     * @param privilegeNames The given privileges
     * @return false when an error occurred (e.g. cannot connect to Guardian Rest Server), true if no exceptions
     */
    boolean addClusterPrivilege(String username, Set<String> privilegeNames);

    /**
     * Add privileges on specified indices to user.
     *
     * @param username User that's going to receive the privileges
     * @param indexNames Index names
     * @param privilegeNames The given privileges
     * @return false when an error occurred (e.g. cannot connect to Guardian Rest Server), true if no exceptions
     */
    boolean addIndexPrivilege(String username, Set<String> indexNames, Set<String> privilegeNames);
}
