/*
 * Guards a REST handler with asynchronous authentication. OPTIONS requests go straight to the
 * wrapped handler. Every other request is handed to the authentication service together with a
 * listener. The listener's success callback records the caller's remote address in the security
 * context and then delegates to the wrapped handler. Its failure callback turns the exception into
 * an error response on the same channel. The wrapped handler therefore never runs for a
 * non-OPTIONS request that fails authentication.
 */
package io.zennenex.plugin.doorkeeper.rest;

import io.zennenex.plugin.doorkeeper.authentication.RestAuthenticationService;
import io.zennenex.plugin.doorkeeper.context.SecurityContext;

import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.ParameterizedMessage;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.client.node.NodeClient;
import org.elasticsearch.common.logging.ESLoggerFactory;
import org.elasticsearch.rest.BytesRestResponse;
import org.elasticsearch.rest.RestChannel;
import org.elasticsearch.rest.RestHandler;
import org.elasticsearch.rest.RestRequest;

public class SecurityRestHandlerWrapper implements RestHandler {

    private static final Logger logger = ESLoggerFactory.getLogger(SecurityRestHandlerWrapper.class);

    private final RestHandler restHandler;
    private final SecurityContext securityContext;
    private final RestAuthenticationService service;

    public SecurityRestHandlerWrapper(
        RestHandler restHandler,
        SecurityContext securityContext,
        RestAuthenticationService service) {
        this.restHandler = restHandler;
        this.securityContext = securityContext;
        this.service = service;
    }

    @Override
    public void handleRequest(RestRequest request, RestChannel channel, NodeClient client)
            throws Exception {
        if (request.method() == RestRequest.Method.OPTIONS) {
            // OPTIONS requests are passed through without authentication
            restHandler.handleRequest(request, channel, client);
        } else {
            service.authenticate(
                ActionListener.wrap(ignored -> {
                    // Stored before delegation so that code running under the wrapped handler can
                    // read the client address from the security context.
                    securityContext.putTransientRestRemoteAddress(request.getRemoteAddress());
                    restHandler.handleRequest(request, channel, client);
                }, exception -> {
                    try {
                        channel.sendResponse(new BytesRestResponse(channel, exception));
                    } catch (Exception e) {
                        // If the error response itself cannot be sent, the authentication failure
                        // is attached as suppressed so the log shows both causes.
                        e.addSuppressed(exception);
                        logger.error(() -> new ParameterizedMessage("failed to send failure response for uri [{}]", request.uri()), e);
                    }
                }
            ), request);
        }
    }
}
