/*
 * Every public event method ends in log, which drops the event unless auditing is on, its level is
 * included and not excluded, and no ignore filter matches it. Include and exclude lists and the
 * body flag are volatile fields that cluster-setting consumers replace. Ignore filters are keyed
 * by the namespace of the affix settings, hold three pattern lists that default to "*", and are
 * loaded at construction and then kept current by update consumers. REST events carry the URI and
 * client address. Transport events carry the action, the request's indices and an origin that
 * prefers a REST address stored in the security context.
 */
package io.zennenex.plugin.doorkeeper.audit;

import io.zennenex.plugin.doorkeeper.context.SecurityContext;
import io.zennenex.plugin.doorkeeper.ip.filter.util.NetworkMode;
import io.zennenex.plugin.doorkeeper.setting.SecuritySetting;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.IndicesRequest;
import org.elasticsearch.common.component.AbstractComponent;
import org.elasticsearch.common.logging.ESLoggerFactory;
import org.elasticsearch.common.regex.Regex;
import org.elasticsearch.common.settings.ClusterSettings;
import org.elasticsearch.common.settings.Setting;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.transport.TransportRequest;

/**
 * Writes one log line per security event through a logger of its own. Which levels are logged,
 * whether REST bodies are added and which events are ignored follow the dynamic audit settings.
 * Nothing is written unless audit.enable is set.
 */
public class AuditTrailService extends AbstractComponent {

    private static final Logger auditLogger = ESLoggerFactory.getLogger("security.audit");

    /**
     * Default for each list of a filter; it is matched against any value, including a missing user
     * or no indices.
     */
    private static final List<String> MATCH_ALL = Collections.singletonList("*");

    private final boolean enabled;
    private final SecurityContext securityContext;
    /**
     * Volatile because the consumers registered in the constructor replace these values while
     * events are logged on other threads.
     */
    private volatile List<String> includes;
    private volatile List<String> excludes;
    private volatile boolean emitRequestBody;
    /**
     * Named ignore filters: users, indices and requests lists, in that order.
     */
    private final Map<String, List<String>[]> ignoreFilters = new ConcurrentHashMap<>();

    public AuditTrailService(Settings settings, SecurityContext securityContext, ClusterSettings clusterSettings) {
        super(settings);
        this.enabled = SecuritySetting.AUDIT_ENABLE_SETTING.get(settings);
        this.securityContext = securityContext;
        this.includes = SecuritySetting.INCLUDE_EVENT_SETTING.get(settings);
        this.excludes = SecuritySetting.EXCLUDE_EVENT_SETTING.get(settings);
        this.emitRequestBody = SecuritySetting.INCLUDE_REQUEST_BODY_SETTING.get(settings);
        clusterSettings.addSettingsUpdateConsumer(SecuritySetting.INCLUDE_EVENT_SETTING, value -> includes = value);
        clusterSettings.addSettingsUpdateConsumer(SecuritySetting.EXCLUDE_EVENT_SETTING, value -> excludes = value);
        clusterSettings.addSettingsUpdateConsumer(SecuritySetting.INCLUDE_REQUEST_BODY_SETTING, value -> emitRequestBody = value);
        List<Setting.AffixSetting<List<String>>> filterSettings = Arrays.asList(SecuritySetting.FILTER_POLICY_IGNORE_USERS_SETTING,
            SecuritySetting.FILTER_POLICY_IGNORE_INDICES_SETTING, SecuritySetting.FILTER_POLICY_IGNORE_REQUESTS_SETTING);
        // The index fixes each list's slot: 0 for users, 1 for indices, 2 for requests, the
        // positions ignored() reads.
        for (int i = 0; i < filterSettings.size(); i++) {
            final int list = i;
            Setting.AffixSetting<List<String>> filterSetting = filterSettings.get(i);
            // E.g. a users key under namespace "ops" sets ignoreFilters["ops"][0] to its value,
            // while the other two lists stay "*".
            filterSetting.getAllConcreteSettings(settings).forEach(concrete ->
                filter(filterSetting.getNamespace(concrete))[list] = concrete.get(settings));
            // The third argument is the validator, which here accepts every value.
            clusterSettings.addAffixUpdateConsumer(filterSetting, (name, value) -> updateFilter(name, list, value), (name, value) -> {});
        }
    }

