/*
 * Contract for one authorization step, mapping an action name and its request to an
 * AuthorizationResult.
 */
package io.zennenex.plugin.doorkeeper.authorization.handler;

import io.zennenex.plugin.doorkeeper.authorization.handler.result.AuthorizationResult;

import org.elasticsearch.transport.TransportRequest;

public interface AuthorizationHandler {

    AuthorizationResult authorize(String action, TransportRequest request);
}
