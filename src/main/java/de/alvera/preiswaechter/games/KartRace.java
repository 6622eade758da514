package de.alvera.preiswaechter.games;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.alvera.labyshim.Laby;
import de.alvera.labyshim.client.component.Component;
import de.alvera.labyshim.client.component.format.NamedTextColor;
import de.alvera.labyshim.client.component.format.TextColor;
import de.alvera.preiswaechter.fabric.GameRelay;
import de.alvera.preiswaechter.kart.Track;
import de.alvera.preiswaechter.v1_21_11.KartDriving;
import de.alvera.preiswaechter.v1_21_11.KartWatch;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.class_1657;
import net.minecraft.class_310;

/**
 * The Gokart lobby, mirrored from the ChronoKit server: commands post to the server, and {@link #tick}
 * polls the lobby and starts the race once it runs.
 */
public final class KartRace {

    /**
     * Poll spacing in millis: 1 s while watching an open lobby, 3 s otherwise or while racing, 10
     * s after the results unless watching.
     */
    private static final long POLL = 1_000;
    private static final long POLL_QUIET = 3_000;
    private static final long POLL_RACING = 3_000;
    private static final long POLL_DONE = 10_000;
    /** After the results, how long before the lobby is left unless the player is watching. */
    private static final long DONE_LEAVE = 600_000;
    /** How often nearby races are looked up while watching. */
    private static final long NEAR_OPEN = 4_000;
    /**
     * With FINISH_WAIT doubling, retries wait 1, 2, 4 and 8 seconds before the fifth and last
     * attempt.
     */
    private static final int FINISH_TRIES = 5;
    private static final long FINISH_WAIT = 1_000;

    /**
     * The lobby mirrored locally - {@code null} when you are in none.
     */
    private static volatile Lobby lobby;
    /** Races of the players around you, refreshed while watching. */
    private static volatile List<Open> nearby = List.of();
    /** A hint, e.g. {@code race is full}, cleared on the next success. */
    private static volatile String note;

    /**
     * Guards against a second request of the same kind while one is still out; cleared in the
     * answer callbacks.
     */
    private static volatile boolean busy;
    private static volatile boolean pollBusy;
    private static volatile boolean nearBusy;
    private static long nextPoll;
    private static long nextNear;
    /** Race and round of the last race that was started, so each start runs only once. */
    private static String startedRace;
    /**
     * -1 so the first running round always counts as new.
     */
    private static int startedRound = -1;
    /** When the lobby was first seen done, in millis. */
    private static long doneSince;
    /** While the player is watching with the camera: faster polling, nearby races looked up, and no
     *  leaving after the results. */
    public static volatile boolean watching;

    private KartRace() {
    }

    /**
     * One player in a lobby or standings.
     */
    public record Driver(String id, String name, int slot, boolean ready, long time, long best, int place) {

        /** Whether the player has a finish time. */
        public boolean finished() {
            // A missing time is read as -1, so 0 is still a finish.
            return time >= 0;
        }
    }

    /**
     * @param race     lobby id
     * @param code     code to join by
     * @param host     host player id
     * @param round    start number of the race
     * @param drivers  the roster
     */
    public record Lobby(String race, String code, String host, String hostName, String trackName, int laps,
                        int seats, boolean near, String weather, boolean items, boolean rain, String state,
                        long start, long seed, int round, List<Driver> drivers, long now) {

        public boolean open() {
            return "open".equals(state);
        }

        public boolean running() {
            return "running".equals(state);
        }

        public boolean done() {
            return "done".equals(state);
        }

        public boolean hostIsMe() {
            return host.equals(GameRelay.me());
        }


        /**
         * The local driver's row, as it currently stands - {@code null} if the roster does not list you.
         */
        public Driver me() {
            String me = GameRelay.me();
            for (Driver d : drivers) {
                if (d.id().equals(me)) {
                    return d;
                }
            }
            return null;
        }

        /** Everyone but the host is ready and at least two on the grid. */
        public boolean allReady() {
            for (Driver d : drivers) {
                if (!d.ready() && !d.id().equals(host)) {
                    return false;
                }
            }
            // Checked after the loop, so a roster of one never counts as ready even if everyone in
            // it is.
            return drivers.size() >= 2;
        }
    }

    /**
     * A race of one of the players in view.
     */
    public record Open(String race, String hostName, String trackName, int laps, int drivers, int seats,
                       boolean running) {
    }

    public static Lobby lobby() {
        return lobby;
    }

    public static List<Open> nearby() {
        return nearby;
    }

    public static String note() {
        return note;
    }

    public static boolean busy() {
        return busy;
    }

    // --- commands that go out ---

