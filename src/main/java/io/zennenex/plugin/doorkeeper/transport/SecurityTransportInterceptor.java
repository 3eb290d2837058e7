/*
 * Wraps each registered transport handler so that the request goes to AuthorizationService first
 * and the real handler runs only when access is granted. A denial is returned to the sender as the
 * response on the channel.
 */
package io.zennenex.plugin.doorkeeper.transport;

import io.zennenex.plugin.doorkeeper.authorization.AuthorizationService;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.common.util.concurrent.ThreadContext;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.transport.TransportChannel;
import org.elasticsearch.transport.TransportInterceptor;
import org.elasticsearch.transport.TransportRequest;
import org.elasticsearch.transport.TransportRequestHandler;

/**
 * Authorizes every request a transport handler receives.
 */
public class SecurityTransportInterceptor implements TransportInterceptor {

    private final ThreadContext threadContext;
    private final AuthorizationService authorizationService;

    public SecurityTransportInterceptor(ThreadContext threadContext, AuthorizationService authorizationService) {
        this.threadContext = threadContext;
        this.authorizationService = authorizationService;
    }

    @Override
    public <T extends TransportRequest> TransportRequestHandler<T> interceptHandler(String action, String executor,
            boolean forceExecution, TransportRequestHandler<T> actualHandler) {
        return new TransportRequestHandler<T>() {
            @Override
            public void messageReceived(T request, TransportChannel channel) throws Exception {
                // The two-argument form delegates with no task, so both entry points take the same
                // authorization path.
                messageReceived(request, channel, null);
            }

            @Override
            public void messageReceived(T request, TransportChannel channel, Task task) throws Exception {
                // A one-element array, because the lambda can only write to an effectively final
                // local.
                Exception[] failure = new Exception[1];
                // The stored context restores the thread context when the block ends, which drops
                // whatever authorization or the handler added to it; passing true keeps the
                // response headers set in between.
                try (ThreadContext.StoredContext ignore = threadContext.newStoredContext(true)) {
                    authorizationService.authorize(action, request, ActionListener.wrap(
                        granted -> actualHandler.messageReceived(request, channel, task), e -> failure[0] = e));
                }
                if (failure[0] != null) {
                    channel.sendResponse(failure[0]);
                }
            }
        };
    }
}
