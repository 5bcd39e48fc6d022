/*
 * Stand-in for the PMA.core SDK's Core class (the SDK is not available here): it logs in to and
 * pings a PMA.core server over its JSON API.
 */
package com.pathomation;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonParser;

public class Core {

    /** The server url that gave each session. */
    private static final Map<String, String> servers = new ConcurrentHashMap<>();

    /** Returns a session id, or null when the server refuses or does not answer. */
    public static String connect(String url, String user, String password) {
        try {
            String sessionId = JsonParser.parseString(get(url + "api/json/Authenticate?username="
                    + URLEncoder.encode(user, UTF_8) + "&password=" + URLEncoder.encode(password, UTF_8)))
                    .getAsJsonObject().get("SessionId").getAsString();
            servers.put(sessionId, url);
            return sessionId;
        } catch (Exception e) {
            return null;
        }
    }

    /** Whether the server that gave the session still knows it. */
    public static boolean ping(String sessionId) {
        try {
            return Boolean.parseBoolean(get(servers.get(sessionId) + "api/json/Ping?sessionID="
                    + URLEncoder.encode(sessionId, UTF_8)));
        } catch (Exception e) {
            return false;
        }
    }

    private static String get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (connection.getResponseCode() != 200) {
            throw new IOException(url + " answered " + connection.getResponseCode());
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), UTF_8);
        }
    }
}
