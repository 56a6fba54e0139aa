// Stand-in for the local test backend that NoticeService polls through LocalApi (which can't be
// had here): a small in-memory server on 127.0.0.1:18764 holding each bearer token's messages.
// POST /api/notifications (X-Local-Test: 1, Authorization: Bearer <token>) answers
// {list:[{id, unread, title, body}]}, a refusal {error}; POST /admin/notifications
// {token, title, body} adds an unread message for the token and answers {id}.
package localbackend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class LocalBackend {
    public static final int PORT = 18764;
    private static final Gson GSON = new Gson();

    private final Map<String, JsonArray> messages = new HashMap<>();
    private int lastId;
    private HttpServer server;

    public static LocalBackend start(int port) {
        LocalBackend backend = new LocalBackend();
        try {
            backend.server = HttpServer.create(
                    new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        } catch (IOException e) {
            throw new IllegalStateException("cannot bind 127.0.0.1:" + port, e);
        }
        backend.server.createContext("/api/notifications", exchange -> backend.reply(exchange, false));
        backend.server.createContext("/admin/notifications", exchange -> backend.reply(exchange, true));
        backend.server.start();
        return backend;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        start(port);
        System.out.println("Local test backend stand-in listening on http://127.0.0.1:" + port);
    }

    private void reply(HttpExchange exchange, boolean admin) throws IOException {
        int status = 200;
        JsonObject out = new JsonObject();
        try {
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonObject body = text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
            synchronized (this) {
                if (!"POST".equals(exchange.getRequestMethod())) {
                    status = 405;
                    out.addProperty("error", "仅支持 POST");
                } else if (admin) {
                    String token = body.has("token") ? body.get("token").getAsString() : "";
                    if (token.isEmpty() || !body.has("title") || !body.has("body")) {
                        status = 400;
                        out.addProperty("error", "需要 token、title 和 body");
                    } else {
                        JsonObject message = new JsonObject();
                        message.addProperty("id", ++lastId);
                        message.addProperty("unread", 1);
                        message.addProperty("title", body.get("title").getAsString());
                        message.addProperty("body", body.get("body").getAsString());
                        messages.computeIfAbsent(token, key -> new JsonArray()).add(message);
                        out.addProperty("id", lastId);
                    }
                } else {
                    String auth = exchange.getRequestHeaders().getFirst("Authorization");
                    String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
                    if (!"1".equals(exchange.getRequestHeaders().getFirst("X-Local-Test"))) {
                        status = 403;
                        out.addProperty("error", "仅限本地测试连接");
                    } else if (token.isEmpty()) {
                        status = 401;
                        out.addProperty("error", "缺少测试令牌");
                    } else {
                        out.add("list", messages.getOrDefault(token, new JsonArray()).deepCopy());
                    }
                }
            }
        } catch (RuntimeException e) {
            status = 400;
            out = new JsonObject();
            out.addProperty("error", "请求格式错误");
        }
        byte[] bytes = GSON.toJson(out).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(bytes);
        }
    }
}
