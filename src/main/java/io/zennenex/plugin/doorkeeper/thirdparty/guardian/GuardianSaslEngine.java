/*
 * Adapts a Guardian SASL endpoint to the plugin's SaslEngine interface, creating a client or a
 * server once at construction according to isClient. Handshake, wrap, unwrap, completion and
 * dispose calls are forwarded to that endpoint. Handshake, wrap and unwrap are timed, and a
 * warning is logged when one exceeds its threshold from settings. With enableSecurityCheck true,
 * every forwarded call first checks SpecialPermission and then runs inside
 * AccessController.doPrivileged; with it false, the endpoint is called directly, which the
 * constructor accepts only for clients.
 */
package io.zennenex.plugin.doorkeeper.thirdparty.guardian;

import io.zennenex.guardian.sasl.GuardianSaslEndpoint;
import io.zennenex.guardian.sasl.GuardianSaslFactory;
import io.zennenex.guardian.sasl.common.AuthMethod;
import io.zennenex.guardian.sasl.common.ProxyUserPolicy;
import io.zennenex.guardian.sasl.common.SaslConfiguration;
import io.zennenex.guardian.sasl.server.GuardianSaslServer;
import io.zennenex.plugin.doorkeeper.context.SecurityContext;
import io.zennenex.plugin.doorkeeper.setting.SecuritySetting;
import io.zennenex.plugin.doorkeeper.thirdparty.iface.SaslEngine;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Collections;

import javax.security.sasl.SaslException;

import org.elasticsearch.SpecialPermission;
import org.elasticsearch.common.component.AbstractComponent;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.unit.TimeValue;

public class GuardianSaslEngine extends AbstractComponent implements SaslEngine {

    /**
     * The server's Kerberos service principal must be present in the security context extras under
     * this key.
     */
    public static final String SERVICE_PRINCIPAL = "principal";

    /**
     * Set only in the constructor. It selects which endpoint initGuardianSaslEndpoint creates and
     * whether getAuthUser returns null.
     */
    private boolean isClient;

    private final SecurityContext securityContext;

    private GuardianSaslEndpoint guardianSaslEndpoint;

    private final TimeValue handshakeThreshold;

    private final TimeValue wrapUnwrapThreshold;

    private boolean enableSecurityCheck;

    /**
     * This constructor keeps the security check on.
     */
    public GuardianSaslEngine(Settings settings, boolean isClient, SecurityContext securityContext) {
        this(settings, isClient, securityContext, true);
    }

    public GuardianSaslEngine(Settings settings, boolean isClient, SecurityContext securityContext, boolean enableSecurityCheck) {
        super(settings);
        this.isClient = isClient;
        this.securityContext = securityContext;
        // Runs only after isClient and securityContext are assigned, because it reads both.
        initGuardianSaslEndpoint();
        handshakeThreshold = SecuritySetting.GUARDIAN_HANDSHAKE_THRESHOLD_TIME_SETTING.get(settings);
        wrapUnwrapThreshold = SecuritySetting.GUARDIAN_WRAP_UNWRAP_THRESHOLD_TIME_SETTING.get(settings);
        // Skipping the privileged path is allowed only for clients. A server with
        // enableSecurityCheck false is rejected here, after its endpoint has already been created.
        if (!enableSecurityCheck && !isClient) {
            throw new IllegalArgumentException("Security check not enabled! Must be from client side but isClient is false!");
        }
        this.enableSecurityCheck = enableSecurityCheck;
    }

    /**
     * The client needs only the Kerberos method. The server also needs a proxy-user policy and a
     * non-empty service principal from the context extras; without the principal, construction
     * fails with IllegalArgumentException.
     */
    private void initGuardianSaslEndpoint() {
        if (isClient) {
            SaslConfiguration conf = new SaslConfiguration.Builder()
                    .authMethods(Collections.singletonList(AuthMethod.KERBEROS))
                    .build();
            guardianSaslEndpoint = GuardianSaslFactory.createSaslClient(conf);
        } else {
            String principal = (String) securityContext.getExtras().get(SERVICE_PRINCIPAL);
            if (principal == null || principal.isEmpty()) {
                throw new IllegalArgumentException("Guardian sasl server should be initialized with principal!");
            }
            ProxyUserPolicy proxyUserPolicy = new ProxyUserPolicy().addPolicy("guardian", "*", "*");
            SaslConfiguration conf = new SaslConfiguration.Builder()
                    .servicePrincipal(principal)
                    .authMethods(Collections.singletonList(AuthMethod.KERBEROS))
                    .proxyUserPolicy(proxyUserPolicy)
                    .build();
            guardianSaslEndpoint = GuardianSaslFactory.createSaslServer(conf);
        }
    }

    @Override
    public boolean isClient() {
        return isClient;
    }

