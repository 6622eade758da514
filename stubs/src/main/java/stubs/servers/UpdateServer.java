// Stands in for ChronoKit's update server (chronokit.updates, path /api/update).
package stubs.servers;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Offers one file as the newest version, from a JSON data file read anew for every request:
 * <pre>
 * { "version": "9.9.9", "notes": ["Neu: …"], "file": "ChronoKit-9.9.9.jar",
 *   "signature": "&lt;base64&gt;",  "partSize": 1048576 }
 * </pre>
 * {@code file} is taken relative to the data file's folder; {@code signature} (default "") and
 * {@code partSize} (default 1 MiB, raised so there are at most 64 parts) may be left out. The server
 * cannot sign: the client checks hash and signature against its own key and refuses the file.
 * <ul>
 * <li>{@code GET /api/update?edition=…} answers {@code {"version","sha256","signature","size","notes"}},
 *     hash and size computed from the file; 404 without "version" or "file".</li>
 * <li>{@code POST /api/update {"edition","notes":true,…}} answers {@code {"notes":[…]}}.</li>
 * <li>{@code POST /api/update {"edition","part":0,…}} fixes the file's bytes under a new ticket and
 *     sends part 0 with headers {@code X-Parts}, {@code X-Size}, {@code X-Ticket};
 *     {@code {"part":n,"ticket":…}} sends part n of those bytes, 403 "ticket unknown" for another ticket.</li>
 * </ul>
 * The Mojang proof fields ({@code name}, {@code nonce}) are accepted as sent; nothing is checked with Mojang.
 * The client is pointed here with {@code -Dchronokit.updates=<url>}.
 */
public final class UpdateServer {

    private static final int PART_SIZE = 1024 * 1024;

    private UpdateServer() {
    }

    /** Starts on a free port of 127.0.0.1 and returns the base URL. */
    public static String start(Path data) throws IOException {
        return start(0, data);
    }

    public static String start(int port, Path data) throws IOException {
        Map<String, byte[]> tickets = new ConcurrentHashMap<>();
        return ServerKit.start(port, exchange -> answer(exchange, data, tickets));
    }

    /** {@code UpdateServer <port, 0 = free> <data.json>} */
    public static void main(String[] args) throws Exception {
        System.out.println(start(Integer.parseInt(args[0]), Path.of(args[1])));
        Thread.currentThread().join();
    }

    private static void answer(HttpExchange exchange, Path data, Map<String, byte[]> tickets)
            throws IOException, NoSuchAlgorithmException {
        if (!"/api/update".equals(exchange.getRequestURI().getPath())) {
            ServerKit.text(exchange, 404, "unknown path");
            return;
        }
        JsonObject offer = ServerKit.read(data);
        if (!offer.has("version") || !offer.has("file")) {
            ServerKit.text(exchange, 404, "no update offered");
            return;
        }
        JsonArray notes = offer.has("notes") ? offer.getAsJsonArray("notes") : new JsonArray();
        if ("GET".equals(exchange.getRequestMethod())) {
            byte[] file = file(data, offer);
            JsonObject answer = new JsonObject();
            answer.addProperty("version", offer.get("version").getAsString());
            answer.addProperty("sha256", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(file)));
            answer.addProperty("signature", offer.has("signature") ? offer.get("signature").getAsString() : "");
            answer.addProperty("size", file.length);
            answer.add("notes", notes);
            ServerKit.json(exchange, 200, answer);
            return;
        }
        if (!"POST".equals(exchange.getRequestMethod())) {
            ServerKit.text(exchange, 405, "GET or POST");
            return;
        }
        JsonObject request = JsonParser.parseString(ServerKit.body(exchange)).getAsJsonObject();
        if (request.has("notes") && request.get("notes").getAsBoolean()) {
            JsonObject answer = new JsonObject();
            answer.add("notes", notes);
            ServerKit.json(exchange, 200, answer);
            return;
        }
        int part = request.has("part") ? request.get("part").getAsInt() : 0;
        String ticket;
        byte[] file;
        if (part == 0) {
            ticket = UUID.randomUUID().toString();
            file = file(data, offer);
            tickets.put(ticket, file);
        } else {
            ticket = request.has("ticket") ? request.get("ticket").getAsString() : "";
            file = tickets.get(ticket);
            if (file == null) {
                ServerKit.text(exchange, 403, "ticket unknown");
                return;
            }
        }
        int size = Math.max(offer.has("partSize") ? offer.get("partSize").getAsInt() : PART_SIZE, 1);
        size = Math.max(size, (file.length + 63) / 64);
        int parts = Math.max(1, (file.length + size - 1) / size);
        if (part < 0 || part >= parts) {
            ServerKit.text(exchange, 404, "no part " + part);
            return;
        }
        exchange.getResponseHeaders().set("X-Parts", String.valueOf(parts));
        exchange.getResponseHeaders().set("X-Size", String.valueOf(file.length));
        exchange.getResponseHeaders().set("X-Ticket", ticket);
        ServerKit.send(exchange, 200, "application/octet-stream",
                Arrays.copyOfRange(file, part * size, Math.min(file.length, (part + 1) * size)));
    }

    private static byte[] file(Path data, JsonObject offer) throws IOException {
        Path folder = data.toAbsolutePath().getParent();
        return Files.readAllBytes(folder.resolve(offer.get("file").getAsString()));
    }
}
