// Stand-in for the Guardian client library (no registry serves it): only the members the plug-in calls.
package io.zennenex.guardian.common.exception;

/** Raised when the Guardian client cannot complete a call. */
public class GuardianClientException extends Exception {
    private static final long serialVersionUID = 1L;

    public GuardianClientException(String message) {
        super(message);
    }

    public GuardianClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
