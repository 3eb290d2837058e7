/*
 * Sits at the front of a transport pipeline, as the frame decoder for incoming bytes and as the
 * downstream handler for outgoing messages. Each frame is a 4-byte big-endian length followed by
 * that many bytes. decode passes a payload upward only once the engine is complete, and every
 * handshake token or wrapped message leaves through writeFrame. All use of the engine and of the
 * pending list happens under this object's lock, because writes can come from threads other than
 * the one decoding.
 */
package io.zennenex.plugin.doorkeeper.transport;

import io.zennenex.plugin.doorkeeper.thirdparty.iface.SaslEngine;

import java.nio.channels.ClosedChannelException;
import java.util.ArrayList;
import java.util.List;

import javax.security.sasl.SaslException;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.common.logging.ESLoggerFactory;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelDownstreamHandler;
import org.jboss.netty.channel.ChannelEvent;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.handler.codec.frame.FrameDecoder;

/**
 * Authenticates a transport connection with SASL before any transport message passes: the
 * connecting side drives a client engine, the accepting side a server engine, exchanging tokens
 * in length-prefixed frames. Messages written before completion wait; afterwards every outgoing
 * message is wrapped and every incoming one unwrapped. A failed handshake closes the connection.
 */
public class SaslChannelHandler extends FrameDecoder implements ChannelDownstreamHandler {

    private static final Logger logger = ESLoggerFactory.getLogger(SaslChannelHandler.class);
    /**
     * 512 * 1024 * 1024 = 536,870,912 bytes; capping the length here also keeps length + 4 below
     * Integer.MAX_VALUE in decode.
     */
    private static final int MAX_FRAME_LENGTH = 512 * 1024 * 1024;

    private final SaslEngine engine;
    /**
     * Outgoing messages queued before the handshake completes; they are sent in arrival order once
     * it does.
     */
    private final List<MessageEvent> pending = new ArrayList<>();

    public SaslChannelHandler(SaslEngine engine) {
        this.engine = engine;
    }

    @Override
    public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
        if (engine.isClient()) {
            synchronized (this) {
                // Only the connecting side speaks first, sending the engine's token for empty
                // input; the accepting side waits for that frame in decode. Channels.future gives
                // this write a future that no caller waits on.
                writeFrame(ctx, Channels.future(ctx.getChannel()), engine.handshake(new byte[0], 0, 0));
            }
        }
        super.channelConnected(ctx, e);
    }

    @Override
    protected Object decode(ChannelHandlerContext ctx, Channel channel, ChannelBuffer buffer) throws Exception {
        if (buffer.readableBytes() < 4) {
            return null;
        }
        // getInt only peeks and does not move the reader index, so an incomplete frame stays whole
        // for the next call. Example: the buffer holds 4 + 10 bytes while the prefix says 20, so
        // null is returned and the decoder waits for more bytes.
        int length = buffer.getInt(buffer.readerIndex());
        try {
            if (length < 0 || length > MAX_FRAME_LENGTH) {
                throw new SaslException("invalid SASL frame length [" + length + "]");
            }
            if (buffer.readableBytes() < length + 4) {
                return null;
            }
            buffer.skipBytes(4);
            byte[] frame = new byte[length];
            buffer.readBytes(frame);
            synchronized (this) {
                if (engine.isComplete()) {
                    // Once the handshake is complete, every frame is application data, and its
                    // unwrapped bytes go up the pipeline as this call's result.
                    return ChannelBuffers.wrappedBuffer(engine.unwrap(frame, 0, length));
                }
                byte[] token = engine.handshake(frame, 0, length);
                if (token != null) {
                    writeFrame(ctx, Channels.future(channel), token);
                }
                if (engine.isComplete()) {
                    // The queue is flushed under the same lock that handleDownstream takes, so no
                    // new message can slip ahead of the queued ones.
                    for (MessageEvent message : pending) {
                        writeWrapped(ctx, message);
                    }
                    pending.clear();
                }
            }
        } catch (SaslException e) {
            logger.warn("SASL handshake or unwrap failed on [{}], closing the connection", channel.getRemoteAddress(), e);
            // Discarding the remaining bytes stops FrameDecoder from calling decode again on data
            // from a connection that is being closed.
            buffer.skipBytes(buffer.readableBytes());
            Channels.close(channel);
        }
        return null;
    }

    @Override
    public void handleDownstream(ChannelHandlerContext ctx, ChannelEvent e) throws Exception {
        if (!(e instanceof MessageEvent)) {
            ctx.sendDownstream(e);
            return;
        }
        synchronized (this) {
            if (engine.isComplete()) {
                writeWrapped(ctx, (MessageEvent) e);
            } else {
                pending.add((MessageEvent) e);
            }
        }
    }

    @Override
    public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
        synchronized (this) {
            for (MessageEvent message : pending) {
                // Writers still waiting on queued messages are told that the connection closed,
                // instead of never hearing back.
                message.getFuture().setFailure(new ClosedChannelException());
            }
            pending.clear();
            engine.dispose();
        }
        super.channelClosed(ctx, e);
    }

    private void writeWrapped(ChannelHandlerContext ctx, MessageEvent message) throws SaslException {
        ChannelBuffer buffer = (ChannelBuffer) message.getMessage();
        byte[] bytes = new byte[buffer.readableBytes()];
        buffer.getBytes(buffer.readerIndex(), bytes);
        writeFrame(ctx, message.getFuture(), engine.wrap(bytes, 0, bytes.length));
    }

    private static void writeFrame(ChannelHandlerContext ctx, ChannelFuture future, byte[] bytes) {
        ChannelBuffer frame = ChannelBuffers.buffer(4 + bytes.length);
        frame.writeInt(bytes.length);
        frame.writeBytes(bytes);
        // Writing through ctx hands the frame to the next handler downstream, so it does not come
        // back through handleDownstream to be queued or wrapped again.
        Channels.write(ctx, future, frame);
    }
}
