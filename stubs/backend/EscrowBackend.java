// Stand-in for the app's business backend (which can't be had here): a small in-memory server on
// 127.0.0.1 answering the app's JSON calls with the {code, message, data} envelope. The route
// files (AccountRoutes, MerchantRoutes) add the endpoints; this class only matches and dispatches.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class EscrowBackend {
    public static final int PORT = 18765;
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    public final Store store = new Store();
    final Money money = new Money(store);
    private final List<Route> routes = new ArrayList<>();
    private HttpServer server;

    private record Route(String method, String[] parts, Handler handler) {}

    final AccountRoutes accounts;

    public EscrowBackend() {
        accounts = AccountRoutes.register(this);
        MerchantRoutes.register(this);
    }

    public static EscrowBackend start(int port) {
        EscrowBackend backend = new EscrowBackend();
        try {
            backend.server = HttpServer.create(
                    new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        } catch (IOException e) {
            throw new IllegalStateException("cannot bind 127.0.0.1:" + port, e);
        }
        backend.server.createContext("/", backend::dispatch);
        backend.server.start();
        return backend;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        start(port);
        System.out.println("Business backend stand-in listening on http://127.0.0.1:" + port);
    }

    public void route(String method, String pattern, Handler handler) {
        routes.add(new Route(method, pattern.substring(1).split("/"), handler));
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] body;
        String type = "application/json; charset=utf-8";
        Map<String, String> responseHeaders = new LinkedHashMap<>();
        try {
            Object data;
            byte[] raw = exchange.getRequestBody().readAllBytes();
            String path = exchange.getRequestURI().getRawPath();
            Route found = null;
            Map<String, String> params = new HashMap<>();
            for (Route route : routes) {
                if (route.method.equals(exchange.getRequestMethod()) && matches(route.parts, path, params)) {
                    found = route;
                    break;
                }
                params.clear();
            }
            if (found == null) throw new ApiError(404, 404, "接口不存在");
            Req req = new Req(exchange, path, raw, params, store, responseHeaders);
            synchronized (store) {
                data = found.handler.handle(req);
            }
            if (data instanceof Raw r) {
                status = r.status;
                type = r.contentType;
                body = r.body;
            } else {
                body = envelope(0, "操作成功", data);
            }
        } catch (ApiError e) {
            status = e.httpStatus;
            body = envelope(e.code, e.getMessage(), e.data);
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            body = envelope(500, "服务器内部错误", null);
        }
        responseHeaders.forEach((k, v) -> exchange.getResponseHeaders().add(k, v));
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static boolean matches(String[] parts, String path, Map<String, String> params) {
        String[] segments = path.substring(1).split("/", -1);
        if (segments.length != parts.length) return false;
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].startsWith("{") && parts[i].endsWith("}")) {
                if (segments[i].isEmpty()) return false;
                params.put(parts[i].substring(1, parts[i].length() - 1), Req.decode(segments[i]));
            } else if (!parts[i].equals(segments[i])) {
                return false;
            }
        }
        return true;
    }

    private static byte[] envelope(int code, String message, Object data) {
        JsonObject out = new JsonObject();
        out.addProperty("code", code);
        out.addProperty("message", message);
        out.add("data", GSON.toJsonTree(data));
        return GSON.toJson(out).getBytes(StandardCharsets.UTF_8);
    }
}
