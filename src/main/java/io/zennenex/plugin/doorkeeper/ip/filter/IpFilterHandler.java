/*
 * Netty 3 handler that decides, for each incoming connection, whether to let it through. When the
 * supplied switch is off it accepts without looking at the rules; otherwise the inherited rule
 * matching decides. On refusal it reports the remote address and network layer to the audit trail,
 * and returning null leaves closing the channel to the base handler.
 */
package io.zennenex.plugin.doorkeeper.ip.filter;

import io.zennenex.plugin.doorkeeper.audit.AuditTrailService;
import io.zennenex.plugin.doorkeeper.ip.filter.util.NetworkMode;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.jboss.netty.channel.ChannelEvent;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.ipfilter.IpFilterRule;
import org.jboss.netty.handler.ipfilter.IpFilterRuleHandler;

/**
 * Applies the IP filter rules to the connections of one network layer while its switch is on,
 * read when a connection arrives. A refused connection is closed and audited.
 */
public class IpFilterHandler extends IpFilterRuleHandler {

    private final NetworkMode mode;
    private final BooleanSupplier enabled;
    /**
     * A supplier that is resolved only when a connection is refused, so the audit service need not
     * exist when the handler is built.
     */
    private final Supplier<AuditTrailService> auditTrailService;

    public IpFilterHandler(List<IpFilterRule> rules, NetworkMode mode, BooleanSupplier enabled,
                           Supplier<AuditTrailService> auditTrailService) {
        super(rules);
        this.mode = mode;
        this.enabled = enabled;
        this.auditTrailService = auditTrailService;
    }

    @Override
    protected boolean accept(ChannelHandlerContext ctx, ChannelEvent e, InetSocketAddress address) throws Exception {
        // The switch is checked first, so while filtering is off the rules are not evaluated at
        // all.
        return !enabled.getAsBoolean() || super.accept(ctx, e, address);
    }

    @Override
    protected ChannelFuture handleRefusedChannel(ChannelHandlerContext ctx, ChannelEvent e, InetSocketAddress address) {
        auditTrailService.get().connectionDenied(address, mode);
        return null;
    }
}
