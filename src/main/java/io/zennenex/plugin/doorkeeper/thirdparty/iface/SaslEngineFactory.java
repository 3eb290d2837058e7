package io.zennenex.plugin.doorkeeper.thirdparty.iface;

/**
 * This is a generic factory for SASL engine initialization
 */
public abstract class SaslEngineFactory {
    /**
     * The isClient flag chooses whether the returned engine plays the client or server side.
     */
    public abstract SaslEngine getNewSaslEngine(boolean isClient);
}
