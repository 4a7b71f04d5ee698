/*
 * Creates WebSocketConnections that share one NIO event-loop group and one lazily built
 * SSLContext. createConnection passes the factory itself to each connection, which calls
 * newClientBootstrap and newSocketChannelInitializer to build its channel. The pipeline is TLS for
 * wss URIs, then the HTTP codec, aggregator, idle handler and the connection's own WebSocket
 * handler. shutdown stops the shared event loops, and ConnectionPool calls it after closing its
 * connection.
 */
package eu.welvador.api.transport;

import eu.welvador.api.services.APIException;
import eu.welvador.api.services.Configuration;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.timeout.IdleStateHandler;

import java.net.URI;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class WebSocketConnectionFactory implements ConnectionFactory {

    private static final String SECURE_PROTOCOL = "TLS";

    private final Configuration config;
    private final URI connectionURI;
    private final Map<String, String> connectionMetadata;
    /**
     * One group for every channel this factory creates, stopped only by shutdown.
     */
    private final EventLoopGroup group = new NioEventLoopGroup();
    /**
     * Built on the first TLS channel and then reused, guarded by the synchronized getSSLContext.
     */
    private SSLContext sslContext = null;

    /**
     * The metadata map is kept as given and sent as extra headers on every connection.
     */
    public WebSocketConnectionFactory(Configuration config, Map<String, String> connectionMetadata) throws APIException {
        this.config = config;
        this.connectionURI = config.getServerURI();
        this.connectionMetadata = connectionMetadata;
    }

    public Connection createConnection(Connection.Callback callback) throws Exception {
        return new WebSocketConnection(connectionURI, config, this, callback, connectionMetadata);
    }

    public void shutdown() {
        group.shutdownGracefully().syncUninterruptibly();
    }

    public Bootstrap newClientBootstrap() {
        return new Bootstrap()
                .group(group)
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, config.getConnectionTimeout())
                .channel(NioSocketChannel.class);
    }

    public ChannelInitializer<SocketChannel> newSocketChannelInitializer(final URI uri, final ChannelHandler websocketHandler) {

        // Checked when the initializer is built, so an unsupported scheme fails in the
        // WebSocketConnection constructor before any connect.
        if (!"ws".equals(uri.getScheme()) && !"wss".equals(uri.getScheme()))   {
            throw new IllegalArgumentException("Unsupported URI scheme: " + uri.getScheme());
        }

        return new ChannelInitializer<SocketChannel>() {
            public void initChannel(SocketChannel ch) throws Exception {
                if ("wss".equals(uri.getScheme())) {
                    ch.pipeline().addFirst("ssl", newSSLHandler(uri));   // this handler must be first in the pipeline
                }
                // The aggregator accepts up to 8192 bytes of HTTP content so the handshake reply
                // arrives whole; 90 is the writer-idle time in seconds, and 0 disables the other
                // two timers.
                ch.pipeline().addLast("http-codec", new HttpClientCodec())
                   .addLast("aggregator", new HttpObjectAggregator(8192))
                   .addLast("idleStateHandler", new IdleStateHandler(0, 90, 0))
                   .addLast("ws-handler", websocketHandler);
                }
        };
    }

    private SslHandler newSSLHandler(URI uri)  {
        // Host and port are peer hints to the engine; a URI without a port passes -1.
        SSLEngine engine = getSSLContext().createSSLEngine(uri.getHost(), uri.getPort());
        engine.setUseClientMode(true);
        // Hostname verification is enabled only when certificate checking is on.
        if (!config.isSkipCertificateCheck()) {
            // the server's certificate must also name the host of the URI
            SSLParameters parameters = engine.getSSLParameters();
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            engine.setSSLParameters(parameters);
        }
        return new SslHandler(engine);
    }

    /**
     * Synchronized so concurrent TLS channels build the context once; any failure is rethrown as
     * an Error wrapping the cause.
     */
    synchronized private SSLContext getSSLContext() {
        try {
            if (sslContext == null) {
                sslContext = SSLContext.getInstance(SECURE_PROTOCOL);
                // No key managers means no client certificate, and a null random source uses the
                // default.
                sslContext.init(null, newTrustManagers(), null);
            }
            return sslContext;
        } catch (Exception e) {
            throw new Error("Failed to initialize SSLContext", e);
        }
    }

    private TrustManager[] newTrustManagers() throws Exception {
        if (config.isSkipCertificateCheck()) {
            return new TrustManager[] { new NaiveTrustManager() };
        } else {
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            // A null KeyStore makes the factory use the JDK's default trust store.
            tmf.init((KeyStore) null);
            return tmf.getTrustManagers();
        }
    }

    /**
     * Used only when certificate checking is skipped: both check methods return without throwing,
     * so every chain passes.
     */
    class NaiveTrustManager implements X509TrustManager {

        public void checkClientTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException {}

        public void checkServerTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException {}

        public X509Certificate[] getAcceptedIssuers() {
            return null;
        }
    }
}
