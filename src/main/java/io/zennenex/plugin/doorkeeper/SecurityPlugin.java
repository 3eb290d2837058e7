/*
 * Reads security.enable once and, when it is on, builds the node's security services in
 * createComponents and keeps them in set-once fields. The network, REST and action hooks that
 * Elasticsearch calls afterwards read those fields. Transports are registered as suppliers, so
 * they look up the SASL engine factory and IP filter only when they are built, after the services
 * exist. The IP filter on/off flags are volatile and follow dynamic cluster-setting updates, and
 * each handler reads them through a supplier on every use. When security is off, each hook returns
 * an empty result or null, and only the settings are registered.
 */
package io.zennenex.plugin.doorkeeper;

import io.zennenex.guardian.common.exception.GuardianClientException;
import io.zennenex.plugin.doorkeeper.action.SecurityActionFilter;
import io.zennenex.plugin.doorkeeper.audit.AuditTrailService;
import io.zennenex.plugin.doorkeeper.authentication.RestAuthenticationService;
import io.zennenex.plugin.doorkeeper.authorization.AuthorizationService;
import io.zennenex.plugin.doorkeeper.context.SecurityContext;
import io.zennenex.plugin.doorkeeper.ip.filter.IpFilterHandler;
import io.zennenex.plugin.doorkeeper.ip.filter.util.ConfigurationLoader;
import io.zennenex.plugin.doorkeeper.ip.filter.util.NetworkMode;
import io.zennenex.plugin.doorkeeper.rest.SecurityRestHandlerWrapper;
import io.zennenex.plugin.doorkeeper.setting.SecuritySetting;
import io.zennenex.plugin.doorkeeper.thirdparty.guardian.GuardianSaslEngine;
import io.zennenex.plugin.doorkeeper.thirdparty.guardian.GuardianSaslEngineFactory;
import io.zennenex.plugin.doorkeeper.thirdparty.guardian.GuardianSecurityClient;
import io.zennenex.plugin.doorkeeper.thirdparty.iface.SaslEngineFactory;
import io.zennenex.plugin.doorkeeper.transport.SecurityNetty3HttpServerTransport;
import io.zennenex.plugin.doorkeeper.transport.SecurityNetty3Transport;
import io.zennenex.plugin.doorkeeper.transport.SecurityTransportInterceptor;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import org.apache.lucene.util.SetOnce;
import org.elasticsearch.action.support.ActionFilter;
import org.elasticsearch.client.Client;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.io.stream.NamedWriteableRegistry;
import org.elasticsearch.common.network.NetworkService;
import org.elasticsearch.common.settings.ClusterSettings;
import org.elasticsearch.common.settings.Setting;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.util.BigArrays;
import org.elasticsearch.common.util.concurrent.ThreadContext;
import org.elasticsearch.common.xcontent.NamedXContentRegistry;
import org.elasticsearch.env.Environment;
import org.elasticsearch.http.HttpServerTransport;
import org.elasticsearch.indices.breaker.CircuitBreakerService;
import org.elasticsearch.plugins.ActionPlugin;
import org.elasticsearch.plugins.NetworkPlugin;
import org.elasticsearch.plugins.Plugin;
import org.elasticsearch.rest.RestHandler;
import org.elasticsearch.script.ScriptService;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.Transport;
import org.elasticsearch.transport.TransportInterceptor;
import org.elasticsearch.watcher.ResourceWatcherService;
import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.handler.ipfilter.IpFilterRule;

/**
 * The class Elasticsearch loads. With security.enable it creates the security services once per
 * node and joins them to REST handling, to every action and to every transport request;
 * otherwise it only registers its settings.
 */
public class SecurityPlugin extends Plugin implements ActionPlugin, NetworkPlugin {

    /**
     * Also names the plug-in's subfolder of the node config directory, which pluginConfigDir
     * resolves.
     */
    public static final String NAME = "security";

    /**
     * Node settings given at construction; getTransports and getHttpTransports take a parameter of
     * the same name that hides this field inside them.
     */
    private final Settings settings;
    /**
     * Read once in the constructor, so a later change to security.enable does not affect this
     * instance; every hook below branches on it.
     */
    private final boolean enabled;
    /**
     * Each set-once field is filled a single time in createComponents; setting one again throws,
     * and lambdas registered by other hooks read it at call time.
     */
    private final SetOnce<SecurityContext> securityContext = new SetOnce<>();
    private final SetOnce<AuditTrailService> auditTrailService = new SetOnce<>();
    private final SetOnce<AuthorizationService> authorizationService = new SetOnce<>();
    private final SetOnce<RestAuthenticationService> restAuthenticationService = new SetOnce<>();
    private final SetOnce<SaslEngineFactory> saslEngineFactory = new SetOnce<>();
    private final SetOnce<List<IpFilterRule>> ipFilterRules = new SetOnce<>();
    /**
     * Volatile because cluster-settings consumers write these flags while IP filter handlers read
     * them per connection on network threads.
     */
    private volatile boolean httpFilterEnabled;
    private volatile boolean transportFilterEnabled;

