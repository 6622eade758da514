package de.alvera.preiswaechter.draw;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.regex.Pattern;

/** Loads and keeps players' skins: the Mojang name to skin path for Java players and
 *  the geysermc.org path for Bedrock players who join through Geyser. Skins can be
 *  kept in a folder so they stay viewable later. */
public final class SkinLookup {

    /**
     * LOADING means a worker thread is still fetching; FAILED is the only state that gets retried,
     * after RETRY_MS.
     */
    public enum State { LOADING, FOUND, NOT_FOUND, NO_SKIN, FAILED }

    /** A downloaded skin: who wears it, its PNG bytes and whether the slim model is used. */
    public record Skin(String name, byte[] png, boolean slim) {}

    /** A lookup: outcome, the skin when there is one and when it was made. */
    private record Entry(State state, Skin skin, long at) {}

    /**
     * Three to sixteen letters, digits or underscores; a Bedrock name with its leading dot never
     * matches this, so clean() returns null for it.
     */
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_]{3,16}");
    /** Online name, optionally with the Bedrock dot in front. */
    private static final Pattern ONLINE = Pattern.compile("\\.?[A-Za-z0-9_]{1,16}");
    /**
     * 64 KiB upper bound for a skin PNG; kept skins and Bedrock downloads larger than this are
     * rejected.
     */
    private static final int PNG_MAX = 64 * 1024;
    /** How long a failed lookup or keep waits for a new try. */
    private static final long RETRY_MS = 60_000;
    /** A kept skin stays this long before it is taken again. */
    private static final long REMEMBER_AGAIN_MS = 86_400_000;

    /** Mojang's profile and session servers, texture server and the geysermc API; settings point them elsewhere. */
    private static final String PROFILES = System.getProperty("chronokit.mojang", "https://api.mojang.com");
    private static final String SESSIONS = System.getProperty("chronokit.sessionserver", "https://sessionserver.mojang.com");
    private static final URI TEXTURES = URI.create(System.getProperty("chronokit.textures", "https://textures.minecraft.net"));
    private static final String GEYSER = System.getProperty("chronokit.geyser", "https://api.geysermc.org");

    /**
     * One client shared by all lookup threads; redirects are followed so a texture URL that moves
     * still yields bytes.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(8))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    /**
     * Keyed by lowercase name, so "Steve" and "steve" share one lookup and one result.
     */
    private final Map<String, Entry> entries = new ConcurrentHashMap<>();
    // folder for kept skins; null keeps nothing
    private final Path folder;
    /**
     * Metadata of skins kept on disk, keyed like key(): lowercase with the Bedrock dot kept.
     */
    private final Map<String, Kept> kept = new ConcurrentHashMap<>();
    /**
     * PNG bytes already read back from disk, so remembered() reads each file once.
     */
    private final Map<String, Skin> keptSkins = new ConcurrentHashMap<>();
    /**
     * Time of the last keep attempt per key, so a failing download is not started again within
     * RETRY_MS.
     */
    private final Map<String, Long> tried = new ConcurrentHashMap<>();

    public SkinLookup() { this(null); }

    public SkinLookup(Path folder) {
        this.folder = folder;
        // Reads the saved list at once, so remembered() can answer before any network lookup.
        loadKept();
    }

    /** The clean name, or null when it does not follow the naming rules. */
    public static String clean(String raw) {
        if (raw == null) return null;
        String name = raw.trim();
        // a leading ~ is dropped
        if (name.startsWith("~")) name = name.substring(1);
        return NAME.matcher(name).matches() ? name : null;
    }

    /** The name with its Bedrock dot still on it, or null when it does not match. */
    public static String online(String raw) {
        if (raw == null) return null;
        String name = raw.trim();
        if (name.startsWith("~")) name = name.substring(1);
        return ONLINE.matcher(name).matches() ? name : null;
    }

    /** True when the name shows a Bedrock player, marked with a dot. */
    public static boolean bedrock(String raw) {
        // Every ~ is removed, not only a leading one, so "~.Name" and ".Name" both count as
        // Bedrock.
        return raw != null && raw.trim().replace("~", "").startsWith(".");
    }

    /** The state of the skin lookup; the first look starts the lookup. */
    public State state(String name) {
        // Calling this starts a background lookup the first time, so it is not a pure query.
        State fresh = mojang(name);
        // a kept skin counts as found while the live lookup has none
        return fresh != State.FOUND && remembered(name) != null ? State.FOUND : fresh;
    }

    private State mojang(String name) {
        String clean = clean(name);
        // Bedrock names go through the geysermc lookup
        if (clean == null && bedrock(name) && online(name) != null) {
            // Bedrock names are cached under their dotted key, so ".Alex" and "Alex" never share
            // an entry.
            return lookUp(online(name), () -> fetchBedrock(online(name)));
        }
        // Names that fit neither pattern are NOT_FOUND at once and are never stored in entries.
        if (clean == null) return State.NOT_FOUND;
        return lookUp(clean, () -> fetch(clean));
    }

    private State lookUp(String name, Supplier<Entry> fetch) {
        String key = name.toLowerCase(Locale.ROOT);
        Entry entry = entries.get(key);
        long now = System.currentTimeMillis();
        // a failed lookup earns a new try after a wait, all others stand
        if (entry != null && (entry.state() != State.FAILED || now - entry.at() <= RETRY_MS)) {
            return entry.state();
        }
        // LOADING is stored before the thread starts, so calls while the fetch runs return LOADING
        // instead of starting more threads. The get-then-put is not atomic, so two callers at the
        // same moment can both start a fetch.
        entries.put(key, new Entry(State.LOADING, null, now));
        Thread worker = new Thread(() -> {
            Entry result = fetch.get();
            entries.put(key, result);
            // Bedrock skins are kept on disk
            if (result.skin() != null && bedrock(name)) keep(key, result.skin(), null);
        }, "ChronoKit skin " + name);
        // Daemon threads do not keep the JVM running when it exits during a lookup.
        worker.setDaemon(true);
        worker.start();
        return State.LOADING;
    }

    /** The skin of a FOUND player. */
    public Skin skin(String name) {
        if (state(name) != State.FOUND) return null;
        String clean = clean(name);
        // A Bedrock name fails clean(), so its dotted form is used as the key, the same one lookUp
        // used.
        if (clean == null && bedrock(name)) clean = online(name);
        Entry entry = clean == null ? null : entries.get(clean.toLowerCase(Locale.ROOT));
        // Falls back to the disk copy when the live entry has no skin, which matches state()
        // reporting FOUND from a kept skin.
        return entry == null || entry.skin() == null ? remembered(name) : entry.skin();
    }

    /** Lowercase key of a name for the kept skins. */
    private static String key(String raw) {
        String name = online(raw); // keeps the Bedrock dot
        return name == null ? null : name.toLowerCase(Locale.ROOT);
    }

    private Path file(String key) {
        // A key like ".alex" becomes "bedrock_alex.png", keeping the dot out of the file name and
        // apart from a Java "alex".
        String file = key.startsWith(".") ? "bedrock_" + key.substring(1) : key;
        return folder.resolve(file + ".png");
    }

    /** The kept skin of a player from the skins folder, or null when none is kept. */
    public Skin remembered(String name) {
        String key = key(name);
        if (key == null || folder == null) return null;
        Skin cached = keptSkins.get(key);
        if (cached != null) return cached;
        Kept entry = kept.get(key);
        if (entry == null) return null;
        try {
            byte[] png = Files.readAllBytes(file(key));
            Skin skin = new Skin(entry.name, png, entry.slim);
            keptSkins.put(key, skin);
            return skin;
        } catch (IOException broken) {
            return null;
        }
    }

    /** Keeps the skin at the given url for a player. The url already kept is fetched
     *  again only after a day, anything else after a minute. */
    public void remember(String name, String url, boolean slim) {
        String key = key(name);
        if (key == null || folder == null || url == null) return;
        // The URL is upgraded to the texture server's scheme (https) before the host check, and the
        // same string is compared with the stored url.
        String http = url.replace("http://", TEXTURES.getScheme() + "://");
        try {
            // Only the texture server's host (textures.minecraft.net) is accepted; a URL without a
            // host gives null, which fails equals and returns.
            if (!TEXTURES.getHost().equals(java.net.URI.create(http).getHost())) return;
        } catch (IllegalArgumentException notAnUrl) {
            return;
        }
        long now = System.currentTimeMillis();
        Kept entry = kept.get(key);
        Long lastTried = tried.get(key);
        long waitFor = entry != null && http.equals(entry.url) ? REMEMBER_AGAIN_MS : RETRY_MS;
        // The wait counts from whichever is later, the last attempt or the last successful keep.
        // Example: the same url kept an hour ago waits about 23 more hours; a new url waits one
        // minute.
        if (now - Math.max(lastTried == null ? 0 : lastTried, entry == null ? 0 : entry.at) < waitFor) return;
        // Marked before the thread runs, so a failed download also has to wait before the next
        // try.
        tried.put(key, now);
        Thread worker = new Thread(() -> fetchKept(key, name.trim(), http, slim),
                "ChronoKit skin keep " + key);
        worker.setDaemon(true);
        worker.start();
    }

    private void fetchKept(String key, String name, String url, boolean slim) {
        try {
            HttpResponse<byte[]> response = CLIENT.send(request(url), HttpResponse.BodyHandlers.ofByteArray());
            byte[] png = response.body();
            // only a PNG of bounded size is kept
            boolean png8 = png.length >= 8 && (png[0] & 255) == 0x89
                    && png[1] == 'P' && png[2] == 'N' && png[3] == 'G';
            if (response.statusCode() == 200 && png.length <= PNG_MAX && png8) {
                keep(key, new Skin(name, png, slim), url);
            }
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        } catch (Exception unreachable) {
            // no skin, no keeping
        }
    }

    /**
     * url is null for Bedrock skins, which come from lookUp rather than remember().
     */
    private void keep(String key, Skin skin, String url) {
        if (folder == null) return;
        try {
            Files.createDirectories(folder);
            Path target = file(key);
            // Writing to a .tmp file and then moving it means a reader never sees a half-written
            // PNG.
            Path tmp = target.resolveSibling(target.getFileName() + ".tmp");
            Files.write(tmp, skin.png());
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
            Kept entry = new Kept();
            entry.name = skin.name();
            entry.url = url;
            entry.slim = skin.slim();
            entry.at = System.currentTimeMillis();
            kept.put(key, entry);
            keptSkins.put(key, skin);
            // Written after kept.put so the new entry is included; the list is saved again on
            // every keep.
            storeKept();
        } catch (IOException diskFull) {
            // the skin just stays unkept
        }
    }

    private void loadKept() {
        if (folder == null) return;
        Path list = folder.resolve("gemerkt.json");
        if (!Files.isRegularFile(list)) return;
        try {
            // Any malformed entry aborts the loop, so the entries after it stay unloaded while the
            // earlier ones stay loaded.
            for (var entry : JsonParser.parseString(Files.readString(list, StandardCharsets.UTF_8))
                    .getAsJsonObject().entrySet()) {
                JsonObject saved = entry.getValue().getAsJsonObject();
                Kept record = new Kept();
                record.name = saved.get("name").getAsString();
                record.url = saved.has("url") ? saved.get("url").getAsString() : null;
                record.slim = saved.has("slim") && saved.get("slim").getAsBoolean();
                // A missing "at" becomes 0, so remember() treats that skin as due for a new fetch
                // at once.
                record.at = saved.has("at") ? saved.get("at").getAsLong() : 0;
                // an entry without its file is dropped
                if (Files.isRegularFile(file(entry.getKey()))) kept.put(entry.getKey(), record);
            }
        } catch (Exception broken) {
            // an unreadable list keeps the rest unloaded
        }
    }

    /**
     * synchronized because keep() runs on several worker threads and they all write the same
     * gemerkt.json.tmp file.
     */
    private synchronized void storeKept() {
        JsonObject list = new JsonObject();
        for (var entry : kept.entrySet()) {
            // Entries whose PNG file has gone are left out of the saved list.
            if (!Files.isRegularFile(file(entry.getKey()))) continue; // not without a file
            JsonObject saved = new JsonObject();
            saved.addProperty("name", entry.getValue().name);
            if (entry.getValue().url != null) saved.addProperty("url", entry.getValue().url);
            saved.addProperty("slim", entry.getValue().slim);
            saved.addProperty("at", entry.getValue().at);
            list.add(entry.getKey(), saved);
        }
        try {
            Path target = folder.resolve("gemerkt.json");
            Path tmp = target.resolveSibling("gemerkt.json.tmp");
            Files.writeString(tmp, list.toString(), StandardCharsets.UTF_8);
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException unwritten) {
            // the list on disk stays as it was
        }
    }

    private static Entry fetch(String name) {
        long now = System.currentTimeMillis();
        try {
            HttpResponse<String> profile = CLIENT.send(request(
                    PROFILES + "/users/profiles/minecraft/" + name), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            // Mojang answers 204 or 404 for a name with no account; this counts as NOT_FOUND and
            // is never retried.
            if (profile.statusCode() == 204 || profile.statusCode() == 404) return new Entry(State.NOT_FOUND, null, now);
            if (profile.statusCode() != 200) return new Entry(State.FAILED, null, now);
            JsonObject prof = JsonParser.parseString(profile.body()).getAsJsonObject();
            String uuid = prof.get("id").getAsString();
            // the name as Mojang spells it
            String shape = prof.get("name").getAsString();

            HttpResponse<String> session = CLIENT.send(request(
                    SESSIONS + "/session/minecraft/profile/" + uuid), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            if (session.statusCode() != 200) return new Entry(State.FAILED, null, now);

            JsonObject textures = textures(session.body());
            JsonObject skin = textures == null ? null : textures.getAsJsonObject("SKIN");
            if (skin == null || !skin.has("url")) return new Entry(State.NO_SKIN, null, now);
            // The texture URL is forced to the texture server's scheme (https) before the host check below.
            String url = skin.get("url").getAsString().replace("http://", TEXTURES.getScheme() + "://");
            // skins are only taken from the Mojang texture host
            if (!java.net.URI.create(url).getHost().equals(TEXTURES.getHost()))
                return new Entry(State.NO_SKIN, null, now);
            boolean slim = skin.has("metadata") && skin.getAsJsonObject("metadata").has("model")
                    && "slim".equals(skin.getAsJsonObject("metadata").get("model").getAsString());

            HttpResponse<byte[]> png = CLIENT.send(request(url), HttpResponse.BodyHandlers.ofByteArray());
            // An empty body counts as FAILED, so it is fetched again after RETRY_MS.
            if (png.statusCode() != 200 || png.body().length == 0) return new Entry(State.FAILED, null, now);
            return new Entry(State.FOUND, new Skin(shape, png.body(), slim), now);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            return new Entry(State.FAILED, null, now);
        } catch (Exception failed) {
            return new Entry(State.FAILED, null, now);
        }
    }

    /** Looks up a Bedrock player's xuid at the geysermc API, then the skin behind it. */
    private static Entry fetchBedrock(String name) {
        long now = System.currentTimeMillis();
        // the name without its dot; an underscore may also stand for a space
        String bare = name.startsWith(".") ? name.substring(1) : name;
        try {
            String xuid = null;
            // For example "Big_Bob" is tried as "Big_Bob" and then as "Big Bob".
            String[] spellings = bare.contains("_")
                    ? new String[] {bare, bare.replace('_', ' ')} : new String[] {bare};
            for (String spelling : spellings) {
                HttpResponse<String> lookup = CLIENT.send(request(GEYSER + "/v2/xbox/xuid/"
                        + URLEncoder.encode(spelling, StandardCharsets.UTF_8).replace("+", "%20")),
                        HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
                if (lookup.statusCode() == 200) {
                    JsonObject found = JsonParser.parseString(lookup.body()).getAsJsonObject();
                    if (found.has("xuid")) { xuid = found.get("xuid").getAsString(); break; }
                } else if (lookup.statusCode() >= 500) {
                    return new Entry(State.FAILED, null, now); // server fault, tried again later
                }
                // other answers go on with the next spelling
            }
            // Only a numeric xuid of up to 20 digits is placed into the next URL.
            if (xuid == null || !xuid.matches("[0-9]{1,20}"))
                return new Entry(State.NOT_FOUND, null, now);
            HttpResponse<String> skin = CLIENT.send(request(GEYSER + "/v2/skin/" + xuid),
                    HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            // client errors mean no skin, server errors a failure
            if (skin.statusCode() != 200) return new Entry(skin.statusCode() >= 500
                    ? State.FAILED : State.NO_SKIN, null, now);
            JsonObject body = JsonParser.parseString(skin.body()).getAsJsonObject();
            // The texture id is limited to lowercase hex before it becomes part of the texture URL
            // path.
            if (!body.has("texture_id") || !body.get("texture_id").getAsString().matches("[0-9a-f]{20,80}"))
                return new Entry(State.NO_SKIN, null, now);
            // A missing is_steve counts as the wide model, not slim.
            boolean slim = body.has("is_steve") && !body.get("is_steve").getAsBoolean();
            String url = TEXTURES + "/texture/" + body.get("texture_id").getAsString();
            HttpResponse<byte[]> png = CLIENT.send(request(url), HttpResponse.BodyHandlers.ofByteArray());
            if (png.statusCode() != 200 || png.body().length == 0 || png.body().length > PNG_MAX)
                return new Entry(State.FAILED, null, now);
            // The skin keeps the dotted name, which keep() later stores as the owner.
            return new Entry(State.FOUND, new Skin(name, png.body(), slim), now); // name with its dot
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            return new Entry(State.FAILED, null, now);
        } catch (Exception failed) {
            return new Entry(State.FAILED, null, now);
        }
    }

    private static HttpRequest request(String url) {
        return HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(10)).header("User-Agent", "ChronoKit").GET().build();
    }

    static JsonObject textures(String sessionJson) {
        JsonArray properties = JsonParser.parseString(sessionJson).getAsJsonObject().getAsJsonArray("properties");
        if (properties == null) return null;
        for (JsonElement element : properties) {
            JsonObject property = element.getAsJsonObject();
            if (!"textures".equals(property.get("name").getAsString())) continue;
            // The textures property value is Base64-encoded JSON, and its "textures" object holds
            // SKIN.
            String decoded = new String(Base64.getDecoder().decode(property.get("value").getAsString()), StandardCharsets.UTF_8);
            return JsonParser.parseString(decoded).getAsJsonObject().getAsJsonObject("textures");
        }
        return null;
    }

    /** name: original spelling, url: skin path, slim: slim model, at: taken time. */
    private static final class Kept { String name; String url; boolean slim; long at; }
}
