/*
 * Authenticates a REST request from the HTTP Basic credentials in the thread context's
 * Authorization header. The header is checked, Base64-decoded as UTF-8 and split into username and
 * password, and the SecurityClient verifies them. Each outcome is reported to the
 * AuditTrailService and then, exactly once, to the ActionListener. On success the username is put
 * into the SecurityContext, where AuthorizationService later reads it as the authenticated user.
 */
package io.zennenex.plugin.doorkeeper.authentication;

import io.zennenex.plugin.doorkeeper.audit.AuditTrailService;
import io.zennenex.plugin.doorkeeper.context.SecurityContext;
import io.zennenex.plugin.doorkeeper.exception.SecurityExceptionBuilder;
import io.zennenex.plugin.doorkeeper.thirdparty.iface.SecurityClient;

import java.util.Base64;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.common.component.AbstractComponent;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.rest.RestRequest;

/**
 * <p>
 * RestAuthenticationService
 * </p>
 *
 */
public class RestAuthenticationService extends AbstractComponent {
    /**
     * header name
     */
    public static final String AUTH_HEADER = "Authorization";

    /**
     * basic auth preffix: Basic
     */
    private static final String AUTH_PREFFIX = "Basic ";

    /**
     * Gives access to the thread context headers and also receives the authenticated username on
     * success.
     */
    private final SecurityContext securityContext;

    private final SecurityClient securityClient;

    /**
     * audit trail service
     */
    private final AuditTrailService auditTrailService;

    /**
     * RestAuthenticationService constructor
     *
     * @param settings         settings
     * @param securityContext   security context
     * @param securityClient secureClient
     * @param auditTrailService    audit trail service
     */
    public RestAuthenticationService(Settings settings,
                                     SecurityContext securityContext,
                                     SecurityClient securityClient,
                                     AuditTrailService auditTrailService) {
        super(settings);
        this.securityContext = securityContext;
        this.securityClient = securityClient;
        this.auditTrailService = auditTrailService;
    }

    /**
     * attempt to authenticate a request
     *
     * @param authenticationListener auth listener
     * @param restRequest            rest request
     */
    public void authenticate(final ActionListener<Void> authenticationListener, final RestRequest restRequest) {
        if (logger.isDebugEnabled()) {
            logger.debug("Security enabled, verify user");
        }
        // The header is read from the thread context, not from restRequest, which is used only for
        // auditing.
        String auth = securityContext.getThreadContext().getHeader(AUTH_HEADER);
        // A missing or empty header is audited as a plain authentication failure, unlike the
        // malformed headers below, which are audited as tampered requests.
        if (auth == null || auth.isEmpty()) {
            auditTrailService.authenticationFailed(restRequest);
            authenticationListener.onFailure(SecurityExceptionBuilder.buildEmptyAuthenticationException());
        } else if (!auth.startsWith(AUTH_PREFFIX) || auth.length() <= AUTH_PREFFIX.length()) {
            // Reached when the prefix is not exactly "Basic " (case-sensitive) or when nothing
            // follows it; for example, "Basic " alone is 6 characters and fails the length test.
            auditTrailService.tamperedRequest(restRequest);
            authenticationListener.onFailure(SecurityExceptionBuilder.buildBadAuthenticationException());
        } else {
            String decodedAuth;
            try {
                decodedAuth = new String(Base64.getDecoder().decode(auth.substring(AUTH_PREFFIX.length())), "UTF-8");
            } catch (Exception e) {
                auditTrailService.tamperedRequest(restRequest);
                authenticationListener.onFailure(SecurityExceptionBuilder.buildBadAuthenticationException());
                return;
            }
            if (decodedAuth == null || decodedAuth.isEmpty()) {
                auditTrailService.tamperedRequest(restRequest);
                authenticationListener.onFailure(SecurityExceptionBuilder.buildBadAuthenticationException());
            } else {
                // A limit of 2 splits only at the first colon, so "alice:pa:ss" gives user "alice"
                // and password "pa:ss", and "alice:" keeps an empty password. With no colon the
                // array has one element and the request is treated as tampered.
                String[] credentials = decodedAuth.split(":", 2);
                if (credentials.length != 2) {
                    auditTrailService.tamperedRequest(restRequest);
                    authenticationListener.onFailure(SecurityExceptionBuilder.buildBadAuthenticationException());
                } else {
                    String username = credentials[0];
                    String password = credentials[1];
                    // The client returns its verdict directly, so the listener below is called on
                    // this same thread.
                    boolean authenticated = securityClient.authenticate(username, password);
                    if (!authenticated) {
                        auditTrailService.authenticationFailed(username, restRequest);
                        authenticationListener.onFailure(SecurityExceptionBuilder.buildWrongAuthenticationException(username));
                    } else {
                        auditTrailService.authenticationSuccess(username, restRequest);
                        // The user is stored before onResponse so that authorization of the
                        // request that follows can read it.
                        securityContext.putAuthUser(username);
                        authenticationListener.onResponse(null);
                    }
                }
            }
        }
    }
}
