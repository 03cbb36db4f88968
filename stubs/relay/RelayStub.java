package relay;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * STAND-IN for the RentaRix mail relay, which cannot be reached from here. A small HTTP server on
 * 127.0.0.1: POST ?action=send keeps a message (to_user_id, subject, body, type) and answers 200,
 * or 400 when a field is missing or empty; GET ?action=inbox answers 200 with the kept messages as
 * JSON. Each request's X-RentaRix-Spike header is logged and kept with the message it came with.
 *
 * Run: java stubs/relay/RelayStub.java PORT
 */
public class RelayStub {

    private static final List<String> FIELDS = List.of("to_user_id", "subject", "body", "type");

    private final HttpServer server;
    private final List<Map<String, String>> messages = new ArrayList<>();

    public RelayStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
        System.out.println("[RelayStub] listening on 127.0.0.1:" + server.getAddress().getPort());
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String spike = exchange.getRequestHeaders().getFirst("X-RentaRix-Spike");
        String query = String.valueOf(exchange.getRequestURI().getQuery());
        System.out.println("[RelayStub] " + exchange.getRequestMethod() + " ?" + query + " spike=" + spike);
        Map<String, String> params = parseForm(query);
        String action = params.get("action");
        if ("send".equals(action) && "POST".equals(exchange.getRequestMethod())) {
            Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            Map<String, String> message = new LinkedHashMap<>();
            for (String field : FIELDS) {
                String value = form.get(field);
                if (value == null || value.isEmpty()) {
                    answer(exchange, 400, "{\"error\": \"missing " + field + "\"}");
                    return;
                }
                message.put(field, value);
            }
            message.put("spike", String.valueOf(spike));
            synchronized (messages) {
                messages.add(message);
                answer(exchange, 200, "{\"status\": \"sent\", \"id\": " + messages.size() + "}");
            }
        } else if ("inbox".equals(action) && "GET".equals(exchange.getRequestMethod())) {
            synchronized (messages) {
                answer(exchange, 200, messages.stream().map(RelayStub::toJson)
                    .collect(Collectors.joining(",\n", "[\n", "\n]")));
            }
        } else {
            answer(exchange, 404, "{\"error\": \"unknown action\"}");
        }
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> values = new LinkedHashMap<>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static String toJson(Map<String, String> message) {
        return message.entrySet().stream()
            .map(e -> "\"" + e.getKey() + "\": \"" + e.getValue().replace("\\", "\\\\").replace("\"", "\\\"") + "\"")
            .collect(Collectors.joining(", ", "{", "}"));
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        new RelayStub(Integer.parseInt(args[0])).start();
    }
}