    /**
     * Opens a lobby on this track.
     */
    public static void create(String track, String trackName, int laps, int seats, boolean open, String weather,
                              boolean items) {
        Track decoded = Track.decode(track); // no more seats than the track has starting places
        if (decoded != null && !decoded.round()) {
            // At least two places, capped by the track's starting places when asked for 16; round
            // tracks are not capped here.
            int grid = Math.max(2, decoded.starts(16).size());
            if (seats > grid) {
                seats = grid;
                note = "Auf dieser Strecke ist Platz für " + grid + " Karts.";
            }
        }
        JsonObject m = new JsonObject();
        m.addProperty("op", "race-create");
        m.addProperty("track", track);
        m.addProperty("trackName", trackName);
        m.addProperty("laps", laps);
        m.addProperty("seats", seats);
        m.addProperty("open", open ? "near" : "code");
        m.addProperty("weather", weather);
        m.addProperty("items", items);
        send(m, "Das Rennen konnte nicht angelegt werden");
    }

    /**
     * Joins by code or by race id.
     */
    public static void join(String raceOrCode) {
        String value = raceOrCode.trim();
        JsonObject m = new JsonObject();
        m.addProperty("op", "race-join");
        // Up to six characters is sent upper-cased as a code, anything longer lower-cased as a
        // race id.
        if (value.length() <= 6) { // short values are join codes, longer ones race ids
            m.addProperty("code", value.toUpperCase(Locale.ROOT));
        } else {
            m.addProperty("race", value.toLowerCase(Locale.ROOT));
        }
        send(m, "Beitreten ging nicht");
    }

    /**
     * Host kicks a player from the lobby.
     */
    public static void kick(String player) {
        Lobby l = lobby;
        if (l == null) {
            return;
        }
        JsonObject m = race("race-kick", l);
        m.addProperty("player", player);
        send(m, null);
    }

    public static void ready(boolean ready) {
        Lobby l = lobby;
        if (l == null) {
            return;
        }
        JsonObject m = race("race-ready", l);
        m.addProperty("ready", ready);
        send(m, null);
    }

    public static void start() {
        Lobby l = lobby;
        if (l != null) {
            send(race("race-start", l), "Starten ging nicht");
        }
    }

    public static void again() {
        Lobby l = lobby;
        if (l != null) {
            send(race("race-again", l), null);
        }
    }

    /**
     * Leaves the lobby.
     */
    public static void leave() {
        Lobby l = lobby;
        // Cleared locally before the post, so the leave takes effect even if the server never
        // answers; no failure note is kept.
        lobby = null;
        startedRace = null;
        if (l != null) {
            GameRelay.post(race("race-leave", l));
        }
    }

    /**
     * Sends the finish time. Retried a few times with growing waits while the lobby is still running;
     * otherwise the player is told that the time is missing from the result.
     */
    public static void finished(String race, long time, long best) {
        JsonObject m = new JsonObject();
        m.addProperty("op", "race-finish");
        m.addProperty("race", race);
        m.addProperty("time", time);
        m.addProperty("best", best);
        report(m, race, 1, FINISH_WAIT);
    }

    private static void report(JsonObject message, String race, int attempt, long wait) {
        GameRelay.post(message).thenAccept(r -> {
            int status = status(r);
            if (status == 200) {
                take(r);
                return;
            }
            Lobby l = lobby;
            // Only no answer, 503 and 429 are retried, and only while the same race is still
            // running locally; other errors are final.
            boolean retry = (status == 0 || status == 503 || status == 429) && attempt < FINISH_TRIES && l != null
                    && l.race().equals(race) && l.running();
            if (retry) {
                CompletableFuture.delayedExecutor(wait, TimeUnit.MILLISECONDS)
                        .execute(() -> report(message, race, attempt + 1, wait * 2));
            } else {
                class_310.method_1551().execute(() -> say(Component.text(
                        "Dein Ziel kam nicht beim ChronoKit-Server an (" + why(r, status)
                                + "). Im Ergebnis fehlt deine Zeit.",
                        TextColor.color(0xF26A1B))));
            }
        });
    }

    private static JsonObject race(String op, Lobby l) {
        JsonObject m = new JsonObject();
        m.addProperty("op", op);
        m.addProperty("race", l.race());
        return m;
    }

    private static void send(JsonObject message, String failNote) {
        // Only ever cleared when an answer arrives.
        busy = true;
        GameRelay.post(message).thenAccept(r -> {
            busy = false;
            int status = status(r);
            if (status == 200) {
                note = null;
                take(r);
            } else if (failNote != null) {
                // A null failNote keeps failures silent and leaves the previous note.
                note = failNote + ": " + why(r, status);
            }
        });
    }

