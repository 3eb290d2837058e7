// Stand-in for the Guardian SASL library (no registry serves it): a plain stand-in for Kerberos, no KDC.
package io.zennenex.guardian.sasl;

import java.util.Arrays;

import javax.security.sasl.SaslException;

/**
 * One side of a SASL exchange. wrap and unwrap need a completed handshake and return a plain copy
 * of the bytes (no integrity or privacy layer). After dispose, handshake, wrap and unwrap throw;
 * a repeated dispose does nothing.
 */
public abstract class GuardianSaslEndpoint {
    private volatile boolean complete;
    private volatile boolean disposed;

    /** Processes the peer's token and returns the token to send, or null when there is none. */
    public abstract byte[] handshake(byte[] token, int offset, int len) throws SaslException;

    public boolean isComplete() {
        return complete;
    }

    public byte[] wrap(byte[] b, int off, int len) throws SaslException {
        checkReady();
        return Arrays.copyOfRange(b, off, off + len);
    }

    public byte[] unwrap(byte[] b, int off, int len) throws SaslException {
        checkReady();
        return Arrays.copyOfRange(b, off, off + len);
    }

    public void dispose() throws SaslException {
        disposed = true;
    }

    /** Marks the handshake complete. */
    protected void setComplete() {
        complete = true;
    }

    /** Throws when disposed or when the handshake is already complete. */
    protected void checkHandshakeAllowed() throws SaslException {
        checkNotDisposed();
        if (complete) {
            throw new SaslException("handshake already complete");
        }
    }

    private void checkReady() throws SaslException {
        checkNotDisposed();
        if (!complete) {
            throw new SaslException("handshake not complete");
        }
    }

    private void checkNotDisposed() throws SaslException {
        if (disposed) {
            throw new SaslException("SASL endpoint disposed");
        }
    }
}