    /**
     * A removed key comes back as its default "*", so a filter whose lists are all "*" again was
     * removed.
     */
    private void updateFilter(String name, int list, List<String> value) {
        List<String>[] filter = filter(name);
        filter[list] = value;
        // E.g. after the indices key of "ops" is removed and the others were never set, all three
        // lists are "*" and the filter is dropped.
        if (Arrays.stream(filter).allMatch(MATCH_ALL::equals)) {
            ignoreFilters.remove(name);
        }
    }

    @SuppressWarnings("unchecked")
    private List<String>[] filter(String name) {
        return ignoreFilters.computeIfAbsent(name, key -> {
            // A generic array needs this raw creation, hence the unchecked suppression.
            List<String>[] lists = new List[3];
            Arrays.fill(lists, MATCH_ALL);
            return lists;
        });
    }

    public void authenticationFailed(RestRequest request) {
        logRest(AuditLevel.AUTHENTICATION_FAILED, null, request);
    }

    public void authenticationFailed(String user, RestRequest request) {
        logRest(AuditLevel.AUTHENTICATION_FAILED, user, request);
    }

    public void authenticationSuccess(String user, RestRequest request) {
        logRest(AuditLevel.AUTHENTICATION_SUCCESS, user, request);
    }

    public void tamperedRequest(RestRequest request) {
        logRest(AuditLevel.TAMPERED_REQUEST, null, request);
    }

    public void accessGranted(String user, String action, TransportRequest request) {
        logTransport(AuditLevel.ACCESS_GRANTED, user, action, request);
    }

    public void accessDenied(String user, String action, TransportRequest request) {
        logTransport(AuditLevel.ACCESS_DENIED, user, action, request);
    }

    public void connectionDenied(InetSocketAddress address, NetworkMode mode) {
        // No user or URI here; the request type reads e.g. "http connection" for NetworkMode.HTTP.
        log(AuditLevel.CONNECTION_DENIED, null, null, Collections.emptyList(), address, mode.name().toLowerCase(Locale.ROOT) + " connection", null);
    }

    private void logRest(AuditLevel level, String user, RestRequest request) {
        // The body is added only when the setting is on and the request has content.
        String body = emitRequestBody && request.hasContent() ? request.content().utf8ToString() : null;
        log(level, user, request.uri(), Collections.emptyList(), request.getRemoteAddress(), "rest", body);
    }

    private void logTransport(AuditLevel level, String user, String action, TransportRequest request) {
        // A request that is not an IndicesRequest, or has null indices, logs an empty list, which
        // only a "*" indices pattern ignores.
        List<String> indices = request instanceof IndicesRequest && ((IndicesRequest) request).indices() != null
            ? Arrays.asList(((IndicesRequest) request).indices()) : Collections.emptyList();
        // A transport action started from REST is attributed to the REST client; otherwise the
        // request's remote address, or "local_node" when it has none.
        Object origin = securityContext.getTransientRestRemoteAddress();
        if (origin == null) {
            origin = request.remoteAddress() == null ? "local_node" : request.remoteAddress();
        }
        log(level, user, action, indices, origin, "transport " + request.getClass().getSimpleName(), null);
    }

    void log(AuditLevel level, String user, String actionOrUri, List<String> indices, Object origin, String requestType, String body) {
        // Level names are compared exactly, and an exclude wins over an include.
        if (!enabled || !includes.contains(level.name()) || excludes.contains(level.name()) || ignored(user, actionOrUri, indices)) {
            return;
        }
        auditLogger.info("[{}] user=[{}] action=[{}] indices={} origin=[{}] request=[{}]{}", level, user, actionOrUri, indices,
            origin, requestType, body == null ? "" : " body=[" + body + "]");
    }

    /**
     * True when every list of one named filter matches the event. An event without a user or
     * indices is matched there only by "*".
     */
    private boolean ignored(String user, String actionOrUri, List<String> indices) {
        for (List<String>[] filter : ignoreFilters.values()) {
            // A null user becomes a list holding null, which matches() treats as missing.
            if (matches(filter[0], Collections.singletonList(user)) && matches(filter[1], indices)
                && matches(filter[2], Collections.singletonList(actionOrUri))) {
                return true;
            }
        }
        return false;
    }

    private static boolean matches(List<String> patterns, List<String> values) {
        // An empty list or a null value can only be matched by a literal "*" pattern.
        if (values.isEmpty() || values.contains(null)) {
            return patterns.contains("*");
        }
        String[] patternArray = patterns.toArray(new String[0]);
        // Each value must match at least one pattern, e.g. indices [logs-1, secret] against
        // [logs-*] is not ignored.
        return values.stream().allMatch(value -> Regex.simpleMatch(patternArray, value));
    }
}
