/*
 * Declares the node and index settings the security plugin registers: switches for security,
 * auditing and IP filtering, Kerberos and Guardian file locations, audit event filters, Guardian
 * timing thresholds and index-creator options. It also fixes the name of the plugin's Netty 3
 * transport and HTTP implementation. Two helpers either require an existing transport.type or
 * http.type to equal that name, or return settings that set it.
 */
package io.zennenex.plugin.doorkeeper.setting;

import io.zennenex.plugin.doorkeeper.audit.AuditLevel;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import org.elasticsearch.common.network.NetworkModule;
import org.elasticsearch.common.settings.Setting;
import org.elasticsearch.common.settings.Setting.Property;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.unit.TimeValue;

public class SecuritySetting {

    /**
     * Security, auditing and both IP filters default to off, so each must be enabled explicitly in
     * node settings.
     */
    public static final Setting<Boolean> SECURITY_ENABLE_SETTING =
        Setting.boolSetting("security.enable", false, Property.NodeScope);

    public static final Setting<String> KERBEROS_PRINCIPAL_SETTING =
        new Setting<>("security.kerberos.principal", "es/_HOST@TDH",
            Function.identity(), Property.NodeScope, Property.Shared);

    public static final Setting<String> KEYTAB_FILE_SETTING =
        new Setting<>("security.keytab.file", "/etc/keytabs/keytab",
            Function.identity(), Property.NodeScope, Property.Shared);

    public static final Setting<String> GUARDIAN_CONF_SETTING =
        new Setting<>("guardian.config.file", "guardian-site.xml", Function.identity(), Property.NodeScope);

    public static final Setting<Boolean> AUDIT_ENABLE_SETTING =
        Setting.boolSetting("audit.enable", false, Property.NodeScope);

    /**
     * The five listed levels are audited unless audit.logfile.events.include is set, and the
     * exclude list starts empty.
     */
    private static final List<String> DEFAULT_EVENT_INCLUDES = Arrays.asList(
        AuditLevel.ACCESS_DENIED.toString(),
        AuditLevel.ACCESS_GRANTED.toString(),
        AuditLevel.AUTHENTICATION_FAILED.toString(),
        AuditLevel.CONNECTION_DENIED.toString(),
        AuditLevel.TAMPERED_REQUEST.toString()
    );

    /**
     * Dynamic lets these audit lists change at runtime through cluster settings updates, without
     * restarting the node.
     */
    public static final Setting<List<String>> INCLUDE_EVENT_SETTING =
        Setting.listSetting("audit.logfile.events.include",
            DEFAULT_EVENT_INCLUDES, Function.identity(), Property.NodeScope, Property.Dynamic);

    public static final Setting<List<String>> EXCLUDE_EVENT_SETTING =
        Setting.listSetting("audit.logfile.events.exclude",
            Collections.emptyList(), Function.identity(), Property.NodeScope, Property.Dynamic);

    public static final Setting<Boolean> INCLUDE_REQUEST_BODY_SETTING =
        Setting.boolSetting("audit.logfile.events.emit_request_body",
            false, Property.NodeScope, Property.Dynamic);

    /**
     * The affix settings below build keys from this prefix, a policy name and a suffix, for
     * example audit.logfile.events.ignore_filters.p1.users. Each named policy holds its own list,
     * which defaults to the single wildcard "*".
     */
    public static final String FILTER_POLICY_PREFIX = "audit.logfile.events.ignore_filters.";

    public static final Setting.AffixSetting<List<String>> FILTER_POLICY_IGNORE_USERS_SETTING =
        Setting.affixKeySetting(FILTER_POLICY_PREFIX, "users",
            (key) -> Setting.listSetting(key, Collections.singletonList("*"), Function.identity(), Property.NodeScope, Property.Dynamic));

    public static final Setting.AffixSetting<List<String>> FILTER_POLICY_IGNORE_INDICES_SETTING =
        Setting.affixKeySetting(FILTER_POLICY_PREFIX, "indices",
            (key) -> Setting.listSetting(key, Collections.singletonList("*"), Function.identity(), Property.NodeScope, Property.Dynamic));

    public static final Setting.AffixSetting<List<String>> FILTER_POLICY_IGNORE_REQUESTS_SETTING =
        Setting.affixKeySetting(FILTER_POLICY_PREFIX, "requests",
            (key) -> Setting.listSetting(key, Collections.singletonList("*"), Function.identity(), Property.NodeScope, Property.Dynamic));

