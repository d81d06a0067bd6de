// Stand-in for the account sign-in service (the code's XiaomiUserProfile and XIAOMI_APPID), which
// is not rebuilt. It keeps accounts and tokens in memory and answers on 127.0.0.1 over the JDK's
// HTTP server, always with status 200 and a JSON body:
// - POST /oauth/token, form client_id, username, password: a user name seen for the first time is
//   registered with its password. The reply is {"access_token", "token_type": "bearer",
//   "expires_in": seconds}, or {"error", "error_description"} for an empty field or a wrong
//   password.
// - GET /user/profile?clientId=..&token=..: {"code": 0, "description": "", "data": {"userId",
//   "miliaoNick", "miliaoIcon", ..}}, or code 96008 for an expired token, 96009 for an unknown one
//   and 96012 for a token issued to another client: the codes the app takes as an expired session.
// - GET /avatar/USERID.png?size=N: the account's picture.
// Run by itself: java com.mibetro.mijia.app.stub.SignInServer PORT
package com.mibetro.mijia.app.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class SignInServer {
    public static final int DEFAULT_PORT = 8091;
    public static final int TOKEN_EXPIRED = 96008;
    public static final int TOKEN_UNKNOWN = 96009;
    public static final int OTHER_CLIENT = 96012;
    public static final long TOKEN_LIFETIME = 30L * 24 * 3600 * 1000;
    private static final int[] ICON_SIZES = {75, 90, 120, 320};

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Token> tokens = new HashMap<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private long nextUserId = 1000001;

    private static class Account {
        String userName;
        String password;
        String userId;
        String nickname;
    }

    private static class Token {
        Account account;
        String clientId;
        long expiresAt;
    }

    /**
     * port 0 takes a free port.
     */
    public SignInServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(executor);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (IOException e) {
                // the app went away
            } finally {
                exchange.close();
            }
        });
    }

    public static void main(String[] args) throws IOException {
        SignInServer signIn = new SignInServer(Integer.parseInt(args[0]));
        signIn.start();
        System.out.println("Sign-in stand-in at " + signIn.getUrl());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * "http://127.0.0.1:port", the value of the manifest's MIDRIVE_ACCOUNT_URL.
     */
    public String getUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + getPort();
    }

    /**
     * What /oauth/token does: the new token, or null for an empty field or a wrong password. A new
     * user name is registered with the password.
     */
    public synchronized String signIn(String clientId, String userName, String password) {
        if (isEmpty(clientId) || isEmpty(userName) || isEmpty(password)) {
            return null;
        }
        Account account = accounts.get(userName);
        if (account == null) {
            account = new Account();
            account.userName = userName;
            account.password = password;
            account.userId = String.valueOf(nextUserId++);
            account.nickname = userName;
            accounts.put(userName, account);
        } else if (!account.password.equals(password)) {
            return null;
        }
        Token token = new Token();
        token.account = account;
        token.clientId = clientId;
        token.expiresAt = System.currentTimeMillis() + TOKEN_LIFETIME;
        String value = String.format("%032x", new BigInteger(128, random));
        tokens.put(value, token);
        return value;
    }

    /**
     * The account's id, the profile's userId; null for a user name never signed in.
     */
    public synchronized String getUserId(String userName) {
        Account account = accounts.get(userName);
        return account != null ? account.userId : null;
    }

    /**
     * The profile's miliaoNick, the user name until set.
     */
    public synchronized void setNickname(String userName, String nickname) {
        accounts.get(userName).nickname = nickname;
    }

    /**
     * Every token issued to the user expires now.
     */
    public synchronized void expireTokens(String userName) {
        for (Token token : tokens.values()) {
            if (token.account.userName.equals(userName)) {
                token.expiresAt = System.currentTimeMillis();
            }
        }
    }

    /**
     * The requests received, as "METHOD path", oldest first.
     */
    public List<String> getRequests() {
        return requests;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(exchange.getRequestMethod() + " " + path);
        if (path.equals("/oauth/token") && "POST".equals(exchange.getRequestMethod())) {
            Map<String, String> form = fields(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            String token = signIn(form.get("client_id"), form.get("username"), form.get("password"));
            Map<String, Object> reply = new LinkedHashMap<>();
            if (token != null) {
                reply.put("access_token", token);
                reply.put("token_type", "bearer");
                reply.put("expires_in", TOKEN_LIFETIME / 1000);
            } else if (isEmpty(form.get("client_id"))) {
                reply.put("error", "invalid_client");
                reply.put("error_description", "Unknown client");
            } else if (isEmpty(form.get("username")) || isEmpty(form.get("password"))) {
                reply.put("error", "invalid_request");
                reply.put("error_description", "Enter a user name and a password");
            } else {
                reply.put("error", "invalid_grant");
                reply.put("error_description", "Wrong user name or password");
            }
            sendJson(exchange, reply);
        } else if (path.equals("/user/profile")) {
            Map<String, String> query = fields(exchange.getRequestURI().getRawQuery());
            sendJson(exchange, profile(query.get("clientId"), query.get("token")));
        } else if (path.matches("/avatar/\\d+\\.png")) {
            String size = fields(exchange.getRequestURI().getRawQuery()).get("size");
            int side = size != null && size.matches("\\d{1,3}") ? Math.max(1, Math.min(512, Integer.parseInt(size))) : 320;
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            send(exchange, 200, picture(path.hashCode() & 0xffffff, side));
        } else {
            send(exchange, 404, new byte[0]);
        }
    }

    private synchronized Map<String, Object> profile(String clientId, String value) {
        Token token = value != null ? tokens.get(value) : null;
        Map<String, Object> reply = new LinkedHashMap<>();
        if (token == null) {
            reply.put("code", TOKEN_UNKNOWN);
            reply.put("description", "Unknown token");
        } else if (!token.clientId.equals(clientId)) {
            reply.put("code", OTHER_CLIENT);
            reply.put("description", "The token was issued to another client");
        } else if (token.expiresAt <= System.currentTimeMillis()) {
            reply.put("code", TOKEN_EXPIRED);
            reply.put("description", "The token has expired");
        } else {
            Account account = token.account;
            Map<String, Object> data = new LinkedHashMap<>();
            String icon = getUrl() + "/avatar/" + account.userId + ".png";
            data.put("userId", account.userId);
            data.put("miliaoNick", account.nickname);
            data.put("miliaoIcon", icon);
            data.put("miliaoIcon_orig", icon);
            for (int size : ICON_SIZES) {
                data.put("miliaoIcon_" + size, icon + "?size=" + size);
            }
            reply.put("code", 0);
            reply.put("description", "");
            reply.put("data", data);
        }
        return reply;
    }

    /**
     * A plain square picture of one colour.
     */
    private static byte[] picture(int rgb, int side) throws IOException {
        BufferedImage image = new BufferedImage(side, side, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < side; i++) {
            for (int j = 0; j < side; j++) {
                image.setRGB(i, j, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * The fields of a query or of a form body.
     */
    private static Map<String, String> fields(String raw) throws IOException {
        Map<String, String> fields = new HashMap<>();
        for (String pair : raw != null && !raw.isEmpty() ? raw.split("&") : new String[0]) {
            int i = pair.indexOf('=');
            fields.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8"),
                    i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
        return fields;
    }

    private static void sendJson(HttpExchange exchange, Map<String, Object> reply) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        send(exchange, 200, CloudServer.Json.write(reply).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length > 0 ? body.length : -1);
        if (body.length > 0) {
            exchange.getResponseBody().write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int count; (count = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
