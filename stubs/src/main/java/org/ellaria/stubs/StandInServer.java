/*
 * Each request runs under a lock on the server object, so subclasses can keep unsynchronized
 * state. Body fields override query fields of the same name, and JSON values are stored as
 * strings. Any RuntimeException from handle() is answered with a 500 and a JSON error body.
 */
package org.ellaria.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in base: a small HTTP server on 127.0.0.1 that hands every request to handle() with its
 * parameters from the query, a form body or a JSON body.
 */
public abstract class StandInServer {
    protected final HttpServer server;

    protected StandInServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                byte[] body = readAll(exchange.getRequestBody());
                Map<String, String> parameters = parseQuery(exchange.getRequestURI().getRawQuery());
                String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
                Object json = null;
                if (type.startsWith("application/x-www-form-urlencoded")) {
                    parameters.putAll(parseQuery(new String(body, StandardCharsets.UTF_8)));
                } else if (type.startsWith("application/json") && body.length > 0) {
                    json = JSONValue.parse(new String(body, StandardCharsets.UTF_8));
                    if (json instanceof JSONObject) {
                        for (Object key : ((JSONObject) json).keySet()) {
                            Object value = ((JSONObject) json).get(key);
                            parameters.put(key.toString(), value == null ? null : value.toString());
                        }
                    }
                }
                Request request = new Request(exchange, parameters, body, json);
                synchronized (this) {
                    handle(request);
                }
            } catch (RuntimeException exception) {
                send(exchange, 500, "{\"error\":\"" + JSONValue.escape(String.valueOf(exception)) + "\"}");
            }
        });
        server.start();
    }

    /** Base URL of the server. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    protected abstract void handle(Request request) throws IOException;

    /** One request: method, path, merged parameters and the raw body. */
    protected static class Request {
        public final HttpExchange exchange;
        public final String method;
        public final String path;
        public final Map<String, String> parameters;
        public final byte[] body;
        public final Object json;

        Request(HttpExchange exchange, Map<String, String> parameters, byte[] body, Object json) {
            this.exchange = exchange;
            this.method = exchange.getRequestMethod();
            this.path = exchange.getRequestURI().getPath();
            this.parameters = parameters;
            this.body = body;
            this.json = json;
        }

        public String get(String name) {
            String value = parameters.get(name);
            return value == null ? "" : value;
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }
    }

    protected static Map<String, String> parseQuery(String query) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (query != null) {
            // A value may hold a further "?": "channel=C1?limit=100" is read as two parameters.
            for (String pair : query.split("[&?]")) {
                int index = pair.indexOf('=');
                if (index > 0) {
                    map.put(decode(pair.substring(0, index)), decode(pair.substring(index + 1)));
                } else if (!pair.equals("")) {
                    map.put(decode(pair), "");
                }
            }
        }
        return map;
    }

    protected static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException exception) {
            throw new IllegalStateException(exception);
        }
    }

    protected static byte[] readAll(InputStream stream) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int count; (count = stream.read(buffer)) > 0;) {
            output.write(buffer, 0, count);
        }
        return output.toByteArray();
    }

    protected static void send(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(bytes);
        }
    }
}