    public static final Setting<Boolean> IP_FILTER_ENABLE_HTTP_SETTING =
        Setting.boolSetting("http.filter.enable", false, Property.Dynamic, Property.NodeScope);

    public static final Setting<Boolean> IP_FILTER_ENABLE_TRANSPORT_SETTING =
        Setting.boolSetting("transport.filter.enable", false, Property.Dynamic, Property.NodeScope);

    /**
     * ConfigurationLoader reads this file name and resolves it against the plugin configuration
     * directory.
     */
    public static final Setting<String> IP_FILTER_CONF_SETTING =
        new Setting<>("ip.filter.config.file", "ip.filter.rules", Function.identity(), Property.NodeScope);

    /**
     * Transport and HTTP share one implementation name, which addTransportSettings and
     * addHttpTransportSettings enforce.
     */
    public static final String NETTY_TRANSPORT_NAME = "security-netty3";

    public static final String NETTY_HTTP_TRANSPORT_NAME = "security-netty3";

    /**
     * A Guardian SASL call slower than these limits only produces a warning log. Handshakes get
     * 1000 ms by default, and wrap and unwrap get 100 ms each.
     */
    public static final Setting<TimeValue> GUARDIAN_HANDSHAKE_THRESHOLD_TIME_SETTING =
            Setting.positiveTimeSetting("guardian.sasl.handshake.threshold", TimeValue.timeValueMillis(1000), Property.NodeScope);

    public static final Setting<TimeValue> GUARDIAN_WRAP_UNWRAP_THRESHOLD_TIME_SETTING =
            Setting.positiveTimeSetting("guardian.sasl.wrapunwrap.threshold", TimeValue.timeValueMillis(100), Property.NodeScope);

    public static final Setting<TimeValue> GUARDIAN_SECURITY_CLIENT_THRESHOLD_TIME_SETTING =
            Setting.positiveTimeSetting("guardian.client.api.threshold", TimeValue.timeValueMillis(100), Property.NodeScope);

    public static final String INDEX_CREATOR = "creator";

    /**
     * Index-scoped and final, so the value is fixed when an index is created and cannot be changed
     * afterwards.
     */
    public static final Setting<String> INDEX_CREATOR_SETTING = new Setting<>("index.creator", "", Function.identity(),
            Property.IndexScope, Property.Final);

    public static final Setting<Boolean> ALLOW_CREATE_INDEX_AMONG_CLUSTER_PRIVILEGE_SETTING =
        Setting.boolSetting("allow.create.index.among.cluster.privilege", false, Property.NodeScope);

    public static final Setting<Boolean> INDEX_CREATOR_AUTONOMY_SETTING =
        Setting.boolSetting("index.creator.autonomy", false, Property.NodeScope);

    /**
     * Returns only the settings to add, not a merge with the input. If transport.type is absent,
     * the result holds transport.type=security-netty3. If it is present and equal, the result is
     * empty. Any other value, for example netty4, is rejected with IllegalArgumentException.
     */
    public static Settings addTransportSettings(Settings settings) {
        Settings.Builder builder = Settings.builder();
        if (NetworkModule.TRANSPORT_TYPE_SETTING.exists(settings)) {
            String transportType = NetworkModule.TRANSPORT_TYPE_SETTING.get(settings);
            if (!NETTY_TRANSPORT_NAME.equals(transportType)) {
                throw new IllegalArgumentException(
                    "transport type setting [transport.type] must be ["
                        + NETTY_TRANSPORT_NAME + "] but is ["
                        + transportType + "]");
            }
        } else {
            builder.put("transport.type", NETTY_TRANSPORT_NAME);
        }
        return builder.build();
    }

    /**
     * The same rule applies to http.type: absent yields http.type=security-netty3, an equal value
     * yields empty settings, and anything else throws IllegalArgumentException.
     */
    public static Settings addHttpTransportSettings(Settings settings) {
        Settings.Builder builder = Settings.builder();
        if (NetworkModule.HTTP_TYPE_SETTING.exists(settings)) {
            String httpType = NetworkModule.HTTP_TYPE_SETTING.get(settings);
            if (!NETTY_HTTP_TRANSPORT_NAME.equals(httpType)) {
                throw new IllegalArgumentException(
                    "transport type setting [http.type] must be ["
                        + NETTY_HTTP_TRANSPORT_NAME + "] but is ["
                        + httpType + "]");
            }
        } else {
            builder.put("http.type", NETTY_HTTP_TRANSPORT_NAME);
        }
        return builder.build();
    }
}
