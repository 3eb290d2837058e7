package io.zennenex.plugin.doorkeeper.authorization.util;

import org.elasticsearch.transport.TransportActionProxy;
import org.elasticsearch.transport.TransportRequest;

/**
 * Recognises requests and actions that a node only relays to another node on a caller's behalf.
 */
public class TransportProxyUtils {

    private TransportProxyUtils() {
    }

    public static boolean isProxyRequest(TransportRequest request) {
        return TransportActionProxy.isProxyRequest(request);
    }

    public static boolean isProxyAction(String action) {
        return TransportActionProxy.isProxyAction(action);
    }
}
