// Stand-in for the Guardian SASL library (no registry serves it): a plain stand-in for Kerberos, no KDC.
package io.zennenex.guardian.sasl.client;

import io.zennenex.guardian.sasl.GuardianSaslEndpoint;

import java.nio.charset.StandardCharsets;

import javax.security.sasl.SaslException;

/**
 * Client side: the first handshake call ignores its input and returns
 * {@code KERBEROS user=<user.name>}; the next must receive {@code OK}, which completes it.
 */
public class GuardianSaslClient extends GuardianSaslEndpoint {
    private boolean sent;

    @Override
    public synchronized byte[] handshake(byte[] token, int offset, int len) throws SaslException {
        checkHandshakeAllowed();
        if (!sent) {
            sent = true;
            return ("KERBEROS user=" + System.getProperty("user.name")).getBytes(StandardCharsets.UTF_8);
        }
        if (token == null || !"OK".equals(new String(token, offset, len, StandardCharsets.UTF_8))) {
            throw new SaslException("unexpected server token");
        }
        setComplete();
        return null;
    }
}
