/*
 * Runs ahead of all other action filters and lets an action continue along the chain only once the
 * asynchronous authorization grants it; a denial or error goes to the action's listener instead.
 */
package io.zennenex.plugin.doorkeeper.action;

import io.zennenex.plugin.doorkeeper.authorization.AuthorizationService;
import io.zennenex.plugin.doorkeeper.context.SecurityContext;

import java.util.function.Supplier;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.ActionRequest;
import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.action.support.ActionFilter;
import org.elasticsearch.action.support.ActionFilterChain;
import org.elasticsearch.action.support.ContextPreservingActionListener;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.util.concurrent.ThreadContext;
import org.elasticsearch.tasks.Task;

/**
 * Authorizes every action started on this node before it runs. What the check puts into the
 * thread context stays with this action and what it starts; the caller gets its own context back.
 */
public class SecurityActionFilter implements ActionFilter {

    private final AuthorizationService authorizationService;
    private final ThreadContext threadContext;

    @Inject
    public SecurityActionFilter(AuthorizationService authorizationService, SecurityContext securityContext) {
        this.authorizationService = authorizationService;
        this.threadContext = securityContext.getThreadContext();
    }

    @Override
    public int order() {
        // Lower order values run earlier, so the minimum places this check before every other
        // filter.
        return Integer.MIN_VALUE;
    }

    @Override
    public <Request extends ActionRequest, Response extends ActionResponse> void apply(Task task, String action, Request request,
            ActionListener<Response> listener, ActionFilterChain<Request, Response> chain) {
        // Captures the caller's context, keeping response headers on restore, so the response
        // listener sees the caller's context again.
        Supplier<ThreadContext.StoredContext> callerContext = threadContext.newRestorableContext(true);
        // Closing this restores the caller's context on this thread once authorize returns, so
        // authorization's context changes do not leak to the calling thread.
        try (ThreadContext.StoredContext ignore = threadContext.newStoredContext(true)) {
            // On grant the chain proceeds and the response is delivered in the restored caller
            // context; a failure goes to the listener unchanged.
            authorizationService.authorize(action, request, ActionListener.wrap(
                granted -> chain.proceed(task, action, request, new ContextPreservingActionListener<>(callerContext, listener)),
                listener::onFailure));
        }
    }
}
