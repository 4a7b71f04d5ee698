/*
 * A stand-in for the game service, not the service itself: a small WebSocket server on localhost
 * that lets the library's tests and example run. It answers each request type the client's
 * services send from an in-memory copy of a data file (client login and password, accounts,
 * products) and writes nothing back.
 */
package eu.welvador.stubs;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.util.SelfSignedCertificate;
import io.netty.util.ReferenceCounted;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ObjectNode;

public class GameServiceStub {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final List<String> STATES = Arrays.asList("NORMAL", "BLOCKED", "BANNED", "FROZEN", "DELETED");
    private static final int NORMAL = 1;
    private static final int BANNED = 3;
    private static final String[] ACCOUNT_INFO_FIELDS = {"account_id", "balance", "flags", "level", "state", "ban_finish_date", "loyalty_points"};
    private static final String[] ORDER_FIELDS = {"account_id", "product_id", "quantity", "total_price", "currency", "address", "receiver_name", "user_ip"};

    private final String authorization;
    private final Map<String, ObjectNode> accounts = new HashMap<String, ObjectNode>();
    private final Map<String, Double> prices = new HashMap<String, Double>();
    /** Account id to its current access token. */
    private final Map<String, String> tokens = new HashMap<String, String>();
    private final Set<String> issuedPurchaseIds = new HashSet<String>();
    /** Purchase id to the make_purchase_request body, with a "status" of made, cancelled or delivered. */
    private final Map<String, ObjectNode> purchases = new HashMap<String, ObjectNode>();
    /** Tag of a deliver_order_request this stand-in sent to the purchase id it delivers. */
    private final Map<String, String> deliveries = new HashMap<String, String>();
    private final AtomicLong tags = new AtomicLong();
    private final EventLoopGroup group = new NioEventLoopGroup();
    private final Channel serverChannel;

