// Stand-in for the Guardian SASL library (no registry serves it): a plain stand-in for Kerberos, no KDC.
package io.zennenex.guardian.sasl.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Settings of a SASL endpoint; build with {@link Builder}. */
public final class SaslConfiguration {
    private final List<AuthMethod> authMethods;
    private final String servicePrincipal;
    private final ProxyUserPolicy proxyUserPolicy;

    private SaslConfiguration(Builder b) {
        this.authMethods = Collections.unmodifiableList(new ArrayList<>(b.authMethods));
        this.servicePrincipal = b.servicePrincipal;
        this.proxyUserPolicy = b.proxyUserPolicy;
    }

    /** Builder of {@link SaslConfiguration}. */
    public static final class Builder {
        private List<AuthMethod> authMethods = Collections.emptyList();
        private String servicePrincipal;
        private ProxyUserPolicy proxyUserPolicy;

        public Builder authMethods(List<AuthMethod> authMethods) {
            this.authMethods = authMethods;
            return this;
        }

        public Builder servicePrincipal(String servicePrincipal) {
            this.servicePrincipal = servicePrincipal;
            return this;
        }

        public Builder proxyUserPolicy(ProxyUserPolicy proxyUserPolicy) {
            this.proxyUserPolicy = proxyUserPolicy;
            return this;
        }

        public SaslConfiguration build() {
            return new SaslConfiguration(this);
        }
    }
}
