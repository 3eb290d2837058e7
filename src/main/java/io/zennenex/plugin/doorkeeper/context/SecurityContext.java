/*
 * Reads and writes the running request's security state in the node's ThreadContext. The
 * authenticated user, the first action seen and the action being handled are kept as headers, and
 * the REST caller's address is kept as a transient. Every setter writes only while its key is
 * still absent, so the first value set for a request wins and later calls are silently ignored.
 * The extras map lives on this object instead and is shared by every thread that holds it.
 */
package io.zennenex.plugin.doorkeeper.context;

import java.net.SocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.elasticsearch.common.util.concurrent.ThreadContext;

/**
 * The security state of the running request, kept in the node's thread context. The user, the
 * origin action and the handled action are headers, so they travel to other nodes with the
 * requests; once set, a header is never overwritten.
 */
public class SecurityContext {

    /**
     * Name stored as the auth user for internal work; isSystemUser compares the current auth user
     * against it.
     */
    public static final String SYSTEM_USER = "_system";

    private static final String AUTH_USER_HEADER = "_security_auth_user";
    private static final String ORIGIN_ACTION_HEADER = "_security_origin_action";
    private static final String HANDLED_ACTION_HEADER = "_security_handled_action";
    /**
     * A transient, unlike the header keys above: ThreadContext keeps transients on the local node
     * and does not send them with transport requests.
     */
    private static final String REST_REMOTE_ADDRESS_TRANSIENT = "_security_rest_remote_address";

    private final ThreadContext threadContext;

    /**
     * Node-wide values, not bound to a request.
     */
    private final Map<String, Object> extras = new ConcurrentHashMap<>();

    public SecurityContext(ThreadContext threadContext) {
        this.threadContext = threadContext;
    }

    public ThreadContext getThreadContext() {
        return threadContext;
    }

    public Map<String, Object> getExtras() {
        return extras;
    }

    public void putAuthUser(String user) {
        putHeaderIfNonExist(AUTH_USER_HEADER, user);
    }

    public boolean authUserExist() {
        return threadContext.getHeader(AUTH_USER_HEADER) != null;
    }

    public String getAuthUser() {
        return threadContext.getHeader(AUTH_USER_HEADER);
    }

    /**
     * Has no effect once a real user is set, because putAuthUser keeps the first value.
     */
    public void putSystemUser() {
        putAuthUser(SYSTEM_USER);
    }

    public boolean isSystemUser() {
        return SYSTEM_USER.equals(getAuthUser());
    }

    public void putOriginActionIfNonExist(String action) {
        putHeaderIfNonExist(ORIGIN_ACTION_HEADER, action);
    }

    public String getOriginAction() {
        return threadContext.getHeader(ORIGIN_ACTION_HEADER);
    }

    public void putGlobalHandledActionIfNonExist(String action) {
        putHeaderIfNonExist(HANDLED_ACTION_HEADER, action);
    }

    public boolean globalHandledActionExist() {
        return threadContext.getHeader(HANDLED_ACTION_HEADER) != null;
    }

    public String getGlobalHandledAction() {
        return threadContext.getHeader(HANDLED_ACTION_HEADER);
    }

    public void putTransientRestRemoteAddress(SocketAddress address) {
        if (threadContext.getTransient(REST_REMOTE_ADDRESS_TRANSIENT) == null) {
            threadContext.putTransient(REST_REMOTE_ADDRESS_TRANSIENT, address);
        }
    }

    public SocketAddress getTransientRestRemoteAddress() {
        return threadContext.getTransient(REST_REMOTE_ADDRESS_TRANSIENT);
    }

    /**
     * ThreadContext.putHeader throws when the key already has a value, so this check both keeps
     * the first value and avoids that exception.
     */
    private void putHeaderIfNonExist(String key, String value) {
        if (threadContext.getHeader(key) == null) {
            threadContext.putHeader(key, value);
        }
    }
}
