// Stand-in for the Guardian client library (no registry serves it): only the members the plug-in calls.
package io.zennenex.guardian.client;

import io.zennenex.guardian.client.impl.rest.RestClientImpl;
import io.zennenex.guardian.common.conf.GuardianConfiguration;
import io.zennenex.guardian.common.exception.GuardianClientException;

/** Creates Guardian admins. */
public final class GuardianAdminFactory {
    private GuardianAdminFactory() {
    }

    /** A new REST admin for the configuration. */
    public static GuardianAdmin getInstance(GuardianConfiguration conf) throws GuardianClientException {
        return new RestClientImpl(conf);
    }
}
