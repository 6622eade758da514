package de.alvera.preiswaechter.fabric;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.alvera.preiswaechter.DataFolder;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;

/**
 * The account ban. A ban seen from the server switches the online parts off
 * and is remembered per account in a file, so the next start can stay off
 * without asking. A lift removes the account from the file again.
 */
public final class Sperre {

    private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(8)).build();

    private static volatile boolean active, told, asked;

    private Sperre() { }

    /**
     * Admin commands for the chat.
     */
    public interface Admin {
        /** Commands that take no target. */
        List<String> words();

        /** Card text per command. */
        Map<String, String> texts();

        /** The admin block of the help text. */
        List<String[]> help();

        /** Runs a command with the rest of the line. */
        void run(String word, String rest);
    }

    private static Admin admin;

    public static synchronized Admin admin() {
        return admin;
    }

    public static boolean active() {
        return active;
    }

    /**
     * True if this account carries a ban remembered from a former start;
     * the ban is then active right away.
     */
    public static boolean remembered() {
        // Reads the file on each call; accounts in it that do not match 32 lowercase hex are
        // ignored.
        if (accounts().contains(me())) {
            active = true;
            // told is set so hit() later in this session prints no second ban message.
            told = true; // already told when the ban was first seen
            return true;
        }
        return false;
    }

    /** Called when the server answers with a ban. */
    public static void hit() {
        // Only the first hit of a session clears the token, shuts the emote link and writes the
        // file; later hits change nothing.
        boolean first = !active;
        active = true;
        if (first) {
            GameRelay.forget();
            EmoteLink.shutdown(0);
            remember(true); // a new ban, write it once
        }
        if (!told) {
            told = true;
            say("ChronoKit ist für dein Konto gesperrt. Die Online-Teile sind ab jetzt aus, ab dem nächsten Start bleibt ChronoKit ganz aus.");
        }
    }

    /**
     * A ban answer is a 403 whose body contains "banned".
     */
    static boolean says(int status, String body) {
        // Matches the quoted word, so a body with banned only unquoted does not count.
        return status == 403 && body != null && body.contains("\"banned\"");
    }

    /**
     * Once per session, when a world is joined: asks the server whether the
     * account is banned. No answer changes nothing.
     */
    public static void onJoin(boolean crash) {
        if (asked) return;
        // asked is set before the request so joins during it do not ask twice.
        asked = true;
        String me = me();
        CompletableFuture.runAsync(() -> {
            Boolean truth = ask(me);
            // Failure clears asked, so the next world join asks again.
            if (truth == null) asked = false;   // no answer, the next join asks again
            else if (truth) { hit(); }
            else if (active) {
                active = false;
                remember(false); // lifted, drop the account from the file
                say(crash
                    ? "Deine Sperre bei ChronoKit ist aufgehoben."
                    : "Deine Sperre bei ChronoKit ist aufgehoben. Starte Minecraft neu, dann läuft ChronoKit wieder.");
            }
        });
    }

    /** Yes, no and no idea: true, false, null. */
    private static Boolean ask(String me) {
        try {
            HttpResponse<String> r = CLIENT.send(
                HttpRequest.newBuilder(URI.create(GameRelay.SERVER + "?banned=" + me))
                    .timeout(Duration.ofSeconds(10)).header("User-Agent", "ChronoKit").GET().build(),
                HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            if (r.statusCode() != 200) return null;
            JsonObject json = JsonParser.parseString(r.body()).getAsJsonObject();
            // A 200 without a banned key counts as no answer.
            return json.has("banned") ? json.get("banned").getAsBoolean() : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static String me() {
        return GameRelay.me();
    }

    /** One account per line, in the data folder. */
    private static Path file() {
        return DataFolder.locate(FabricLoader.getInstance().getGameDir())
            .resolve("gesperrt.txt");
    }

    private static Set<String> accounts() {
        Set<String> out = new LinkedHashSet<>();
        try {
            Path file = file();
            if (Files.isRegularFile(file)) {
                for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                    // only 32 hex characters count as an account, anything else is skipped
                    if (line.trim().matches("[0-9a-f]{32}")) { out.add(line.trim()); }
                }
            }
        } catch (Exception e) { }
        return out;
    }

    /**
     * add means write the ban, remove means drop it. The file disappears with
     * the last lifted account.
     */
    private static synchronized void remember(boolean add) {
        Set<String> all = accounts();
        // Writes only when the set changed, so repeat calls do not touch the file.
        if (!(add ? all.add(me()) : all.remove(me()))) return; // already as wanted, no write
        try {
            Path file = file();
            // An empty set deletes the file instead of writing an empty one.
            if (all.isEmpty()) { Files.deleteIfExists(file); }
            else {
                Files.createDirectories(file.getParent());
                Files.writeString(file, String.join("\n", all) + "\n", StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            // ignored
        }
    }

    private static void say(String text) {
        class_310 mc = class_310.method_1551();
        mc.execute(() -> mc.field_1705.method_1743().method_1812(class_2561.method_43470("ChronoKit » ")
            .method_54663(0x3DE0FF)
            .method_10852(class_2561.method_43470(text).method_27692(class_124.field_1080))));
    }
}
