// Stand-in for the Guardian SASL library (no registry serves it): a plain stand-in for Kerberos, no KDC.
package io.zennenex.guardian.sasl.server;

import io.zennenex.guardian.sasl.GuardianSaslEndpoint;

import java.nio.charset.StandardCharsets;

import javax.security.sasl.SaslException;

/**
 * Server side: accepts one token {@code KERBEROS user=<name>} (name non-empty, no whitespace),
 * records the user, completes and answers {@code OK}.
 */
public class GuardianSaslServer extends GuardianSaslEndpoint {
    private static final String PREFIX = "KERBEROS user=";

    private volatile String authUser;

    @Override
    public synchronized byte[] handshake(byte[] token, int offset, int len) throws SaslException {
        checkHandshakeAllowed();
        String text = token == null ? "" : new String(token, offset, len, StandardCharsets.UTF_8);
        String user = text.startsWith(PREFIX) ? text.substring(PREFIX.length()) : "";
        if (user.isEmpty() || user.codePoints().anyMatch(Character::isWhitespace)) {
            throw new SaslException("malformed client token");
        }
        authUser = user;
        setComplete();
        return "OK".getBytes(StandardCharsets.UTF_8);
    }

    /** The authenticated user, or null before the handshake completes. */
    public String getAuthUser() {
        return authUser;
    }
}