    /**
     * Maps the API error {@code slug} to chat words, falling back to the bare status when there is none.
     */
    private static String why(JsonObject r, int status) {
        String error = r.has("error") ? r.get("error").getAsString() : "";
        String reason = switch (error) {
            case "full" -> "das Rennen ist voll";
            case "started" -> "das Rennen läuft schon";
            case "code" -> "dieses Rennen gibt es nicht (mehr)";
            case "track" -> "die Strecke ist zu groß";
            case "too often", "limit" -> "nicht so schnell, gleich noch mal";
            case "players", "few" -> "es braucht mindestens 2 Fahrer";
            case "login" -> "die Anmeldung bei Mojang hat nicht geklappt";
            case "kicked" -> "du wurdest aus diesem Rennen genommen";
            case "gone" -> "dieses Rennen gibt es nicht (mehr)";
            case "busy" -> "der Server ist gerade beschäftigt, gleich noch mal";
            case "host" -> "das darf nur der Veranstalter";
            case "state" -> "das geht gerade nicht (das Rennen läuft oder ist vorbei)";
            // -1 stands for a rejected game login, 0 for no answer at all (see status), anything
            // else shows the raw code.
            default -> status == -1 ? "Mojang nimmt die Anmeldung dieses Spiels gerade nicht an (Minecraft einmal neu starten)"
                    : status == 0 ? "der ChronoKit-Server ist nicht erreichbar" : "Fehler " + status;
        };
        return reason;
    }

    /**
     * Polls the lobby, starts driving once the race runs and looks up nearby races while watching.
     */
    public static void tick() {
        class_310 mc = class_310.method_1551();
        // Nothing runs without a player and a world.
        if (mc.field_1724 == null || mc.field_1687 == null) {
            return;
        }
        KartWatch.tick();
        long now = System.currentTimeMillis();
        Lobby l = lobby;
        if (l != null && l.done()) {
            // doneSince 0 means "not yet seen done"; it is reset whenever the lobby is not done,
            // so the ten-minute leave timer restarts per finish.
            if (doneSince == 0) {
                doneSince = now;
            } else if (now - doneSince > DONE_LEAVE && !watching) {
                leave();
                return;
            }
        } else {
            doneSince = 0;
        }
        if (l != null && !pollBusy && now >= nextPoll) {
            // nextPoll is set before the request goes out, so a slow answer does not cause
            // back-to-back polls.
            nextPoll = now + (l.running() ? POLL_RACING : l.done() ? (watching ? POLL_QUIET : POLL_DONE) : (watching ? POLL : POLL_QUIET));
            poll(l.race());
        }
        if (l != null && l.running() && l.me() != null
                && (!l.race().equals(startedRace) || l.round() != startedRound)) {
            startedRace = l.race();
            startedRound = l.round();
            fetchTrackAndGo(l);
        }
        if (watching && !nearBusy && now >= nextNear && (l == null || l.open())) { // only outside a running or finished race
            nextNear = now + NEAR_OPEN;
            lookAround(mc);
        }
    }

    private static void poll(String race) {
        pollBusy = true;
        GameRelay.getLoggingIn("race", race).thenAccept(r -> {
            pollBusy = false;
            Lobby l = lobby;
            // Read before pollBusy-independent handling so a stale answer for a race left
            // meanwhile changes nothing.
            if (l == null || !l.race().equals(race)) {
                return; // left or switched races meanwhile; the old answer is moot
            }
            int status = status(r);
            if (status == 404 || status == 403) { // closed, or we were kicked off
                class_310.method_1551().execute(() -> {
                    // Checked again on the main thread because the lobby may have changed between
                    // the answer and this task.
                    if (lobby != null && lobby.race().equals(race)) {
                        lobby = null;
                        say(Component.text(status == 403 ? "Du bist nicht mehr in diesem Rennen."
                                : "Das Rennen wurde geschlossen.", NamedTextColor.GRAY));
                    }
                });
                return;
            }
            if (status == 200) {
                take(r);
            }
        });
    }

    /**
     * Asks the server for the races of the players in view (at most 64 of them).
     */
    private static void lookAround(class_310 mc) {
        List<String> ids = new ArrayList<>();
        UUID mine = mc.method_1548().method_44717();
        for (class_1657 p : mc.field_1687.method_18456()) {
            // Skips the own player and stops adding after 64 ids, matching the server lookup
            // limit.
            if (p.method_5667().equals(mine) || ids.size() >= 64) {
                continue;
            }
            // Ids go out as 32 lower-case hex digits without dashes.
            ids.add(p.method_5667().toString().replace("-", "").toLowerCase(Locale.ROOT));
        }
        if (ids.isEmpty()) {
            nearby = List.of();
            return;
        }
        nearBusy = true;
        GameRelay.getLoggingIn("races", String.join(",", ids), "running", "1").thenAccept(r -> {
            nearBusy = false;
            if (status(r) != 200 || !r.has("races")) {
                return;
            }
            List<Open> list = new ArrayList<>();
            for (JsonElement e : r.getAsJsonArray("races")) {
                try {
                    JsonObject o = e.getAsJsonObject();
                    list.add(new Open(text(o, "race"), text(o, "hostName"), text(o, "trackName"),
                            number(o, "laps"), number(o, "players"), number(o, "seats"),
                            "running".equals(text(o, "state"))));
                } catch (RuntimeException ignored) {
                }
            }
            class_310.method_1551().execute(() -> nearby = List.copyOf(list));
        });
    }

