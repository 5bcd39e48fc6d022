/*
 * Stand-in for a PMA.core server (the real one is not available here): it answers the part of the
 * JSON API that the extension calls, and keeps annotations in memory per image and layer.
 * Usage: CoreServer <port> <user name> <password>
 */
package pmacore;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.locationtech.jts.io.WKTReader;

public class CoreServer {

    public record Annotation(String sessionID, String image, String classification, int layerID,
                             String name, String geometry, String color) {
    }

    private final HttpServer server;
    private final String username;
    private final String password;
    private final Set<String> sessions = new HashSet<>();
    private final Map<String, List<Annotation>> annotations = new HashMap<>();
    private int nextId = 1;

    public CoreServer(int port, String username, String password) throws IOException {
        this.username = username;
        this.password = password;
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        CoreServer core = new CoreServer(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("PMA.core stand-in listening on port " + core.getPort());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The annotations held for an image (its path, or "null") and layer. */
    public synchronized List<Annotation> getAnnotations(String image, int layerID) {
        return new ArrayList<>(annotations.getOrDefault(image + "#" + layerID, List.of()));
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] keyValue = pair.split("=", 2);
            query.put(keyValue[0], URLDecoder.decode(keyValue.length > 1 ? keyValue[1] : "", UTF_8));
        }
        JsonObject reply = new JsonObject();
        int status = 200;
        if (path.endsWith("/api/json/Authenticate")) {
            if (username.equals(query.get("username")) && password.equals(query.get("password"))) {
                String sessionId = UUID.randomUUID().toString();
                sessions.add(sessionId);
                reply.addProperty("SessionId", sessionId);
            } else {
                status = 403;
                reply.addProperty("Message", "Wrong user name or password");
            }
        } else if (path.endsWith("/api/json/Ping")) {
            send(exchange, 200, String.valueOf(sessions.contains(query.get("sessionID"))));
            return;
        } else if (path.endsWith("/api/json/ClearAnnotations")) {
            if (sessions.contains(query.get("sessionID"))) {
                List<Annotation> cleared = annotations.remove(query.get("image") + "#" + query.get("layerID"));
                cleared = cleared == null ? List.of() : cleared;
                cleared.forEach(annotation -> System.out.println("Cleared " + annotation));
                reply.addProperty("Cleared", cleared.size());
            } else {
                status = 403;
                reply.addProperty("Message", "Unknown session");
            }
        } else if (path.endsWith("/api/json/AddAnnotation")) {
            Annotation annotation = new Gson().fromJson(new String(exchange.getRequestBody().readAllBytes(), UTF_8),
                    Annotation.class);
            if (!sessions.contains(annotation.sessionID())) {
                status = 403;
                reply.addProperty("Message", "Unknown session");
            } else {
                try {
                    new WKTReader().read(annotation.geometry());
                    annotations.computeIfAbsent(annotation.image() + "#" + annotation.layerID(), key -> new ArrayList<>())
                            .add(annotation);
                    System.out.println("Stored " + annotation);
                    reply.addProperty("Id", nextId++);
                } catch (Exception e) {
                    status = 400;
                    reply.addProperty("Message", "Invalid geometry: " + e.getMessage());
                }
            }
        } else {
            status = 404;
            reply.addProperty("Message", "Unknown call " + path);
        }
        send(exchange, status, reply.toString());
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
