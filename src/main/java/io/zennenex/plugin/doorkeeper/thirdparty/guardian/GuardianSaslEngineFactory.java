package io.zennenex.plugin.doorkeeper.thirdparty.guardian;

import io.zennenex.plugin.doorkeeper.context.SecurityContext;
import io.zennenex.plugin.doorkeeper.thirdparty.iface.SaslEngine;
import io.zennenex.plugin.doorkeeper.thirdparty.iface.SaslEngineFactory;

import org.elasticsearch.common.settings.Settings;

/**
 * Makes Guardian SASL engines with the node's settings and security context; server engines take
 * the service principal from the context extras.
 */
public class GuardianSaslEngineFactory extends SaslEngineFactory {

    private final Settings settings;
    private final SecurityContext securityContext;

    public GuardianSaslEngineFactory(Settings settings, SecurityContext securityContext) {
        this.settings = settings;
        this.securityContext = securityContext;
    }

    @Override
    public SaslEngine getNewSaslEngine(boolean isClient) {
        return new GuardianSaslEngine(settings, isClient, securityContext);
    }
}
