/*
 * Extends Netty 3's node-to-node transport by wrapping both inherited pipeline factories. Outgoing
 * connections get a SASL handler that drives a client engine. Accepted connections get a SASL
 * handler that drives a server engine, with the IP filter in front of it. Every pipeline gets a
 * new engine from the factory, because an engine holds the handshake state of one connection.
 */
package io.zennenex.plugin.doorkeeper.transport;

import io.zennenex.plugin.doorkeeper.thirdparty.iface.SaslEngineFactory;

import java.util.function.Supplier;

import org.elasticsearch.common.io.stream.NamedWriteableRegistry;
import org.elasticsearch.common.network.NetworkService;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.util.BigArrays;
import org.elasticsearch.indices.breaker.CircuitBreakerService;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.netty3.Netty3Transport;
import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;

/**
 * The security-netty3 transport: netty3's, with the IP filter first on accepted connections and a
 * SASL handshake and wrapping on every connection.
 */
public class SecurityNetty3Transport extends Netty3Transport {

    private final SaslEngineFactory saslEngineFactory;
    private final Supplier<ChannelHandler> ipFilter;

    public SecurityNetty3Transport(Settings settings, ThreadPool threadPool, NetworkService networkService, BigArrays bigArrays,
                                   NamedWriteableRegistry namedWriteableRegistry, CircuitBreakerService circuitBreakerService,
                                   SaslEngineFactory saslEngineFactory, Supplier<ChannelHandler> ipFilter) {
        super(settings, threadPool, networkService, bigArrays, namedWriteableRegistry, circuitBreakerService);
        this.saslEngineFactory = saslEngineFactory;
        this.ipFilter = ipFilter;
    }

    @Override
    public ChannelPipelineFactory configureClientChannelPipelineFactory() {
        ChannelPipelineFactory factory = super.configureClientChannelPipelineFactory();
        return () -> {
            ChannelPipeline pipeline = factory.getPipeline();
            // No IP filter here, since this side opens the connection itself; only the SASL layer
            // is added, and with a client engine it sends the first handshake token.
            pipeline.addFirst("sasl", new SaslChannelHandler(saslEngineFactory.getNewSaslEngine(true)));
            return pipeline;
        };
    }

    @Override
    public ChannelPipelineFactory configureServerChannelPipelineFactory(String name, Settings settings) {
        ChannelPipelineFactory factory = super.configureServerChannelPipelineFactory(name, settings);
        return () -> {
            ChannelPipeline pipeline = factory.getPipeline();
            pipeline.addFirst("sasl", new SaslChannelHandler(saslEngineFactory.getNewSaslEngine(false)));
            // Also added with addFirst, after sasl, so it ends up ahead of it: the pipeline runs
            // ipfilter, then sasl, then the inherited handlers, and a refused address never
            // reaches the handshake.
            pipeline.addFirst("ipfilter", ipFilter.get());
            return pipeline;
        };
    }
}
