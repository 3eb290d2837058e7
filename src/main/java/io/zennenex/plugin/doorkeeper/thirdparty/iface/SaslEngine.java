/*
 * Describes a SASL security layer for one side of a connection: exchange handshake tokens until
 * complete, then wrap and unwrap payload bytes, then dispose.
 */
package io.zennenex.plugin.doorkeeper.thirdparty.iface;

import javax.security.sasl.SaslException;

public interface SaslEngine {
    boolean isClient();
    byte[] handshake(byte[] token, int offset, int len) throws SaslException;
    boolean isComplete();
    byte[] wrap(byte[] outgoing, int offset, int len) throws SaslException;
    byte[] unwrap(byte[] incoming, int offset, int len) throws SaslException;
    void dispose() throws SaslException;
    String getAuthUser();
}
