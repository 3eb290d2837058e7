/*
 * Extends Netty 3's HTTP server transport only in how connection pipelines are built: the
 * inherited factory is wrapped so that each new pipeline gets an IP filter handler at its head
 * before it is returned.
 */
package io.zennenex.plugin.doorkeeper.transport;

import java.util.function.Supplier;

import org.elasticsearch.common.network.NetworkService;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.util.BigArrays;
import org.elasticsearch.common.xcontent.NamedXContentRegistry;
import org.elasticsearch.http.netty3.Netty3HttpServerTransport;
import org.elasticsearch.threadpool.ThreadPool;
import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;

/**
 * The security-netty3 HTTP transport: netty3's, with the IP filter first on every connection.
 */
public class SecurityNetty3HttpServerTransport extends Netty3HttpServerTransport {

    /**
     * Called once for each accepted connection, so each pipeline gets whatever handler the
     * supplier returns at that moment.
     */
    private final Supplier<ChannelHandler> ipFilter;

    public SecurityNetty3HttpServerTransport(Settings settings, NetworkService networkService, BigArrays bigArrays,
                                             ThreadPool threadPool, NamedXContentRegistry xContentRegistry,
                                             Dispatcher dispatcher, Supplier<ChannelHandler> ipFilter) {
        super(settings, networkService, bigArrays, threadPool, xContentRegistry, dispatcher);
        this.ipFilter = ipFilter;
    }

    @Override
    public ChannelPipelineFactory configureServerChannelPipelineFactory() {
        ChannelPipelineFactory factory = super.configureServerChannelPipelineFactory();
        return () -> {
            ChannelPipeline pipeline = factory.getPipeline();
            // addFirst puts the filter ahead of the HTTP decoders, so a refused address is dropped
            // before any request bytes are parsed.
            pipeline.addFirst("ipfilter", ipFilter.get());
            return pipeline;
        };
    }
}