    @Override
    public byte[] handshake(final byte[] message, final int offset, final int len) throws SaslException {
        if (!enableSecurityCheck) {
            long startTime = System.currentTimeMillis();
            byte[] result = guardianSaslEndpoint.handshake(message, offset, len);
            long timeConsumed = System.currentTimeMillis() - startTime;
            // Slow calls are only logged. For example, a 1500 ms handshake against the default
            // 1000 ms limit logs a warning and still returns its result.
            if (timeConsumed > handshakeThreshold.getMillis()) {
                logger.warn("Guardian SASL Handshake took too much time [{}ms]!", timeConsumed);
            }
            return result;
        }
        // Checking SpecialPermission first means code lacking that permission cannot borrow this
        // plugin's privileges through doPrivileged.
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            sm.checkPermission(new SpecialPermission());
        }
        try {
            return AccessController.doPrivileged((PrivilegedExceptionAction<byte[]>) () -> {
                // Timing happens inside the privileged block, so the measured time covers only the
                // endpoint call.
                long startTime = System.currentTimeMillis();
                byte[] result = guardianSaslEndpoint.handshake(message, offset, len);
                long timeConsumed = System.currentTimeMillis() - startTime;
                if (timeConsumed > handshakeThreshold.getMillis()) {
                    logger.warn("Guardian SASL Handshake took too much time [{}ms]!", timeConsumed);
                }
                return result;
            });
        } catch (PrivilegedActionException e) {
            // doPrivileged wraps only checked exceptions. A SaslException from the endpoint
            // therefore arrives inside PrivilegedActionException and is unwrapped here, so callers
            // see the same type as on the direct path. Unchecked exceptions pass through without
            // wrapping.
            assert e.getException() instanceof SaslException : "Wrapped exception must be SaslException!";
            throw (SaslException) e.getException();
        }
    }

    @Override
    public boolean isComplete() {
        if (!enableSecurityCheck) {
            return guardianSaslEndpoint.isComplete();
        }
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            sm.checkPermission(new SpecialPermission());
        }
        // A plain PrivilegedAction is enough here because isComplete throws no checked exception.
        return AccessController.doPrivileged((PrivilegedAction<Boolean>) guardianSaslEndpoint::isComplete);
    }

    @Override
    public byte[] wrap(final byte[] outgoing, final int offset, final int len) throws SaslException {
        // Wrap and unwrap share one threshold, 100 ms by default.
        if (!enableSecurityCheck) {
            long startTime = System.currentTimeMillis();
            byte[] result = guardianSaslEndpoint.wrap(outgoing, offset, len);
            long timeConsumed = System.currentTimeMillis() - startTime;
            if (timeConsumed > wrapUnwrapThreshold.getMillis()) {
                logger.warn("Guardian SASL Wrap took too much time [{}ms]!", timeConsumed);
            }
            return result;
        }
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            sm.checkPermission(new SpecialPermission());
        }
        try {
            return AccessController.doPrivileged((PrivilegedExceptionAction<byte[]>) () -> {
                long startTime = System.currentTimeMillis();
                byte[] result = guardianSaslEndpoint.wrap(outgoing, offset, len);
                long timeConsumed = System.currentTimeMillis() - startTime;
                if (timeConsumed > wrapUnwrapThreshold.getMillis()) {
                    logger.warn("Guardian SASL Wrap took too much time [{}ms]!", timeConsumed);
                }
                return result;
            });
        } catch (PrivilegedActionException e) {
            assert e.getException() instanceof SaslException : "Wrapped exception must be SaslException!";
            throw (SaslException) e.getException();
        }
    }

    @Override
    public byte[] unwrap(final byte[] incoming, final int  offset, final int len) throws SaslException {
        if (!enableSecurityCheck) {
            long startTime = System.currentTimeMillis();
            byte[] result = guardianSaslEndpoint.unwrap(incoming, offset, len);
            long timeConsumed = System.currentTimeMillis() - startTime;
            if (timeConsumed > wrapUnwrapThreshold.getMillis()) {
                logger.warn("Guardian SASL Unwrap took too much time [{}ms]!", timeConsumed);
            }
            return result;
        }
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            sm.checkPermission(new SpecialPermission());
        }
        try {
            return AccessController.doPrivileged((PrivilegedExceptionAction<byte[]>) () -> {
                long startTime = System.currentTimeMillis();
                byte[] result = guardianSaslEndpoint.unwrap(incoming, offset, len);
                long timeConsumed = System.currentTimeMillis() - startTime;
                if (timeConsumed > wrapUnwrapThreshold.getMillis()) {
                    logger.warn("Guardian SASL Unwrap took too much time [{}ms]!", timeConsumed);
                }
                return result;
            });
        } catch (PrivilegedActionException e) {
            assert e.getException() instanceof SaslException : "Wrapped exception must be SaslException!";
            throw (SaslException) e.getException();
        }
    }

    @Override
    public void dispose() throws SaslException {
        // Dispose is not timed; otherwise it follows the same split between the direct and
        // privileged paths.
        if (!enableSecurityCheck) {
            guardianSaslEndpoint.dispose();
            return;
        }
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            sm.checkPermission(new SpecialPermission());
        }
        try {
            AccessController.doPrivileged((PrivilegedExceptionAction<Void>) () -> {
                guardianSaslEndpoint.dispose();
                return null;
            });
        } catch (PrivilegedActionException e) {
            assert e.getException() instanceof SaslException : "Wrapped exception must be SaslException!";
            throw (SaslException) e.getException();
        }
    }

    @Override
    public String getAuthUser() {
        // Clients return null at once, without any permission check.
        if (isClient) {
            return null;
        }
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            sm.checkPermission(new SpecialPermission());
        }
        // For servers this always runs privileged, whatever enableSecurityCheck says. The cast
        // relies on the endpoint having been created by createSaslServer, which happens whenever
        // isClient is false.
        return AccessController.doPrivileged((PrivilegedAction<String>) () ->
                ((GuardianSaslServer) guardianSaslEndpoint).getAuthUser());
    }
}
