// Stand-in for the Guardian SASL library (no registry serves it): a plain stand-in for Kerberos, no KDC.
package io.zennenex.guardian.sasl;

import io.zennenex.guardian.sasl.client.GuardianSaslClient;
import io.zennenex.guardian.sasl.common.SaslConfiguration;
import io.zennenex.guardian.sasl.server.GuardianSaslServer;

/** Creates SASL endpoints. The stand-in speaks only its plain KERBEROS exchange, whatever the configuration. */
public final class GuardianSaslFactory {
    private GuardianSaslFactory() {
    }

    /** A new client endpoint. */
    public static GuardianSaslEndpoint createSaslClient(SaslConfiguration conf) {
        return new GuardianSaslClient();
    }

    /** A new server endpoint. */
    public static GuardianSaslServer createSaslServer(SaslConfiguration conf) {
        return new GuardianSaslServer();
    }
}