    public SecurityPlugin(Settings settings) {
        this.settings = settings;
        this.enabled = SecuritySetting.SECURITY_ENABLE_SETTING.get(settings);
    }

    /**
     * The folder the plug-in's config/ is installed to, where guardian-site.xml and the IP filter
     * rules are looked up.
     */
    Path pluginConfigDir() {
        // Resolves against the node's config directory, e.g. <config> becomes <config>/security.
        return new Environment(settings).configFile().resolve(NAME);
    }

    @Override
    public Collection<Object> createComponents(Client client, ClusterService clusterService, ThreadPool threadPool,
            ResourceWatcherService resourceWatcherService, ScriptService scriptService, NamedXContentRegistry xContentRegistry) {
        // With security off, no services are created, so every SetOnce field stays empty.
        if (!enabled) {
            return Collections.emptyList();
        }
        // Created first because each later service is given this context.
        securityContext.set(new SecurityContext(threadPool.getThreadContext()));
        GuardianSecurityClient securityClient;
        try {
            // The Guardian config name is resolved inside the plug-in folder; a client failure is
            // rethrown unchecked and propagates out of createComponents.
            securityClient = new GuardianSecurityClient(settings, pluginConfigDir().resolve(SecuritySetting.GUARDIAN_CONF_SETTING.get(settings)));
        } catch (GuardianClientException e) {
            throw new IllegalStateException("failed to connect to Guardian", e);
        }
        ClusterSettings clusterSettings = clusterService.getClusterSettings();
        // Built before the authorization and REST authentication services, which both receive it
        // to report events.
        auditTrailService.set(new AuditTrailService(settings, securityContext.get(), clusterSettings));
        authorizationService.set(new AuthorizationService(settings, securityContext.get(), securityClient, clusterService,
            auditTrailService.get()));
        restAuthenticationService.set(new RestAuthenticationService(settings, securityContext.get(), securityClient,
            auditTrailService.get()));
        try {
            // Replaces the "_HOST" token with the local host name, e.g. "es/_HOST@REALM" on host
            // node1 becomes "es/node1@REALM"; a failing host lookup throws UnknownHostException,
            // an IOException caught below.
            String principal = SecuritySetting.KERBEROS_PRINCIPAL_SETTING.get(settings).replace("_HOST", InetAddress.getLocalHost().getHostName());
            // Stored in the shared context's extras under the key GuardianSaslEngine defines.
            securityContext.get().getExtras().put(GuardianSaslEngine.SERVICE_PRINCIPAL, principal);
            // Rules are loaded once from the plug-in folder and shared by every IP filter handler
            // built later.
            ipFilterRules.set(new ConfigurationLoader(settings, pluginConfigDir()).loadConfiguration());
        } catch (IOException e) {
            // createComponents cannot throw checked exceptions, so I/O failures leave unchecked.
            throw new UncheckedIOException(e);
        }
        saslEngineFactory.set(new GuardianSaslEngineFactory(settings, securityContext.get()));
        // Start from the node settings, then follow dynamic updates through the two consumers
        // below.
        httpFilterEnabled = SecuritySetting.IP_FILTER_ENABLE_HTTP_SETTING.get(settings);
        transportFilterEnabled = SecuritySetting.IP_FILTER_ENABLE_TRANSPORT_SETTING.get(settings);
        clusterSettings.addSettingsUpdateConsumer(SecuritySetting.IP_FILTER_ENABLE_HTTP_SETTING, value -> httpFilterEnabled = value);
        clusterSettings.addSettingsUpdateConsumer(SecuritySetting.IP_FILTER_ENABLE_TRANSPORT_SETTING, value -> transportFilterEnabled = value);
        // Only these five objects are returned for injection, which is how SecurityActionFilter
        // receives the AuthorizationService and SecurityContext; the SASL factory and IP rules
        // stay private to this class.
        return Arrays.asList(securityContext.get(), securityClient, auditTrailService.get(), authorizationService.get(),
            restAuthenticationService.get());
    }

    /**
     * Builds a new handler on each call; the mode picks which flag the supplier reads,
     * httpFilterEnabled for HTTP and transportFilterEnabled otherwise, so a settings update
     * reaches handlers already built.
     */
    private ChannelHandler ipFilter(NetworkMode mode) {
        return new IpFilterHandler(ipFilterRules.get(), mode,
            () -> mode == NetworkMode.HTTP ? httpFilterEnabled : transportFilterEnabled, auditTrailService::get);
    }

    @Override
    public Settings additionalSettings() {
        if (!enabled) {
            return Settings.EMPTY;
        }
        // Merges transport and HTTP transport settings derived by SecuritySetting from the node
        // settings.
        return Settings.builder()
            .put(SecuritySetting.addTransportSettings(settings))
            .put(SecuritySetting.addHttpTransportSettings(settings))
            .build();
    }

