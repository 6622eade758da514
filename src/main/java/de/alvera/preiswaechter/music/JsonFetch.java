package de.alvera.preiswaechter.music;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** Asks a web service for JSON, the way the lyrics and mood look-ups do. */
final class JsonFetch {

    private JsonFetch() {
    }

    /**
     * Null when the service answers one of the {@code nothing} statuses (nothing found); {@link IOException} when it
     * was not reached or answered with something else. {@code label} names the service in the errors.
     */
    static JsonElement get(HttpClient http, String address, int seconds, String label, int... nothing) throws IOException {
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(address))
                    .timeout(Duration.ofSeconds(seconds))
                    .header("User-Agent", BpmLookup.USER_AGENT)
                    .header("Accept", "application/json")
                    .GET()
                    .build();
            HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            for (int status : nothing) {
                if (response.statusCode() == status) return null;
            }
            if (response.statusCode() != 200) throw new IOException(label + ": " + response.statusCode());
            return JsonParser.parseString(response.body());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("unterbrochen", e);
        } catch (IOException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new IOException(label + ": unlesbare Antwort", e);
        }
    }

    /** A text member, or "" when it is missing or not a plain value. */
    static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || !value.isJsonPrimitive() ? "" : value.getAsString();
    }
}
