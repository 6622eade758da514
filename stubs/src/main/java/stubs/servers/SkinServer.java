// Stands in for Mojang's profile API (api.mojang.com), session server and texture server, and GeyserMC's xbox/skin API.
package stubs.servers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;
import javax.imageio.ImageIO;

/**
 * Answers GET requests from one JSON data file, read anew for every request:
 * <pre>
 * { "players": { "&lt;Name&gt;":     {"skin": "#c86432", "slim": true} },
 *   "bedrock": { "&lt;gamertag&gt;": {"xuid": "2535412345678901", "skin": "#3a7d44", "slim": false} } }
 * </pre>
 * Names and gamertags are found ignoring case and answered in the data's spelling. {@code skin} is the colour of
 * the player's skin image; a player without it has no skin of its own. {@code slim}: the slim model (default wide).
 * <ul>
 * <li>{@code /users/profiles/minecraft/<name>}: {@code {"id","name"}}, the id the name's uuid (version 3 of
 *     "Mojang:&lt;Name&gt;", without dashes); 404 for a name not in "players".</li>
 * <li>{@code /session/minecraft/profile/<id>}: {@code {"id","name","properties":[{"name":"textures","value"}]}},
 *     the value base64 JSON {@code {"timestamp","profileId","profileName","textures":{"SKIN":{"url",
 *     "metadata":{"model":"slim"}}}}} (no SKIN without a skin, no metadata for the wide model), the url
 *     {@code <this server>/texture/<texture id>} in http as Mojang gives it; 404 for an unknown id.</li>
 * <li>{@code /texture/<texture id>}: the skin image, a 64x64 PNG in the skin's colour; the texture id is the
 *     SHA-256 (hex) of the colour as written in the data; 404 when no entry has that colour.</li>
 * <li>{@code /v2/xbox/xuid/<gamertag>}: {@code {"xuid"}}; 404 for a gamertag not in "bedrock".</li>
 * <li>{@code /v2/skin/<xuid>}: {@code {"texture_id","is_steve"}}, or {@code {}} for a Bedrock player without a
 *     skin; 404 for an unknown xuid.</li>
 * </ul>
 * The client is pointed here with {@code -Dchronokit.mojang=<url>}, {@code chronokit.sessionserver},
 * {@code chronokit.textures} and {@code chronokit.geyser}.
 */
public final class SkinServer {

    private SkinServer() {
    }

    /** Starts on a free port of 127.0.0.1 and returns the base URL. */
    public static String start(Path data) throws IOException {
        return start(0, data);
    }

    public static String start(int port, Path data) throws IOException {
        return ServerKit.start(port, exchange -> answer(exchange, data));
    }

    /** {@code SkinServer <port, 0 = free> <data.json>} */
    public static void main(String[] args) throws Exception {
        System.out.println(start(Integer.parseInt(args[0]), Path.of(args[1])));
        Thread.currentThread().join();
    }

