/*
 * Static factory for the plugin's ElasticsearchSecurityException instances. The three
 * authentication variants differ only in their message and share one helper that sets status 401
 * and attaches the Basic challenge header; the authorization variant carries 403 and no header.
 */
package io.zennenex.plugin.doorkeeper.exception;

import org.elasticsearch.ElasticsearchSecurityException;
import org.elasticsearch.rest.RestStatus;

/**
 * Builds the security exceptions the plugin answers with: 401 with a Basic challenge for failed
 * authentication, 403 for refused actions.
 */
public class SecurityExceptionBuilder {

    private static final String AUTHENTICATE_HEADER = "WWW-Authenticate";
    private static final String BASIC_CHALLENGE = "Basic realm=\"security\" charset=\"UTF-8\"";

    private SecurityExceptionBuilder() {
    }

    public static ElasticsearchSecurityException buildEmptyAuthenticationException() {
        return authenticationException("missing authentication credentials for REST request");
    }

    public static ElasticsearchSecurityException buildBadAuthenticationException() {
        return authenticationException("malformed authentication credentials for REST request");
    }

    public static ElasticsearchSecurityException buildWrongAuthenticationException(String user) {
        // The {} placeholder is filled from the argument, e.g. user reader gives "unable to
        // authenticate user [reader] for REST request".
        return authenticationException("unable to authenticate user [{}] for REST request", user);
    }

    public static ElasticsearchSecurityException buildInvalidAuthorizationException(String action, String user) {
        return new ElasticsearchSecurityException("action [{}] is unauthorized for user [{}]", RestStatus.FORBIDDEN, action, user);
    }

    private static ElasticsearchSecurityException authenticationException(String msg, Object... args) {
        ElasticsearchSecurityException e = new ElasticsearchSecurityException(msg, RestStatus.UNAUTHORIZED, args);
        // Clients read this response header to learn that Basic credentials are expected.
        e.addHeader(AUTHENTICATE_HEADER, BASIC_CHALLENGE);
        return e;
    }
}
