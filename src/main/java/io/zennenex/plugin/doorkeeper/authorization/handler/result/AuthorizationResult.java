/*
 * Immutable value object holding one handler's decision, the source that produced it and the
 * action name, read only through getters.
 */
package io.zennenex.plugin.doorkeeper.authorization.handler.result;

/**
 * The decision of one authorization handler for one action, and which handler made it.
 */
public class AuthorizationResult {

    public enum Result {
        GRANTED,
        DENIED,
        UNDECIDED
    }

    public enum Source {
        SYSTEM,
        INTERNAL,
        HANDLED,
        CLUSTER,
        INDEX,
        NULL
    }

    private final Result result;
    private final Source source;
    private final String action;

    /**
     * Arguments are not checked, so any of them may be null.
     */
    public AuthorizationResult(Result result, Source source, String action) {
        this.result = result;
        this.source = source;
        this.action = action;
    }

    public Result getResult() {
        return result;
    }

    public Source getSource() {
        return source;
    }

    public String getAction() {
        return action;
    }
}