    @Override
    public Map<String, Supplier<Transport>> getTransports(Settings settings, ThreadPool threadPool, BigArrays bigArrays,
            CircuitBreakerService circuitBreakerService, NamedWriteableRegistry namedWriteableRegistry, NetworkService networkService) {
        if (!enabled) {
            return Collections.emptyMap();
        }
        // The supplier runs when the transport is built, so it reads saslEngineFactory then, and
        // passes a factory that gives each use its own transport-mode IP filter.
        return Collections.singletonMap(SecuritySetting.NETTY_TRANSPORT_NAME, () -> new SecurityNetty3Transport(settings, threadPool,
            networkService, bigArrays, namedWriteableRegistry, circuitBreakerService, saslEngineFactory.get(),
            () -> ipFilter(NetworkMode.TRANSPORT)));
    }

    @Override
    public Map<String, Supplier<HttpServerTransport>> getHttpTransports(Settings settings, ThreadPool threadPool, BigArrays bigArrays,
            CircuitBreakerService circuitBreakerService, NamedWriteableRegistry namedWriteableRegistry,
            NamedXContentRegistry xContentRegistry, NetworkService networkService, HttpServerTransport.Dispatcher dispatcher) {
        if (!enabled) {
            return Collections.emptyMap();
        }
        // Same pattern for HTTP: the transport receives a factory for HTTP-mode IP filter
        // handlers.
        return Collections.singletonMap(SecuritySetting.NETTY_HTTP_TRANSPORT_NAME, () -> new SecurityNetty3HttpServerTransport(settings,
            networkService, bigArrays, threadPool, xContentRegistry, dispatcher, () -> ipFilter(NetworkMode.HTTP)));
    }

    @Override
    public List<Setting<?>> getSettings() {
        // Registered whether or not security is enabled, so these keys are accepted as valid
        // settings either way.
        return Arrays.asList(
            SecuritySetting.SECURITY_ENABLE_SETTING,
            SecuritySetting.KERBEROS_PRINCIPAL_SETTING,
            SecuritySetting.KEYTAB_FILE_SETTING,
            SecuritySetting.GUARDIAN_CONF_SETTING,
            SecuritySetting.AUDIT_ENABLE_SETTING,
            SecuritySetting.INCLUDE_EVENT_SETTING,
            SecuritySetting.EXCLUDE_EVENT_SETTING,
            SecuritySetting.INCLUDE_REQUEST_BODY_SETTING,
            SecuritySetting.FILTER_POLICY_IGNORE_USERS_SETTING,
            SecuritySetting.FILTER_POLICY_IGNORE_INDICES_SETTING,
            SecuritySetting.FILTER_POLICY_IGNORE_REQUESTS_SETTING,
            SecuritySetting.IP_FILTER_ENABLE_HTTP_SETTING,
            SecuritySetting.IP_FILTER_ENABLE_TRANSPORT_SETTING,
            SecuritySetting.IP_FILTER_CONF_SETTING,
            SecuritySetting.GUARDIAN_HANDSHAKE_THRESHOLD_TIME_SETTING,
            SecuritySetting.GUARDIAN_WRAP_UNWRAP_THRESHOLD_TIME_SETTING,
            SecuritySetting.GUARDIAN_SECURITY_CLIENT_THRESHOLD_TIME_SETTING,
            SecuritySetting.INDEX_CREATOR_SETTING,
            SecuritySetting.ALLOW_CREATE_INDEX_AMONG_CLUSTER_PRIVILEGE_SETTING,
            SecuritySetting.INDEX_CREATOR_AUTONOMY_SETTING);
    }

    @Override
    public List<Class<? extends ActionFilter>> getActionFilters() {
        // Registered by class; the node creates it through injection from the components returned
        // above.
        return enabled ? Collections.singletonList(SecurityActionFilter.class) : Collections.emptyList();
    }

    @Override
    public Collection<String> getRestHeaders() {
        // Lets this header pass from REST requests into the thread context, where authentication
        // can find it.
        return enabled ? Collections.singleton(RestAuthenticationService.AUTH_HEADER) : Collections.emptyList();
    }

    @Override
    public UnaryOperator<RestHandler> getRestHandlerWrapper(ThreadContext threadContext) {
        if (!enabled) {
            // Null means REST handlers are not wrapped.
            return null;
        }
        // Every REST handler is wrapped so it goes through REST authentication with the shared
        // context.
        return handler -> new SecurityRestHandlerWrapper(handler, securityContext.get(), restAuthenticationService.get());
    }

    @Override
    public List<TransportInterceptor> getTransportInterceptors(ThreadContext threadContext) {
        if (!enabled) {
            return Collections.emptyList();
        }
        // Takes the authorization service as it is when this hook is called, so createComponents
        // must have run first.
        return Collections.singletonList(new SecurityTransportInterceptor(threadContext, authorizationService.get()));
    }
}