    /**
     * Fetches the race's track and starts driving on it.
     */
    private static void fetchTrackAndGo(Lobby lobby) {
        GameRelay.getLoggingIn("racetrack", lobby.race()).thenAccept(r -> {
            if (status(r) != 200 || !r.has("track")) {
                class_310.method_1551().execute(() -> say(Component.text(
                        "Die Strecke des Rennens kam nicht an – du fährst nicht mit.",
                        TextColor.color(0xF26A1B))));
                return;
            }
            String encoded = r.get("track").getAsString();
            class_310.method_1551().execute(() -> KartDriving.startRace(lobby, encoded));
        });
    }

    /**
     * Adopts a lobby snapshot from a server response.
     */
    private static void take(JsonObject r) {
        if (status(r) != 200 || (!r.has("lobby") && !r.has("race"))) {
            return;
        }
        // Answers carry the lobby either nested under "lobby" or as the top-level object itself.
        JsonObject o = r.has("lobby") && r.get("lobby").isJsonObject() ? r.getAsJsonObject("lobby") : r;
        Lobby snapshot;
        try {
            snapshot = read(o);
        } catch (RuntimeException ignored) {
            return;
        }
        class_310.method_1551().execute(() -> {
            MimiGames games = MimiGames.get();
            if (games != null) {
                games.serverTime(snapshot.now()); // keep the clock in step with the server
            }
            if ("closed".equals(snapshot.state())) {
                if (lobby != null && lobby.race().equals(snapshot.race())) {
                    lobby = null;
                    say(Component.text("Das Rennen wurde geschlossen.", NamedTextColor.GRAY));
                }
                return;
            }
            // Only drops the lobby when the snapshot is for the race currently mirrored; snapshots
            // of other races without you are ignored.
            if (snapshot.me() == null) { // a lobby without you: we are out (left, or got kicked)
                if (lobby != null && lobby.race().equals(snapshot.race())) {
                    lobby = null;
                    say(Component.text("Du bist nicht mehr in diesem Rennen.", NamedTextColor.GRAY));
                }
                return;
            }
            Lobby before = lobby;
            lobby = snapshot;
            // Results are shown only on the running-to-done change, so later done snapshots do not
            // repeat them.
            if (before != null && before.running() && snapshot.done()) {
                KartDriving.raceResult(snapshot);
            }
        });
    }

    // --- reading ---

    static Lobby read(JsonObject o) {
        List<Driver> drivers = new ArrayList<>();
        if (o.has("players") && o.get("players").isJsonArray()) {
            for (JsonElement e : o.getAsJsonArray("players")) {
                JsonObject p = e.getAsJsonObject();
                drivers.add(new Driver(text(p, "id"), text(p, "name"), number(p, "slot"), flag(p, "ready"),
                        whole(p, "time", -1), whole(p, "best", -1), number(p, "place")));
            }
        }
        return new Lobby(text(o, "race"), text(o, "code"), text(o, "host"), text(o, "hostName"),
                text(o, "trackName"), number(o, "laps"), number(o, "seats"), "near".equals(text(o, "open")),
                text(o, "weather"), flag(o, "items"), flag(o, "rain"), text(o, "state"),
                whole(o, "start", 0), whole(o, "seed", 0), number(o, "round"), List.copyOf(drivers),
                whole(o, "now", System.currentTimeMillis()));
    }

    private static String text(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : "";
    }

    private static int number(JsonObject o, String key) {
        // Narrowed from long, so values beyond int range wrap.
        return (int) whole(o, key, 0);
    }

    private static long whole(JsonObject o, String key, long fallback) {
        return MimiGames.whole(o.get(key), fallback);
    }

    private static boolean flag(JsonObject o, String key) {
        return MimiGames.flag(o.get(key));
    }

    private static int status(JsonObject r) {
        // A missing status is treated as 0, the same as no answer.
        return r.has("_status") ? r.get("_status").getAsInt() : 0;
    }

    /**
     * Shows a chat line with the Gokart prefix.
     */
    static void say(Component message) {
        Laby.labyAPI().minecraft().chatExecutor().displayClientMessage(
                Component.text("[Gokart] ", TextColor.color(0x6FAFC2)).append(message));
    }
}
