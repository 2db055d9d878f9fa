/*
 * Stand-in for the analytics server that the library posts its daily ping to; the real one
 * cannot be had here. Run with the JDK's source launcher: java stubs/PingServer.java [port]
 * It listens on 127.0.0.1 (port 8080 unless given) and serves POST /api/v1/analytics/apps/ping:
 * 401 when X-API-KEY is missing or empty, 400 unless the body is a JSON object carrying
 * product_id and install_id, otherwise 200 with the ids it read. Each accepted ping is printed
 * on one line with its key.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Each request goes through handle, which rejects in turn a wrong path, a non-POST method, a blank
 * key, a body the nested Json parser cannot read and a document without both ids, each through
 * answer, before echoing the two ids and the member count. The quote method escapes text for those
 * JSON replies, including parser error messages. Json keeps one read offset that its methods
 * advance as they descend, so one instance parses one body once, and every number it reads comes
 * back as a Double.
 */
public class PingServer {

    static final String PATH = "/api/v1/analytics/apps/ping";

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        var server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, PingServer::handle);
        server.start();
        System.out.println("Stand-in analytics server on http://127.0.0.1:" + port + PATH);
    }

    static void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!exchange.getRequestURI().getPath().equals(PATH)) {
                answer(exchange, 404, "{\"error\":\"not found\"}");
                return;
            }
            if (!exchange.getRequestMethod().equals("POST")) {
                answer(exchange, 405, "{\"error\":\"POST only\"}");
                return;
            }
            var key = exchange.getRequestHeaders().getFirst("X-API-KEY");
            if (key == null || key.isBlank()) {
                answer(exchange, 401, "{\"error\":\"missing X-API-KEY\"}");
                return;
            }
            var body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Object parsed;
            try {
                parsed = new Json(body).document();
            } catch (IllegalArgumentException exception) {
                answer(exchange, 400, "{\"error\":" + quote(exception.getMessage()) + "}");
                return;
            }
            if (!(parsed instanceof Map<?, ?> ping)
                    || !(ping.get("product_id") instanceof String productId)
                    || !(ping.get("install_id") instanceof String installId)) {
                answer(exchange, 400, "{\"error\":\"a JSON object with product_id and install_id is required\"}");
                return;
            }
            System.out.println("key=" + key + " body=" + body);
            answer(exchange, 200, "{\"product_id\":" + quote(productId) + ",\"install_id\":" + quote(installId)
                    + ",\"fields\":" + ping.size() + "}");
        }
    }

    static void answer(HttpExchange exchange, int status, String json) throws IOException {
        var bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    static String quote(String text) {
        var quoted = new StringBuilder("\"");
        for (var character : text.toCharArray()) {
            if (character == '"' || character == '\\') quoted.append('\\').append(character);
            else if (character < 0x20) quoted.append("\\u%04x".formatted((int) character));
            else quoted.append(character);
        }
        return quoted.append('"').toString();
    }

    /** Parses JSON text into maps, lists, strings, numbers, booleans and null. */
    static final class Json {
        private final String text;
        private int at;

        Json(String text) {
            this.text = text;
        }

        Object document() {
            var value = value();
            skipSpace();
            if (at != text.length()) throw error("text after the JSON value");
            return value;
        }

        private Object value() {
            skipSpace();
            if (at >= text.length()) throw error("JSON value expected");
            return switch (text.charAt(at)) {
                case '{' -> object();
                case '[' -> array();
                case '"' -> string();
                case 't' -> word("true", Boolean.TRUE);
                case 'f' -> word("false", Boolean.FALSE);
                case 'n' -> word("null", null);
                default -> number();
            };
        }

        private Map<String, Object> object() {
            var map = new LinkedHashMap<String, Object>();
            at++;
            skipSpace();
            if (consume('}')) return map;
            do {
                skipSpace();
                if (at >= text.length() || text.charAt(at) != '"') throw error("member name expected");
                var name = string();
                skipSpace();
                if (!consume(':')) throw error("':' expected");
                map.put(name, value());
                skipSpace();
            } while (consume(','));
            if (!consume('}')) throw error("'}' expected");
            return map;
        }

        private ArrayList<Object> array() {
            var list = new ArrayList<Object>();
            at++;
            skipSpace();
            if (consume(']')) return list;
            do {
                list.add(value());
                skipSpace();
            } while (consume(','));
            if (!consume(']')) throw error("']' expected");
            return list;
        }

        private String string() {
            var result = new StringBuilder();
            at++;
            while (at < text.length()) {
                char character = text.charAt(at++);
                if (character == '"') return result.toString();
                if (character < 0x20) throw error("control character in string");
                if (character != '\\') {
                    result.append(character);
                    continue;
                }
                if (at >= text.length()) break;
                char escaped = text.charAt(at++);
                switch (escaped) {
                    case '"', '\\', '/' -> result.append(escaped);
                    case 'b' -> result.append('\b');
                    case 'f' -> result.append('\f');
                    case 'n' -> result.append('\n');
                    case 'r' -> result.append('\r');
                    case 't' -> result.append('\t');
                    case 'u' -> {
                        if (at + 4 > text.length()) throw error("bad \\u escape");
                        try {
                            result.append((char) Integer.parseInt(text.substring(at, at + 4), 16));
                        } catch (NumberFormatException exception) {
                            throw error("bad \\u escape");
                        }
                        at += 4;
                    }
                    default -> throw error("bad escape");
                }
            }
            throw error("unterminated string");
        }

        private Object word(String word, Object value) {
            if (!text.startsWith(word, at)) throw error("unknown literal");
            at += word.length();
            return value;
        }

        private Number number() {
            int start = at;
            while (at < text.length() && "+-0123456789.eE".indexOf(text.charAt(at)) >= 0) at++;
            var digits = text.substring(start, at);
            if (!digits.matches("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?")) throw error("bad number");
            return Double.parseDouble(digits);
        }

        private boolean consume(char expected) {
            if (at < text.length() && text.charAt(at) == expected) {
                at++;
                return true;
            }
            return false;
        }

        private void skipSpace() {
            while (at < text.length() && " \t\r\n".indexOf(text.charAt(at)) >= 0) at++;
        }

        private IllegalArgumentException error(String problem) {
            return new IllegalArgumentException(problem + " at offset " + at);
        }
    }
}
