/*
 * Sends annotation calls to the core as HTTP requests under DataStorage.url + "api/json/", so that
 * url must end with a slash; it is read again on every call, so a changed url takes effect at
 * once. Clearing a layer is a GET with URL-encoded query arguments, and adding an annotation is a
 * POST carrying seven fields as one JSON object. Both go through send, which returns the answer as
 * UTF-8 text.
 */
package network;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.google.gson.JsonObject;

import gui.view.DataStorage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/** Annotation calls to the core at DataStorage.url. An answer other than 200 throws. */
public class Core {

    public static String clear_annotations(String image, int layerID, String sessionId) throws IOException {
        return send("ClearAnnotations?sessionID=" + encode(sessionId) + "&image=" + encode(image)
                + "&layerID=" + layerID, null);
    }

    public static String add_Annotations(String sessionId, String image, String classification, int layerID,
                                         String name, String geometry, String color) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("sessionID", sessionId);
        body.addProperty("image", image);
        body.addProperty("classification", classification);
        body.addProperty("layerID", layerID);
        body.addProperty("name", name);
        body.addProperty("geometry", geometry);
        body.addProperty("color", color);
        return send("AddAnnotation", body.toString());
    }

    /**
     * String.valueOf turns null into the text "null", so a missing session or image is sent as
     * that word instead of failing inside URLEncoder.
     */
    private static String encode(String value) {
        return URLEncoder.encode(String.valueOf(value), UTF_8);
    }

    /** A GET without a body, a JSON POST with one; returns the answer. */
    private static String send(String call, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(DataStorage.url + "api/json/" + call).openConnection();
        if (body != null) {
            // Setting doOutput while no method has been chosen makes HttpURLConnection send a POST
            // instead of a GET.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(UTF_8));
            }
        }
        // Asking for the response code sends the request and waits for the answer. A 2xx code
        // other than 200 also throws here.
        if (connection.getResponseCode() != 200) {
            throw new IOException(call + " answered " + connection.getResponseCode());
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), UTF_8);
        }
    }
}