    private static void answer(HttpExchange exchange, Path data) throws IOException {
        // Mojang's bulk name lookup, a POST to /profiles/minecraft, gets this 405 here instead of
        // an answer.
        if (!"GET".equals(exchange.getRequestMethod())) {
            ServerKit.text(exchange, 405, "GET only");
            return;
        }
        JsonObject root = ServerKit.read(data);
        JsonObject players = part(root, "players"), bedrock = part(root, "bedrock");
        String path = exchange.getRequestURI().getPath();
        String last = path.substring(path.lastIndexOf('/') + 1);
        String self = "http://127.0.0.1:" + exchange.getLocalAddress().getPort();
        if (path.startsWith("/users/profiles/minecraft/")) {
            Map.Entry<String, JsonElement> player = find(players, last);
            if (player != null) {
                JsonObject profile = new JsonObject();
                profile.addProperty("id", id(player.getKey()));
                profile.addProperty("name", player.getKey());
                ServerKit.json(exchange, 200, profile);
                return;
            }
        } else if (path.startsWith("/session/minecraft/profile/")) {
            for (Map.Entry<String, JsonElement> player : players.entrySet()) {
                // Unlike Mojang's session server, no signature is ever added, even when
                // ?unsigned=false asks for one; the query string is ignored.
                if (id(player.getKey()).equalsIgnoreCase(last.replace("-", ""))) {
                    ServerKit.json(exchange, 200, session(self, player.getKey(), player.getValue().getAsJsonObject()));
                    return;
                }
            }
        } else if (path.startsWith("/texture/")) {
            for (JsonObject entries : new JsonObject[] {players, bedrock}) {
                for (Map.Entry<String, JsonElement> entry : entries.entrySet()) {
                    String skin = skin(entry.getValue().getAsJsonObject());
                    if (skin != null && textureId(skin).equals(last)) {
                        ServerKit.send(exchange, 200, "image/png", png(skin));
                        return;
                    }
                }
            }
        } else if (path.startsWith("/v2/xbox/xuid/")) {
            Map.Entry<String, JsonElement> player = find(bedrock, last);
            if (player != null && player.getValue().getAsJsonObject().has("xuid")) {
                JsonObject found = new JsonObject();
                found.addProperty("xuid", player.getValue().getAsJsonObject().get("xuid").getAsString());
                ServerKit.json(exchange, 200, found);
                return;
            }
        } else if (path.startsWith("/v2/skin/")) {
            for (JsonElement value : bedrock.asMap().values()) {
                JsonObject player = value.getAsJsonObject();
                if (!player.has("xuid") || !player.get("xuid").getAsString().equals(last)) continue;
                JsonObject answer = new JsonObject();
                String skin = skin(player);
                if (skin != null) {
                    answer.addProperty("texture_id", textureId(skin));
                    answer.addProperty("is_steve", !slim(player));
                }
                ServerKit.json(exchange, 200, answer);
                return;
            }
        }
        ServerKit.text(exchange, 404, "not in the data file: " + path);
    }

    private static JsonObject part(JsonObject root, String name) {
        return root.has(name) && root.get(name).isJsonObject() ? root.getAsJsonObject(name) : new JsonObject();
    }

    private static Map.Entry<String, JsonElement> find(JsonObject entries, String name) {
        for (Map.Entry<String, JsonElement> entry : entries.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(name) && entry.getValue().isJsonObject()) return entry;
        }
        return null;
    }

    /** The profile id of a name: the name-based uuid of "Mojang:<name>", 32 hex digits. */
    private static String id(String name) {
        // Real Mojang profile ids are random version 4 uuids that do not follow from the name;
        // here every name always maps to the same id.
        return UUID.nameUUIDFromBytes(("Mojang:" + name).getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }

    private static String skin(JsonObject player) {
        return player.has("skin") && !player.get("skin").isJsonNull() ? player.get("skin").getAsString() : null;
    }

    private static boolean slim(JsonObject player) {
        return player.has("slim") && player.get("slim").getAsBoolean();
    }

    private static JsonObject session(String self, String name, JsonObject player) {
        JsonObject textures = new JsonObject();
        String skin = skin(player);
        if (skin != null) {
            JsonObject entry = new JsonObject();
            entry.addProperty("url", self + "/texture/" + textureId(skin));
            if (slim(player)) {
                JsonObject metadata = new JsonObject();
                metadata.addProperty("model", "slim");
                entry.add("metadata", metadata);
            }
            textures.add("SKIN", entry);
        }
        JsonObject value = new JsonObject();
        value.addProperty("timestamp", System.currentTimeMillis());
        value.addProperty("profileId", id(name));
        value.addProperty("profileName", name);
        value.add("textures", textures);
        JsonObject property = new JsonObject();
        property.addProperty("name", "textures");
        property.addProperty("value", Base64.getEncoder().encodeToString(value.toString().getBytes(StandardCharsets.UTF_8)));
        JsonArray properties = new JsonArray();
        properties.add(property);
        JsonObject profile = new JsonObject();
        profile.addProperty("id", id(name));
        profile.addProperty("name", name);
        profile.add("properties", properties);
        return profile;
    }

    private static String textureId(String skin) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(skin.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** A 64x64 skin image filled with the colour. */
    private static byte[] png(String skin) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        int argb = 0xFF000000 | Color.decode(skin).getRGB();
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) image.setRGB(x, y, argb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
