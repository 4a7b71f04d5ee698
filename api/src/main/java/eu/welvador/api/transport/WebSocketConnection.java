/*
 * Opens a WebSocket client connection over Netty, entirely within the constructor. The constructor
 * builds a Basic authorization header plus metadata headers, connects the channel, blocks until
 * the handshake settles, and then reports onConnect. The inner handler finishes the handshake,
 * passes text frames to onReceive, answers or records close frames, and turns the channel going
 * inactive into a close status for the callback. The connected flag gates close and error
 * callbacks, so failures during setup surface only as exceptions from the constructor. The
 * volatile flags are written on Netty's event-loop thread and read by callers.
 */
package eu.welvador.api.transport;

import eu.welvador.api.services.Configuration;
import eu.welvador.api.services.ConnectionException;
import eu.welvador.api.services.FailedConnectionException;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.base64.Base64;
import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.ContinuationWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshakerFactory;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketVersion;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.util.CharsetUtil;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class WebSocketConnection implements Connection {

    /**
     * Largest frame payload the handshaker's frame decoder accepts.
     */
    private static final int MAX_FRAME_SIZE = 131072;

    private static final Logger log = LoggerFactory.getLogger(WebSocketConnection.class);

    private final Channel channel;
    private final Callback callback;

    /**
     * Set only once the handshake succeeded; before that, onClose and onError stay silent.
     */
    private volatile boolean connected = false;
    /**
     * Set on a received close frame or on any pipeline exception; unlike isClosed, it can be true
     * while the channel is still active.
     */
    private volatile boolean defunct = false;
    /**
     * Set when this side starts closing, so channelRead0 can tell the server's reply apart from a
     * close the server started.
     */
    private volatile boolean closed = false;
    /**
     * Last error text, which makes channelInactive report status 1006 instead of 1000.
     */
    private volatile String errorMessage = null;

    public WebSocketConnection(final URI connectionURI,
                               final Configuration config,
                               final WebSocketConnectionFactory connectionFactory,
                               final Callback callback,
                               Map<String, String> connectionMetadata) throws Exception {

        this.callback = callback;

        try {
            // Login and password joined with a colon, then Base64 encoded for the HTTP Basic
            // scheme.
            final String authString = config.getClientLogin() + ':' + config.getClientPassword();
            final ByteBuf encodedData = Unpooled.copiedBuffer(authString, CharsetUtil.UTF_8);
            final ByteBuf encoded = Base64.encode(encodedData, false);     // no line breaks in a header
            final String encodedString = encoded.toString(CharsetUtil.UTF_8);
            // Both buffers are reference counted and hold nothing still needed once the string is
            // extracted.
            encodedData.release();
            encoded.release();

            // set authorization header
            HttpHeaders headers = new DefaultHttpHeaders();
            headers.add("Authorization", "Basic " + encodedString);
            // add appends rather than replaces, so a metadata key named Authorization is sent as a
            // second header.
            for (Map.Entry<String, String> metadata : connectionMetadata.entrySet()) {
                headers.add(metadata.getKey(), metadata.getValue());
            }

            // No subprotocol and no extensions; the authorization and metadata headers ride on the
            // upgrade request.
            final WebSocketClientHandshaker handshaker =
                    WebSocketClientHandshakerFactory.newHandshaker(
                            connectionURI, WebSocketVersion.V13, null, false, headers, MAX_FRAME_SIZE);

            final WebSocketClientHandler websocketHandler = new WebSocketClientHandler(handshaker);

            final Bootstrap bootstrap = connectionFactory.newClientBootstrap().
                    handler(connectionFactory.newSocketChannelInitializer(connectionURI, websocketHandler));

            // Blocks until the connect completes, rethrowing its failure; the config's timeout
            // bounds the wait.
            channel = bootstrap.connect(connectionURI.getHost(), getPort(connectionURI)).sync().channel();

            // The promise succeeds in channelRead0 and fails in exceptionCaught or
            // channelInactive, and sync rethrows the failure cause, so a 401 reaches the caller as
            // FailedAuthenticationException.
            websocketHandler.handshakeFuture().sync();

            log.info("Connection to {} established", connectionURI);

            // Reported only after the handshake, so the callback receives a connection that can
            // already send.
            onConnect();

        } catch (Exception e) {
            log.warn("Failed to establish connection to {}: {}",
                    connectionURI, e.getMessage() != null ? e.getMessage() : e.toString());
            throw e;
        }
    }

    private static int getPort(URI uri) {
        int port = uri.getPort();
        if (port < 0) {
            port = "wss".equals(uri.getScheme()) ? 443 : 80;
        }
        return port;
    }

    /**
     * The flag is set before the close frame goes out, so the server's echo is only stored; the
     * wait returns after at most 5 seconds even if the channel is still open.
     */
    public void close() {
        if (channel.isActive()) {
            this.closed = true;
            channel.writeAndFlush(new CloseWebSocketFrame(1000, "Connection closed"));
            channel.closeFuture().awaitUninterruptibly(5, TimeUnit.SECONDS);
        }
    }

    public boolean isClosed() {
        // Derived from the channel state, not from the closed flag.
        return !channel.isActive();
    }

    public boolean isDefunct() {
        return defunct;
    }

    private void onConnect() {
        connected = true;
        callback.onConnect(this);
    }

    private void onReceive(String message) {
        callback.onReceive(this, message);
    }

    private void onClose(int statusCode, String reason) {
        // Before the handshake finished, the constructor's exception reports the failure instead.
        if (connected) {
            log.info("Connection closed with reason {}:{}", statusCode, reason);
            callback.onClose(this, statusCode, reason);
        }
    }

    private void onError(Throwable cause) {
        if (connected) {
            // Stored only once connected; channelInactive later appends it to the 1006 reason.
            errorMessage = cause.getMessage();
            log.error("{}", cause.getMessage());
            callback.onError(this, cause);
        }
    }

    public void send(String message) throws ConnectionException {
        if (channel.isActive()) {
            // The frame is written and flushed without waiting for the write result.
            channel.writeAndFlush(new TextWebSocketFrame(message));
        } else {
            throw new FailedConnectionException("Writing to a closed connection");
        }
    }

    /**
     * Pipeline handler for one connection's channel, calling back into the enclosing
     * WebSocketConnection.
     */
    class WebSocketClientHandler extends SimpleChannelInboundHandler<Object> {

        private final WebSocketClientHandshaker handshaker;
        /**
         * Created in handlerAdded, so it exists before channelActive starts the handshake.
         */
        private ChannelPromise handshakeFuture;
        /**
         * Close frame kept with an extra reference until channelInactive reads its code and reason
         * and releases it.
         */
        private CloseWebSocketFrame closeFrame;

        public WebSocketClientHandler(WebSocketClientHandshaker handshaker) {
            this.handshaker = handshaker;
        }

        private ChannelFuture handshakeFuture() {
            return handshakeFuture;
        }

        @Override
        public void handlerAdded(ChannelHandlerContext ctx) throws Exception {
            handshakeFuture = ctx.newPromise();
        }

        @Override
        public void channelActive(ChannelHandlerContext ctx) throws Exception {
            handshaker.handshake(ctx.channel());
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) throws Exception {

            // Picks the reported status: the peer's close frame wins, then an unfinished handshake
            // gives 1006, a recorded error gives 1006 with its text, and otherwise 1000.
            if (closeFrame != null) {
                WebSocketConnection.this.onClose(closeFrame.statusCode(), closeFrame.reasonText());
                closeFrame.release();
            } else
            if (!handshaker.isHandshakeComplete()) {
                // tryFailure, because exceptionCaught may already have failed the promise.
                handshakeFuture.tryFailure(new FailedConnectionException("Handshake was not completed"));
                WebSocketConnection.this.onClose(1006,
                        "Handshake was not completed");
            } else
            if (errorMessage != null) {
                WebSocketConnection.this.onClose(1006,
                        "Abnormal connection termination: " + errorMessage);
            } else {
                WebSocketConnection.this.onClose(1000,
                        "Connection closed by server");
            }
        }

        @Override
        public void channelRead0(ChannelHandlerContext ctx, Object msg) throws Exception {

            final Channel channel = ctx.channel();

            if (!handshaker.isHandshakeComplete()) {
                // The aggregator delivers the upgrade reply as one FullHttpResponse, which must
                // arrive before any frame.
                FullHttpResponse http = (FullHttpResponse) msg;
                try {
                    handshaker.finishHandshake(channel, http);
                    handshakeFuture.setSuccess();
                    return;
                } catch (Exception e) {
                    // Thrown exceptions go to exceptionCaught, which fails the handshake promise:
                    // 401 becomes FailedAuthenticationException and 403 a generic error.
                    if (http.getStatus().equals(HttpResponseStatus.UNAUTHORIZED)) {
                        throw new FailedAuthenticationException("Failed to authenticate");
                    }
                    if (http.getStatus().equals(HttpResponseStatus.FORBIDDEN)) {
                        throw new Exception("Access denied");
                    }
                    throw e;
                }
            }

            // Once the handshake completes, any further HTTP response is an error.
            if (msg instanceof FullHttpResponse) {
                FullHttpResponse response = (FullHttpResponse) msg;
                throw new Exception("Unexpected http response (status=" + response.getStatus() + ", content=" +
                        response.content().toString(CharsetUtil.UTF_8) + ')');
            }

            WebSocketFrame frame = (WebSocketFrame) msg;
            if (frame instanceof TextWebSocketFrame) {
                TextWebSocketFrame textFrame = (TextWebSocketFrame) frame;
                WebSocketConnection.this.onReceive(textFrame.text());
            } else if (frame instanceof ContinuationWebSocketFrame) {
                // Fragmented and binary frames are rejected by throwing, which, through
                // exceptionCaught, marks the connection defunct and closes it; ping, pong and
                // other frames fall through with no action.
                throw new Exception("Unexpected ContinuationWebSocketFrame");
            } else if (frame instanceof BinaryWebSocketFrame) {
                throw new Exception("Unexpected BinaryWebSocketFrame");
            } else if (frame instanceof CloseWebSocketFrame) {
                defunct = true;
                if (closed) {
                    // The superclass releases msg after this method, so one retain keeps a
                    // reference for channelInactive.
                    closeFrame = (CloseWebSocketFrame) frame.retain();       // wait for channelInactive
                } else {
                    // The reference count goes from 1 to 3: the write releases one, the
                    // auto-release another, and channelInactive the last.
                    closeFrame = (CloseWebSocketFrame) frame.retain(2);      // reply to a server initiated close
                    ctx.writeAndFlush(closeFrame);
                }
            }
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
            defunct = true;
            // During setup this hands the cause to the constructor's sync; after connecting, the
            // error goes to onError instead.
            if (!handshakeFuture.isDone()) {
                handshakeFuture.setFailure(cause);
            }
            WebSocketConnection.this.onError(
                    new FailedConnectionException("Connection error: " + cause.getMessage(), cause)
            );
            // Closing triggers channelInactive, which reports the close with code 1006 and the
            // recorded error text.
            channel.close();
        }

        @Override
        public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
            // The factory's IdleStateHandler fires WRITER_IDLE after 90 seconds without writes,
            // and a ping is then sent to keep the link alive.
            if (evt instanceof IdleStateEvent) {
                IdleStateEvent e = (IdleStateEvent) evt;
                if (e.state() == IdleState.WRITER_IDLE) {
                    ctx.writeAndFlush(new PingWebSocketFrame());
                }
            }
            // Passed on so later handlers still see the event.
            super.userEventTriggered(ctx, evt);
        }
    }
}
