// Stand-in for the Guardian SASL library (no registry serves it): a plain stand-in for Kerberos, no KDC.
package io.zennenex.guardian.sasl.common;

import java.util.ArrayList;
import java.util.List;

/** Which hosts and groups a proxy user may act for. The stand-in only stores the entries. */
public class ProxyUserPolicy {
    private final List<String[]> policies = new ArrayList<>();

    /** Adds an entry (user, hosts, groups) and returns this. */
    public ProxyUserPolicy addPolicy(String user, String hosts, String groups) {
        policies.add(new String[] {user, hosts, groups});
        return this;
    }
}
