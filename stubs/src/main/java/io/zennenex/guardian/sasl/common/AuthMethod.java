// Stand-in for the Guardian SASL library (no registry serves it): a plain stand-in for Kerberos, no KDC.
package io.zennenex.guardian.sasl.common;

/** SASL authentication methods. */
public enum AuthMethod {
    KERBEROS
}