    /**
     * Loads the data file and listens on localhost at the port (0: a free one), path /game; with
     * tls it serves wss with a self-signed certificate.
     */
    public GameServiceStub(int port, File dataFile, boolean tls) throws Exception {
        JsonNode data = MAPPER.readTree(dataFile);
        String credentials = data.path("login").asText() + ":" + data.path("password").asText();
        authorization = "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
        for (JsonNode account : data.path("accounts")) {
            ObjectNode accountNode = (ObjectNode) account;
            accountNode.put("state", Math.max(STATES.indexOf(account.path("state").asText()), 0) + 1);
            accountNode.put("ban_finish_date", account.path("ban_finish_date").asLong());
            accounts.put(account.path("account_id").asText(), accountNode);
        }
        for (JsonNode product : data.path("products")) {
            prices.put(product.path("product_id").asText(), product.path("price").asDouble());
        }

        SelfSignedCertificate certificate = tls ? new SelfSignedCertificate("localhost") : null;
        final SslContext sslContext = tls ? SslContextBuilder.forServer(certificate.certificate(), certificate.privateKey()).build() : null;
        serverChannel = new ServerBootstrap()
                .group(group)
                .channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        if (sslContext != null) {
                            ch.pipeline().addLast(sslContext.newHandler(ch.alloc()));
                        }
                        ch.pipeline().addLast(new HttpServerCodec(), new HttpObjectAggregator(65536),
                                new ConnectionHandler(), new WebSocketServerProtocolHandler("/game"));
                    }
                })
                .bind("localhost", port).sync().channel();
        System.out.println("Game service stand-in listening on port " + getPort());
    }

    public int getPort() {
        return ((InetSocketAddress) serverChannel.localAddress()).getPort();
    }

    /** Closes the listening socket and every open connection. */
    public void stop() {
        serverChannel.close().syncUninterruptibly();
        group.shutdownGracefully(0, 5, TimeUnit.SECONDS).syncUninterruptibly();
    }

    public static void main(String[] args) throws Exception {
        boolean tls = args.length > 0 && "--tls".equals(args[0]);
        int first = tls ? 1 : 0;
        if (args.length != first + 2) {
            System.err.println("Usage: java -jar stubs/target/stubs.jar [--tls] <port> <data file>");
            System.exit(2);
        }
        new GameServiceStub(Integer.parseInt(args[first]), new File(args[first + 1]), tls);
    }

    /** An ERROR answer: its code is one the client registers, its message goes in the body. */
    private static class ServiceError extends Exception {
        private final String code;

        ServiceError(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    /**
     * One per connection: checks the handshake's path and Basic credentials, answers requests and
     * keeps the connection's subscriptions. Other frames go on to the WebSocket protocol handler.
     */
    private class ConnectionHandler extends SimpleChannelInboundHandler<Object> {
        private final Set<String> subscriptions = new HashSet<String>();

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, Object msg) {
            if (msg instanceof FullHttpRequest) {
                FullHttpRequest request = (FullHttpRequest) msg;
                if (!"/game".equals(new QueryStringDecoder(request.uri()).path())) {
                    refuse(ctx, HttpResponseStatus.NOT_FOUND);
                } else if (!authorization.equals(request.headers().get(HttpHeaderNames.AUTHORIZATION))) {
                    refuse(ctx, HttpResponseStatus.UNAUTHORIZED);
                } else {
                    ctx.fireChannelRead(request.retain());
                }
            } else if (msg instanceof TextWebSocketFrame) {
                synchronized (GameServiceStub.this) {
                    onMessage(ctx, ((TextWebSocketFrame) msg).text());
                }
            } else {
                ctx.fireChannelRead(((ReferenceCounted) msg).retain());
            }
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            // a failed TLS handshake or a broken connection: the client sees it closed
            ctx.close();
        }

        private void refuse(ChannelHandlerContext ctx, HttpResponseStatus status) {
            DefaultFullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status);
            response.headers().set(HttpHeaderNames.CONTENT_LENGTH, 0);
            ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
        }

        private void onMessage(ChannelHandlerContext ctx, String text) {
            int split = text.indexOf("\n\n");
            String[] head = (split < 0 ? text : text.substring(0, split)).split("\n");
            String body = split < 0 ? "" : text.substring(split + 2);
            String[] categoryAndType = head[0].split(" +", 2);
            String type = categoryAndType.length > 1 ? categoryAndType[1] : "";
            String tag = null;
            for (int i = 1; i < head.length; i++) {
                if (head[i].startsWith("tag:")) {
                    tag = head[i].substring("tag:".length());
                }
            }

            if (!"REQUEST".equals(categoryAndType[0])) {
                String purchaseId = deliveries.remove(tag);
                ObjectNode purchase = purchaseId != null ? purchases.get(purchaseId) : null;
                if (purchase != null && "RESPONSE".equals(categoryAndType[0])) {
                    purchase.put("status", "delivered");
                    JsonNode answer;
                    try {
                        answer = readBody(body);
                    } catch (ServiceError e) {
                        answer = MAPPER.createObjectNode();
                    }
                    System.out.println("Order " + purchaseId + " delivered: application order "
                            + answer.path("application_order_id").asText() + ", delivery date "
                            + new Date(answer.path("delivery_date").asLong()));
                } else if (purchase != null) {
                    System.out.println("Order " + purchaseId + " not delivered: " + type + " " + body);
                }
                return;
            }

            try {
                JsonNode request = readBody(body);
                JsonNode response = handle(type, request, subscriptions);
                send(ctx, "RESPONSE " + type.substring(0, type.length() - "request".length()) + "response", tag, response);
                if ("make_purchase_request".equals(type) && subscriptions.contains("deliver_order")) {
                    deliver(ctx, request.path("purchase_id").asText());
                }
            } catch (ServiceError e) {
                ObjectNode error = MAPPER.createObjectNode();
                error.put("message", e.getMessage());
                send(ctx, "ERROR " + e.code, tag, error);
            }
        }

        private void deliver(ChannelHandlerContext ctx, String purchaseId) {
            ObjectNode purchase = purchases.get(purchaseId);
            ObjectNode order = MAPPER.createObjectNode();
            order.put("order_id", purchaseId);
            for (String field : ORDER_FIELDS) {
                order.put(field, purchase.get(field));
            }
            order.put("order_date", System.currentTimeMillis());
            String tag = "stub-" + tags.incrementAndGet();
            deliveries.put(tag, purchaseId);
            send(ctx, "REQUEST deliver_order_request", tag, order);
        }

        private void send(ChannelHandlerContext ctx, String firstLine, String tag, JsonNode body) {
            String headers = tag != null ? "tag:" + tag + "\n" : "";
            ctx.writeAndFlush(new TextWebSocketFrame(firstLine + "\n" + headers + "\n" + body));
        }
    }

    private static JsonNode readBody(String body) throws ServiceError {
        JsonNode node = null;
        try {
            node = MAPPER.readTree(body);
        } catch (Exception e) {
            // answered below
        }
        if (node == null || !node.isObject()) {
            throw new ServiceError("invalid_argument", "Unreadable request body");
        }
        return node;
    }

    private ObjectNode handle(String type, JsonNode request, Set<String> subscriptions) throws ServiceError {
        ObjectNode response = MAPPER.createObjectNode();
        String accountId = request.path("account_id").asText();
        if ("sign_in_request".equals(type)) {
            ObjectNode account = account(accountId);
            if (!account.path("sign_in_code").asText().equals(request.path("sign_in_code").asText())) {
                throw new ServiceError("account_authentication", "Wrong sign-in code");
            }
            requireNormal(account);
            response.put("token", newToken(accountId, request.path("long_lived").asBoolean()));
        } else if ("refresh_access_token_request".equals(type)) {
            checkToken(accountId, request);
            response.put("token", newToken(accountId, request.path("long_lived").asBoolean()));
        } else if ("sign_out_request".equals(type)) {
            checkToken(accountId, request);
            tokens.remove(accountId);
        } else if ("retrieve_account_info_request".equals(type)) {
            ObjectNode account = account(accountId);
            ObjectNode info = response.putObject("account_info");
            for (String field : ACCOUNT_INFO_FIELDS) {
                info.put(field, account.get(field));
            }
        } else if ("ban_account_request".equals(type)) {
            ObjectNode account = account(accountId);
            account.put("state", BANNED);
            account.put("ban_finish_date", request.path("ban_finish_date").asLong());
        } else if ("obtain_new_purchase_id_request".equals(type)) {
            String purchaseId = UUID.randomUUID().toString();
            issuedPurchaseIds.add(purchaseId);
            response.put("purchase_id", purchaseId);
        } else if ("make_purchase_request".equals(type)) {
            makePurchase(account(accountId), (ObjectNode) request);
        } else if ("cancel_purchase_request".equals(type)) {
            ObjectNode account = account(accountId);
            checkToken(accountId, request);
            ObjectNode purchase = purchases.get(request.path("purchase_id").asText());
            if (purchase == null || !accountId.equals(purchase.path("account_id").asText())
                    || !"made".equals(purchase.path("status").asText())) {
                throw new ServiceError("non_cancellable_purchase", "The purchase can't be cancelled");
            }
            account.put("balance", account.path("balance").asDouble() + purchase.path("total_price").asDouble());
            purchase.put("status", "cancelled");
        } else if ("subscribe_request".equals(type)) {
            subscriptions.add(request.path("subscription_id").asText());
        } else if ("unsubscribe_request".equals(type)) {
            subscriptions.remove(request.path("subscription_id").asText());
        } else {
            throw new ServiceError("invalid_argument", "Unknown request type: " + type);
        }
        return response;
    }

    private void makePurchase(ObjectNode account, ObjectNode request) throws ServiceError {
        checkToken(account.path("account_id").asText(), request);
        Double price = prices.get(request.path("product_id").asText());
        if (price == null) {
            throw new ServiceError("unknown_product", "Unknown product: " + request.path("product_id").asText());
        }
        String purchaseId = request.path("purchase_id").asText();
        if (!issuedPurchaseIds.contains(purchaseId) || purchases.containsKey(purchaseId)) {
            throw new ServiceError("invalid_argument", "Invalid purchase id: " + purchaseId);
        }
        double totalPrice = request.path("total_price").asDouble();
        if (request.path("validate_price").asBoolean()
                && Math.abs(totalPrice - price * request.path("quantity").asLong()) > 1e-9) {
            throw new ServiceError("invalid_product_price", "Total price doesn't match the product's price");
        }
        requireNormal(account);
        double balance = account.path("balance").asDouble();
        if (balance < totalPrice) {
            throw new ServiceError("insufficient_funds", "Balance " + balance + " is less than " + totalPrice);
        }
        account.put("balance", balance - totalPrice);
        request.put("status", "made");
        purchases.put(purchaseId, request);
    }

    private ObjectNode account(String accountId) throws ServiceError {
        ObjectNode account = accounts.get(accountId);
        if (account == null) {
            throw new ServiceError("unknown_account", "Unknown account: " + accountId);
        }
        return account;
    }

    private static void requireNormal(ObjectNode account) throws ServiceError {
        if (account.path("state").asInt() != NORMAL) {
            throw new ServiceError("unavailable_account", "Account is not available");
        }
    }

    private void checkToken(String accountId, JsonNode request) throws ServiceError {
        if (!request.path("access_token").asText().equals(tokens.get(accountId))) {
            throw new ServiceError("account_authentication", "Invalid access token");
        }
    }

    private ObjectNode newToken(String accountId, boolean longLived) {
        String token = UUID.randomUUID().toString();
        tokens.put(accountId, token);
        ObjectNode node = MAPPER.createObjectNode();
        node.put("access_token", token);
        node.put("expiration_date", System.currentTimeMillis() + (longLived ? 30L * 24 : 1) * 3600 * 1000);
        return node;
    }
}
