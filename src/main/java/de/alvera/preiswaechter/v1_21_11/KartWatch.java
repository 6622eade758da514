package de.alvera.preiswaechter.v1_21_11;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.alvera.labyshim.client.component.Component;
import de.alvera.labyshim.client.component.event.ClickEvent;
import de.alvera.labyshim.client.component.event.HoverEvent;
import de.alvera.labyshim.client.component.format.NamedTextColor;
import de.alvera.labyshim.client.component.format.TextColor;
import de.alvera.preiswaechter.PreiswaechterAddon;
import de.alvera.preiswaechter.fabric.EmoteLink;
import de.alvera.preiswaechter.fabric.GameRelay;
import de.alvera.preiswaechter.fabric.WatchLink;
import de.alvera.preiswaechter.games.MimiGames;
import de.alvera.preiswaechter.kart.KartSession;
import de.alvera.preiswaechter.kart.Race;
import de.alvera.preiswaechter.kart.Rival;
import de.alvera.preiswaechter.kart.Track;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_315;
import net.minecraft.class_3532;
import net.minecraft.class_638;
import net.minecraft.class_746;

/**
 * Zuschauen bei Gokart-Rennen anderer Spieler.
 *
 * Ein Rennen wird entweder live erkannt, weil ein Spieler in der Nähe seine
 * Bahn angesagt hat, oder über seine Rennen-ID aufgerufen. Die Kamera folgt
 * dann dem Führenden, einem gewählten Fahrer oder zeigt die Bahn von oben.
 */
public final class KartWatch {

    private KartWatch() {
    }

    /**
     * Die Blickrichtungen des Zuschauers.
     */
    public enum Mode {
        LEADER("Führender"),
        DRIVER("Fahrer"),
        TOP("Von oben");

        private final String label;

        Mode(String label) {
            this.label = label;
        }

        public String label() {
            return this.label;
        }

        Mode next() {
            return values()[(ordinal() + 1) % values().length];
        }
    }

    /** Wie oft wir unsere eigene Bahn höchstens ansagen. */
    private static final long TELL_EVERY = 8_000L;

    /** Wie lang eine gehörte Ansage gilt, wenn sie nicht erneuert wird. */
    private static final long TOLD_FOR = 25_000L;

    /** Wie nah man einer laufenden Bahn kommen muss, um ihre Ansage zu hören. */
    private static final double NEAR = 96.0;

    /** Zusätzlicher Spielraum, um an der schon gezeigten Bahn zu bleiben. */
    private static final double LEAVE = NEAR * 0.5;

    /** Wie lang ein geöffnetes Rennen schweigen darf, bevor wir es schließen. */
    private static final long SILENT = 20_000L;

    /** Wie lang nach dem Ende aller Fahrer noch zugeschaut wird. */
    private static final long AFTER = 10_000L;

    /** Wie lang eine abgelehnte Bahn nicht erneut angefragt wird. */
    private static final long REFUSED_FOR = 60_000L;

    /** Wie lang Schleichen gehalten werden muss, um die Kamera zu verlassen. */
    private static final long EXIT_HOLD = 600L;

    /** Eine gehörte Ansage einer Bahn, mit ihrer Ecke und Ausdehnung. */
    private record Told(String line, UUID who, int x, int y, int z, int reach, long heardAt) {

        /** Wie weit man von der Mitte dieser Bahn steht. */
        double distance(double x, double z) {
            // The centre is taken as corner plus half the reach on both axes, so the track is
            // treated as a square of side reach; y is ignored.
            return Math.hypot(x - (this.x + this.reach / 2.0), z - (this.z + this.reach / 2.0));
        }
    }

    /** Die gehörten Ansagen ringsum, gehalten bis sie verfallen. */
    private static final Map<String, Told> TOLD = new HashMap<>();

    /** Bahnen, die bis zur jeweiligen Frist nicht angefragt werden. */
    private static final Map<String, Long> REFUSED = new HashMap<>();

    /** Die Bahnen, zu denen schon ein Angebot zum Zuschauen im Chat stand. */
    private static final Set<String> OFFERED = new HashSet<>();

    private static Watch watch;
    private static boolean filming;
    private static Mode mode = Mode.LEADER;
    private static int followed = -1;
    private static class_638 level;

    /** Die Kennung, die wir zuletzt angesagt haben. */
    private static String toldLine;

    private static long toldAt;

    /** Die geglättete Position der Kamera. */
    private static final double[] CAM = new double[3];

    /** Ob die Kamera schon irgendwo ist – von dort fliegt sie nach. */
    private static boolean camKnown;

    /** Wohin der Zuschauer mit der Maus schaut, relativ zur Kamera. */
    private static float lookYaw;
    private static float lookPitch;

    /** Wann zuletzt ein Bild berechnet wurde. */
    private static long lastFrame;

    /** Seit wann Schleichen gehalten wird. */
    private static long shiftSince = -1L;

    private static boolean leftDown;
    private static boolean rightDown;

    private static String note;
    private static long noteUntil;

    /**
     * Das gezeigte Rennen – entweder live erkannt oder über seine Rennen-ID
     * aufgerufen.
     */
    public static final class Watch {

        /** Die Kennung der Bahn, wenn live erkannt. */
        final String line;

        /** Die aufgerufene Rennen-ID. */
        final String race;

        boolean live;
        int x0;
        int y0;
        int z0;

        /** Ob die Bahn schon in der Welt verortet ist. */
        boolean placed;

        Track track;

        /** Ob die Bahn an anderer Stelle liegt als im Original. */
        boolean copy;

        String trackName = "";
        int laps;

        /** Startzeit des Rennens. */
        long start;

        /** Abstand der Rennuhr zur lokalen Uhr. */
        long offset;

        boolean clockKnown;

        final Map<Integer, Rival> rivals = new TreeMap<>();

        /** Der zuletzt verarbeitete Zeitstempel je Fahrer. */
        final Map<Integer, Long> said = new HashMap<>();

        /** Wann die laufende Runde je Fahrer begann, samt allen Rundenzeiten. */
        final Map<Integer, Long> lapStart = new HashMap<>();
        final Map<Integer, List<Long>> lapTimes = new HashMap<>();

        /** Die geglättete Neigung je Fahrer. */
        final Map<Integer, float[]> slopes = new HashMap<>();

        /** Seit wann alle durch sind. */
        long overAt = -1L;

        /** Wann das Zuschauen begann. */
        long openedAt = System.currentTimeMillis();

        long heardAt;

        boolean opened;

        Watch(String line, String race) {
            this.line = line;
            this.race = race;
        }

        public long now() {
            return System.currentTimeMillis() + this.offset;
        }

        public Map<Integer, Rival> rivals() {
            return this.rivals;
        }

        public Track track() {
            return this.track;
        }

        public boolean copy() {
            return this.copy;
        }

        /** Die Fahrer, geordnet: Fertige vorn nach Zielzeit, dann die übrigen nach Strecke. */
        public List<Integer> order() {
            final List<Integer> order = new ArrayList<>(this.rivals.keySet());
            order.sort((a, b) -> {
                final Rival ra = this.rivals.get(a);
                final Rival rb = this.rivals.get(b);
                final boolean fa = ra.finish >= 0;
                final boolean fb = rb.finish >= 0;
                if (fa != fb) {
                    return fa ? -1 : 1;
                }
                if (fa) {
                    return Long.compare(ra.finish, rb.finish);
                }
                // Gesehene vor Ungesehenen, dann nach gefahrener Strecke.
                if (ra.seen != rb.seen) {
                    return ra.seen ? -1 : 1;
                }
                return Double.compare(rb.distance, ra.distance);
            });
            return order;
        }

        public List<Long> lapTimes(int rider) {
            return this.lapTimes.getOrDefault(rider, List.of());
        }
    }

    public static Watch shown() {
        final Watch shown = watch;
        return shown != null && shown.placed ? shown : null;
    }

    /** Ob die Kamera gerade läuft. Beim eigenen Fahren nie. */
    public static boolean filming() {
        return filming && watch != null
                && class_310.method_1551().field_1724 != null
                && !KartDriving.active();
    }

    public static Mode mode() {
        return mode;
    }

    /** Der gewählte Fahrer – -1, wo keiner gewählt ist. */
    public static int followed() {
        return followed;
    }

    static String note() {
        return System.currentTimeMillis() < noteUntil ? note : null;
    }

    /**
     * Wie weit das Halten von Schleichen zum Verlassen der Kamera
     * fortgeschritten ist, von 0 bis 1.
     */
    static float leaving() {
        return shiftSince < 0 ? 0.0f : Math.min(1.0f,
                (System.currentTimeMillis() - shiftSince) / (float) EXIT_HOLD);
    }

    /**
     * Die Kennung einer Bahn aus Rennen und Epoche: die ersten 16 Hex-Zeichen
     * ihres SHA-256.
     */
    public static String line(String race, int epoch) {
        try {
            final byte[] key = MessageDigest.getInstance("SHA-256")
                    .digest((race + ":" + epoch).getBytes(StandardCharsets.UTF_8));
            // 16 hex characters are the first 8 bytes of the 32-byte digest; equal race and epoch
            // always give the same line on every client.
            return HexFormat.of().formatHex(key).substring(0, 16);
        } catch (NoSuchAlgorithmException e) {
            // Callers treat null as "do not announce or look up"; tell() returns early on it.
            return null; // ohne SHA-256 keine Kennung
        }
    }

    /**
     * Sagt die eigene Bahn den Spielern ringsum an, höchstens einmal je
     * {@link #TELL_EVERY}.
     */
    static void tell(KartSession session, String race, int epoch) {
        final long now = System.currentTimeMillis();
        // With toldAt starting at 0 the first call always passes; untell() resets toldAt to 0 so
        // the next tell() sends at once.
        if (now - toldAt < TELL_EVERY) {
            return;
        }
        toldAt = now;

        final PreiswaechterAddon addon = PreiswaechterAddon.get();
        if (addon == null || !addon.configuration().kartLive().get()) {
            return;
        }

        if (session.copy()) {
            return; // Kopien einer Bahn werden nicht angesagt
        }

        final String line = line(race, epoch);
        if (line == null) {
            return;
        }

        final Track track = session.track();
        final JsonObject msg = new JsonObject();
        msg.addProperty("k", line);
        msg.addProperty("kx", track.x0());
        msg.addProperty("ky", track.y0());
        msg.addProperty("kz", track.z0());
        // The larger side of the track, capped at 1000, so the receiver's circle around the corner
        // covers the whole bounding square.
        msg.addProperty("kr", Math.min(1000, Math.max(track.width(), track.depth())));
        EmoteLink.send(msg);
        toldLine = line;
    }

    /** Nimmt die eigene Ansage zurück. */
    static void untell() {
        // Reset even when nothing was announced, so a following tell() is not held back by the
        // rate limit.
        toldAt = 0;
        if (toldLine == null) {
            return; // wir hatten nie angesagt
        }
        toldLine = null;
        final JsonObject msg = new JsonObject();
        msg.addProperty("k", "");
        EmoteLink.send(msg);
    }

    /** Merkt sich die Ansage eines anderen Spielers; eine leere nimmt seine zurück. */
    public static void told(UUID from, JsonObject msg) {
        try {
            final String line = msg.get("k").getAsString();
            if (line.isEmpty()) {
                // An empty key withdraws every line this sender announced, not just one, because
                // it matches entries by sender alone.
                TOLD.values().removeIf(t -> t.who().equals(from));
                return;
            }
            // Only the exact shape produced by line(): 16 lowercase hex characters, no more and no
            // less.
            if (!line.matches("[0-9a-f]{16}")) {
                return; // nur Kennungen aus 16 Hex-Zeichen
            }
            TOLD.put(line, new Told(
                    line,
                    from,
                    msg.get("kx").getAsInt(),
                    msg.get("ky").getAsInt(),
                    msg.get("kz").getAsInt(),
                    Math.max(0, Math.min(1000, msg.get("kr").getAsInt())),
                    System.currentTimeMillis()));
        } catch (RuntimeException ignored) {
            // Unvollständige Ansagen fallen durch.
        }
    }

    public static void tick() {
        final class_310 client = class_310.method_1551();
        final class_746 player = client.field_1724;
        final PreiswaechterAddon addon = PreiswaechterAddon.get();
        if (player == null || client.field_1687 == null || addon == null) {
            return;
        }

        final long now = System.currentTimeMillis();
        // Compared by identity: any new world object, even for the same server, clears what was
        // heard and closes the current watch.
        if (client.field_1687 != level) {
            // Eine neue Welt. Die Bahnen der alten hören wir nicht mehr.
            level = client.field_1687;
            TOLD.clear();
            if (watch != null) {
                end(null);
            }
        }

        // Verfallene Ansagen und abgelaufene Sperren fallen weg.
        TOLD.values().removeIf(t -> now - t.heardAt() > TOLD_FOR);
        // A deadline equal to now still counts as refused for this tick.
        REFUSED.values().removeIf(deadline -> deadline < now);

        final Watch shown = watch;

        if (KartDriving.active()) {
            if (shown != null) {
                end(null); // wer selbst fährt, schaut nicht zu
            }
            return;
        }

        final boolean consented = addon.configuration().kartLive().get();

        if (shown != null) {
            // overAt starts at -1 and is set to a wall-clock time, so > 0 means "everyone is in";
            // the watch then stays AFTER ms longer.
            if (shown.overAt > 0 && now - shown.overAt > AFTER) {
                end(filming ? "Das Rennen ist vorbei." : null);
                return;
            }

            // The latest of opening, last kart message and last link traffic; a fresh watch
            // therefore gets SILENT ms before it can time out.
            final long connectedAt = Math.max(shown.openedAt, Math.max(shown.heardAt, WatchLink.heardAt()));
            // Only applies once the link has opened; a watch still waiting to open never times out
            // here.
            if (shown.opened && now - connectedAt > SILENT) {
                end(filming ? "Vom Rennen kommt nichts mehr." : null);
                return;
            }

            if (shown.overAt < 0 && everyoneIn(shown)) {
                shown.overAt = now;
            }
        }

        // Solange die Kamera läuft, wechseln wir die Bahn nicht.
        if (filming && shown != null) {
            return;
        }

        // Die nächste angesagte Bahn in Reichweite; an der schon gezeigten bleiben
        // wir etwas länger.
        Told best = null;
        if (consented) {
            for (final Told told : TOLD.values()) {
                final double distance = told.distance(player.method_23317(), player.method_23321());
                // The track already shown is kept up to LEAVE blocks further out than a new one is
                // picked up, so standing near the edge does not make it flicker on and off.
                final boolean keep = shown != null && told.line().equals(shown.line) && distance <= told.reach() / 2.0 + NEAR + LEAVE;
                if (distance > told.reach() / 2.0 + NEAR + (keep ? LEAVE : 0.0)) {
                    continue;
                }
                // Gesperrte und eigene Bahnen überspringen.
                if (REFUSED.containsKey(told.line()) || told.who().equals(player.method_5667())) {
                    continue;
                }
                // Ties keep the first one found; HashMap order is not fixed, so equal distances
                // may choose either.
                if (best == null || distance < best.distance(player.method_23317(), player.method_23321())) {
                    best = told;
                }
            }
        }

        if (best == null) {
            // Only live watches end when no track is near; one opened by race ID stays until it
            // ends another way.
            if (shown != null && shown.live) {
                end(null); // aus dem Blickfeld, aus dem Sinn
            }
            return;
        }
        // Same line as already shown: keep the existing connection instead of reconnecting.
        if (shown != null && best.line().equals(shown.line)) {
            return;
        }

        if (shown != null) {
            end(null);
        }
        final Watch entered = new Watch(best.line(), null);
        entered.live = true;
        entered.x0 = best.x();
        entered.y0 = best.y();
        entered.z0 = best.z();
        // The announcement already gives the corner, so kart samples can be placed at once without
        // loading the track.
        entered.placed = true; // die Ecke kommt mit der Ansage
        watch = entered;
        dev("Live: " + best.line() + " Ecke " + best.x() + "," + best.y() + "," + best.z());
        WatchLink.byLine(best.line(), listener(entered));
    }

    /** Ob jeder bekannte Fahrer im Ziel ist oder nicht mehr erwartet wird. */
    private static boolean everyoneIn(Watch watch) {
        // With no known drivers the race is never taken as over, so an empty race ends only
        // through silence.
        if (watch.rivals.isEmpty()) {
            return false;
        }
        final long now = watch.now();
        for (final Rival rival : watch.rivals.values()) {
            // Wer ausgestiegen ist, zu lange schweigt oder nie gesehen wurde, zählt nicht mehr.
            final boolean gone = rival.finish == -2
                    || (rival.seen ? now - rival.heardAt() > 8_000 : now - watch.start > 15_000);
            if (rival.finish < 0 && !gone) {
                return false;
            }
        }
        return true;
    }

    /**
     * Startet die Kamera für das gezeigte Rennen oder ruft ein Rennen über seine
     * ID auf.
     */
    public static void film(String race) {
        final class_310 client = class_310.method_1551();
        if (client.field_1724 == null) {
            return;
        }
        if (KartDriving.active()) {
            show("Du fährst gerade selbst.");
            return;
        }

        final Watch shown = watch;
        if (race == null) {
            if (shown == null) {
                say(Component.text("Gerade läuft hier kein Rennen in deiner Nähe.", NamedTextColor.GRAY));
                return;
            }
            startCamera();
            return;
        }

        // Schon verbunden.
        if (shown != null && race.equals(shown.race)) {
            startCamera();
            return;
        }

        if (shown != null) {
            end(null);
        }
        final Watch watch = new Watch(null, race);
        KartWatch.watch = watch;
        startCamera();
        show("Zuschauen: das Rennen kommt …");

        final String ask = race;
        WatchLink.byRace(race, listener(watch));

        // Die Strecke laden und in der Welt verorten.
        GameRelay.getLoggingIn("racetrack", ask).thenAccept(reply -> {
            // A missing _status counts as 0 and is rejected; only a 200 reply carrying a track is
            // used.
            final String make = (reply.has("_status") ? reply.get("_status").getAsInt() : 0) == 200 && reply.has("track")
                    ? reply.get("track").getAsString()
                    : null;

            // The result is applied on the client thread, because the watch and world are only
            // touched there.
            client.execute(() -> {
                // Identity check: if the user switched or ended in the meantime, this late reply
                // must not change the newer watch.
                if (KartWatch.watch != watch) {
                    return; // weitergeschaltet, bevor die Antwort kam
                }
                final Track crude = make == null ? null : Track.decode(make);
                if (crude == null) {
                    end("Die Strecke des Rennens kam nicht an.");
                    return;
                }

                final Track[] placed = new Track[1];
                final double[] origin = KartDriving.place(crude, placed);
                if (origin == null) {
                    end("Diese Bahn liegt nicht hier.");
                    return;
                }
                placed[0].prepareLine();
                watch.track = placed[0];
                // A non-zero offset from place() means the track was found somewhere other than
                // its stored position.
                watch.copy = origin[0] != 0 || origin[1] != 0 || origin[2] != 0;
                watch.x0 = placed[0].x0();
                watch.y0 = placed[0].y0();
                watch.z0 = placed[0].z0();
                watch.placed = true;
            });
        });
    }

    /**
     * The camera starts again from scratch: next frame jumps straight to position, the look offset
     * resets, and any exit hold is cleared.
     */
    private static void startCamera() {
        filming = true;
        camKnown = false;
        lookYaw = 0;
        lookPitch = 0;
        shiftSince = -1;

        // Ohne den gewählten Fahrer zurück zum Führenden.
        if (mode == Mode.DRIVER && (watch == null || !watch.rivals.containsKey(followed))) {
            mode = Mode.LEADER;
        }
        // Das Gokart-Menü schließen, damit man die Kamera sieht.
        final class_310 client = class_310.method_1551();
        if (client.field_1755 instanceof GokartScreen) {
            client.method_1507(null);
        }
    }

    /** Beendet die Kamera; ein live erkanntes Rennen bleibt verbunden. */
    public static void stopCamera() {
        filming = false;
        camKnown = false;
        shiftSince = -1;
        // A watch opened by race ID exists only for the camera, so stopping the camera also closes
        // it; a live one stays connected.
        if (watch != null && !watch.live) {
            end(null);
        }
    }

    /** Schließt das Rennen und sperrt eine live erkannte Bahn für eine Weile. */
    private static void end(String why) {
        final Watch gone = watch;
        dev("Ende: " + why + " (" + (gone == null ? "-" : gone.line + "/" + gone.race) + ")");
        watch = null;
        filming = false;
        camKnown = false;
        WatchLink.close();

        // Nach dem Ende des Rennens länger, damit die Bahn nicht gleich wieder aufgeht.
        if (gone != null && gone.line != null && gone.live) {
            // After a finished race the line is refused for 25 s, otherwise for 5 s, so the next
            // tick does not open the same track again right away.
            REFUSED.put(gone.line, System.currentTimeMillis() + (gone.overAt > 0 ? 25_000 : 5_000));
        }

        if (why != null) {
            show(why);
        }
    }

    private static WatchLink.Listener listener(Watch watch) {
        return new WatchLink.Listener() {
            @Override
            public void opened(JsonObject meta) {
                // Callbacks from a link that has since been replaced are ignored.
                if (KartWatch.watch != watch) {
                    return;
                }
                watch.opened = true;
                watch.trackName = text(meta, "trackName");
                watch.laps = (int) MimiGames.whole(meta.get("laps"), 0);
                watch.start = MimiGames.whole(meta.get("start"), 0);

                if (meta.has("now")) {
                    // Offset = server time minus local time, so Watch.now() gives race time;
                    // without "now" the earlier offset is kept.
                    watch.offset = MimiGames.whole(meta.get("now"), System.currentTimeMillis()) - System.currentTimeMillis();
                }

                final JsonElement players = meta.get("players");
                if (players != null && players.isJsonArray()) {
                    for (final JsonElement e : players.getAsJsonArray()) {
                        try {
                            final JsonObject p = e.getAsJsonObject();
                            final int slot = p.get("slot").getAsInt();
                            final Rival rival = new Rival(text(p, "name"), watch.start);
                            rival.live(true);
                            final JsonElement time = p.get("time");
                            final long finish = time != null && !time.isJsonNull() ? MimiGames.whole(time, Long.MIN_VALUE) : Long.MIN_VALUE;
                            // Map to the finish codes: a flagged "left" or time -1 becomes -2
                            // (gone), a non-negative time is the finish, anything else is -1
                            // (still driving).
                            rival.finish = MimiGames.flag(p.get("left")) || finish == -1 ? -2 : finish >= 0 ? finish : -1;
                            watch.rivals.put(slot, rival);
                            // Every lap is measured from the race start until lapDone() moves it
                            // on.
                            watch.lapStart.put(slot, watch.start);
                        } catch (RuntimeException ignored) {
                            // Fehlerhafte Einträge überspringen.
                        }
                    }
                }

                // Live erkannt: einmal zum Zuschauen einladen.
                if (watch.live && !filming && OFFERED.add(watch.line)) {
                    say(Component.text("Hier läuft ein Gokart-Rennen auf „" + watch.trackName + "“ · "
                            + watch.rivals.size() + " Fahrer. ", NamedTextColor.WHITE)
                            .append(button("[Zuschauen]", "/gokart zuschauen", "Die Kamera fliegt mit")));
                }
            }

            @Override
            public void heard(JsonObject msg) {
                // Samples are relative to the corner, so they are dropped until the watch is
                // placed.
                if (KartWatch.watch != watch || !watch.placed) {
                    return;
                }
                heardKart(watch, msg);
            }

            @Override
            public void clock(long offset) {
                if (KartWatch.watch == watch) {
                    watch.offset = offset;
                    watch.clockKnown = true;
                }
            }

            @Override
            public void refused(String why) {
                if (KartWatch.watch != watch) {
                    return;
                }
                if (watch.line != null) {
                    REFUSED.put(watch.line, System.currentTimeMillis() + REFUSED_FOR);
                }
                final String say = switch (why) {
                    case "full" -> "Bei diesem Rennen schauen schon zu viele zu.";
                    case "not yours" -> "Diesem Rennen kann man nicht zuschauen.";
                    case "state", "gone" -> "Das Rennen ist schon vorbei.";
                    case "offline" -> "Der ChronoKit-Server ist nicht erreichbar.";
                    default -> "Zuschauen geht gerade nicht.";
                };
                end(filming ? say : null);
            }
        };
    }

    private static void heardKart(Watch watch, JsonObject msg) {
        final int slot = (int) MimiGames.whole(msg.get("s"), -1);
        // Only slots 0..15 are accepted; anything else, including a missing "s" (-1), is ignored.
        if (slot < 0 || slot > 15) {
            return;
        }

        Rival rival = watch.rivals.get(slot);
        if (rival == null) {
            // A driver first heard through a kart message gets a name from the slot, shown
            // counting from 1, e.g. slot 0 becomes "Fahrer 1".
            rival = new Rival("Fahrer " + (slot + 1), watch.start);
            rival.live(true);
            watch.rivals.put(slot, rival);
        }

        // Ohne Zeitstempel wissen wir nicht, wohin mit der Meldung.
        final long t = MimiGames.whole(msg.get("t"), Long.MIN_VALUE);
        if (t == Long.MIN_VALUE) {
            return;
        }
        watch.heardAt = System.currentTimeMillis();

        final List<Rival.Sample> incoming = new ArrayList<>();
        final JsonElement track = msg.get("q");
        if (track != null && track.isJsonPrimitive()) {
            // Gepackte Proben sind relativ zur Ecke der Bahn.
            for (final Rival.Sample s : Rival.decode(track.getAsString())) {
                // Samples are shifted from track-relative to world coordinates, e.g. x 5 with
                // corner x0 100 becomes 105.
                incoming.add(new Rival.Sample(s.time(), s.x() + watch.x0, s.y() + watch.y0,
                        s.z() + watch.z0, s.yaw(), s.drift(), s.distance(), s.pitch()));
            }
        }

        // Ohne Proben die einzelne Position nehmen.
        if (incoming.isEmpty()) {
            final double px = MimiGames.real(msg.get("x"), Double.NaN);
            final double py = MimiGames.real(msg.get("y"), Double.NaN);
            final double pz = MimiGames.real(msg.get("z"), Double.NaN);
            if (Double.isNaN(px) || Double.isNaN(py) || Double.isNaN(pz)) {
                return;
            }
            incoming.add(new Rival.Sample(t, px + watch.x0, py + watch.y0, pz + watch.z0,
                    (float) MimiGames.real(msg.get("r"), 0.0), MimiGames.whole(msg.get("d"), 0) == 1,
                    MimiGames.real(msg.get("p"), 0.0)));
        }
        // Positions are passed on even for out-of-order messages; only lap and finish below are
        // limited to newer timestamps.
        rival.news(incoming, watch.now());

        // Ältere Meldungen ändern Runde und Ziel nicht mehr.
        final long previous = watch.said.getOrDefault(slot, Long.MIN_VALUE);
        // Equal timestamps still pass, so a repeated message may update the lap or finish again.
        if (t < previous) {
            return;
        }
        watch.said.put(slot, t);

        // Clamped to 1..99; a missing "l" keeps the driver's current lap.
        int lap = (int) Math.max(1, Math.min(99, MimiGames.whole(msg.get("l"), rival.lap)));
        long finish = MimiGames.whole(msg.get("f"), rival.finish);

        // A lap is closed only when a previous message exists, so the first message never counts
        // as a finished lap.
        if (previous != Long.MIN_VALUE && lap > rival.lap) {
            lapDone(watch, slot, t);
        } else if (previous == Long.MIN_VALUE && lap > 1) {
            // Wir schalten mitten im Lauf hinzu – diese Runde ist uns entgangen, gezählt wird ab jetzt.
            watch.lapStart.remove(slot);
        }
        if (finish >= 0 && rival.finish < 0) {
            // Finish is relative to the race start, so the final lap ends at start + finish, e.g.
            // 1000 + 62000 = 63000.
            lapDone(watch, slot, watch.start + finish);
        }
        rival.lap = lap;
        rival.finish = finish;
        rival.gliding = MimiGames.whole(msg.get("g"), 0) == 1;
        rival.tricking = MimiGames.whole(msg.get("k"), 0) == 1;
    }

    /** Schließt die laufende Runde eines Fahrers ab und beginnt die nächste. */
    private static void lapDone(Watch watch, int slot, long when) {
        final Long began = watch.lapStart.get(slot);
        // Lap times of zero or less are dropped; a missing start (a lap joined midway) records
        // nothing.
        if (began != null && when > began) {
            watch.lapTimes.computeIfAbsent(slot, k -> new ArrayList<>()).add(when - began);
        }
        watch.lapStart.put(slot, when);
    }

    /* ══════════════════════════════════════════════════════════════════════ *
     * Die Kamera
     * ══════════════════════════════════════════════════════════════════════ */

    /** Schiebt alle Fahrer auf die aktuelle Zeit und glättet ihre Neigung. */
    public static void frame() {
        final Watch watch = KartWatch.watch;
        if (watch == null || !watch.placed) {
            return;
        }
        final long now = watch.now();
        for (final Map.Entry<Integer, Rival> entry : watch.rivals.entrySet()) {
            final Rival rival = entry.getValue();
            final boolean was = rival.seen;
            // The old position is saved before at() moves the driver, so the slope comes from the
            // step of this frame.
            final double ox = rival.x, oy = rival.y, oz = rival.z;
            rival.at(now);
            if (!was) {
                continue; // wer eben erst erschien, hat noch keine alte Position
            }

            // Neigung aus der Steigung, gedämpft und begrenzt.
            final double run = Math.hypot(rival.x - ox, rival.z - oz);
            final float[] slope = watch.slopes.computeIfAbsent(entry.getKey(), k -> new float[1]);
            // Steps below 0.02 give a noisy angle and steps of 3 or more are jumps; the slope only
            // changes in between.
            if (run > 0.02 && run < 3.0) {
                // A 0.8 gain clamped to ±25°: a 45° climb yields 36, which is capped at 25.
                final float want = (float) class_3532.method_15350(
                        Math.toDegrees(Math.atan2(rival.y - oy, run)) * 0.8, -25, 25);
                // Moves a quarter of the way to the target each frame, e.g. from 0 towards 20
                // gives 5, then 8.75.
                slope[0] += (want - slope[0]) * 0.25f;
            }
        }
    }

    /** Die geglättete Neigung eines Fahrers. */
    static float slope(int rider) {
        final Watch watch = KartWatch.watch;
        final float[] v = watch == null ? null : watch.slopes.get(rider);
        return v == null ? 0.0f : v[0];
    }

    /** Dreht den Blick mit der Maus. */
    public static void look(double yaw, double pitch) {
        lookYaw += (float) yaw;
        // Looking up and down is kept between -30 and 50.
        lookPitch = class_3532.method_15363(lookPitch + (float) pitch, -30, 50);
    }

    /** Der Fahrer, dem die Kamera gerade folgt – -1, wo keiner ist. */
    static int followedNow() {
        final Watch watch = KartWatch.watch;
        return watch == null ? -1 : target(watch);
    }

    static boolean over(Watch watch) {
        return watch.overAt > 0;
    }

    static String trackName(Watch watch) {
        return watch.trackName;
    }

    static int laps(Watch watch) {
        return watch.laps;
    }

    /** Wem die Kamera folgt. */
    private static int target(Watch watch) {
        // Im Fahrer-Modus bleibt der gewählte Fahrer, solange er gesehen wird.
        if (mode == Mode.DRIVER && watch.rivals.containsKey(followed) && watch.rivals.get(followed).seen) {
            return followed;
        }

        // Sonst der vorderste Gesehene, der noch fährt.
        for (final int slot : watch.order()) {
            final Rival rival = watch.rivals.get(slot);
            if (rival.seen && rival.finish < 0) {
                return slot;
            }
        }
        // Alle im Ziel: der vorderste Gesehene.
        for (final int slot : watch.order()) {
            if (watch.rivals.get(slot).seen) {
                return slot;
            }
        }
        return -1;
    }

    /**
     * Wohin die Kamera gehört und wohin sie schaut.
     *
     * @return x, y, z, yaw, pitch, roll – oder null, wenn keine Kamera läuft.
     */
    public static double[] camera() {
        final Watch watch = KartWatch.watch;
        if (!filming() || watch == null) {
            return null;
        }
        final long now = System.currentTimeMillis();
        // The first frame uses dt 0; longer gaps count as at most 0.1 s so the camera does not
        // jump after a stall.
        final float dt = lastFrame == 0 ? 0.0f : Math.min(0.1f, (now - lastFrame) / 1000.0f);
        lastFrame = now;

        final class_746 player = class_310.method_1551().field_1724;
        final int target = watch.placed ? target(watch) : -1;

        final double[] aim; // der Punkt, auf den wir schauen
        final double[] seat; // wo die Kamera sitzt

        if (mode == Mode.TOP || target < 0) {
            final double[] eye = middle(watch, player);
            // Height is two thirds of the larger side, kept between 18 and 200, e.g. a 120-wide
            // track gives 79.2.
            final double altitude = class_3532.method_15350((watch.track == null
                    ? 48.0
                    : Math.max(watch.track.width(), watch.track.depth())) * 0.66, 18, 200);
            // The camera sits slightly off centre (18% of the height) so the view is not straight
            // down; lookYaw turns it around the middle.
            final double tilt = altitude * 0.18;
            final double spin = Math.toRadians(lookYaw);
            aim = new double[]{eye[0], eye[1], eye[2]};
            seat = new double[]{eye[0] + Math.sin(spin) * tilt, eye[1] + altitude, eye[2] - Math.cos(spin) * tilt};
        } else {
            final Rival rival = watch.rivals.get(target);
            final double heading = Math.toRadians(rival.yaw + lookYaw);
            // Knapp hinter und über dem Fahrer.
            final double dx = -Math.sin(heading);
            final double dz = Math.cos(heading);
            final double back = 3.6;
            // Looking up or down raises or lowers the chase camera, e.g. pitch 24 puts it 4.5
            // blocks above the driver.
            final double up = 2.5 + lookPitch / 12.0;
            aim = new double[]{rival.x, rival.y + 0.6, rival.z};
            seat = new double[]{rival.x - dx * back, rival.y + up, rival.z - dz * back};
        }

        // Beim ersten Bild direkt hinspringen.
        if (!camKnown) {
            System.arraycopy(seat, 0, CAM, 0, 3);
            camKnown = true;
        } else {
            // Sonst weich nachführen, von oben träger.
            final double gain = 1.0 - Math.exp(-dt * (mode == Mode.TOP ? 3 : 10));
            for (int i = 0; i < 3; i++) {
                CAM[i] += (seat[i] - CAM[i]) * gain;
            }
        }

        final double dx = aim[0] - CAM[0];
        final double dy = aim[1] - CAM[1];
        final double dz = aim[2] - CAM[2];
        // Yaw and pitch point from the smoothed camera to the aim, so the view keeps the target
        // centred even while the camera lags behind.
        final double yaw = Math.toDegrees(Math.atan2(-dx, dz));
        final double pitch = -Math.toDegrees(Math.atan2(dy, Math.hypot(dx, dz)));
        // Pitch stops short of ±90 so the look direction never becomes straight up or down.
        return new double[]{CAM[0], CAM[1], CAM[2], yaw, class_3532.method_15350(pitch, -89.9, 89.9), 0.0};
    }

    /** Die Mitte der Bahn, ersatzweise die Position des Spielers. */
    private static double[] middle(Watch watch, class_746 player) {
        if (watch.track != null) {
            return new double[]{
                    watch.track.x0() + watch.track.width() / 2.0,
                    watch.track.y0() + 1,
                    watch.track.z0() + watch.track.depth() / 2.0};
        }
        // Without a loaded track, the announced square is used, with its centre worked out the
        // same way as in Told.distance.
        for (final Told told : TOLD.values()) {
            if (told.line().equals(watch.line)) {
                return new double[]{told.x() + told.reach() / 2.0, told.y() + 1, told.z() + told.reach() / 2.0};
            }
        }
        return new double[]{player.method_23317(), player.method_23318(), player.method_23321()};
    }

    /* ══════════════════════════════════════════════════════════════════════ *
     * Tasten
     * ══════════════════════════════════════════════════════════════════════ */

    /**
     * Nimmt die Tasten, solange die Kamera läuft: Perspektive wechselt den Modus,
     * links und rechts wählen den Fahrer, langes Schleichen verlässt die Kamera.
     * Die übrigen Spieltasten werden verschluckt.
     */
    public static void keys(class_315 options) {
        if (!filming()) {
            shiftSince = -1;
            return;
        }

        // Every buffered press of the perspective key moves one mode on, so several quick presses
        // skip ahead.
        while (options.field_1824.method_1436()) {
            mode = mode.next();
            if (mode == Mode.DRIVER && !watch.rivals.containsKey(followed)) {
                followed = target(watch);
            }
            lookYaw = 0;
            lookPitch = 0;
            show("Kamera: " + mode.label() + (mode == Mode.DRIVER ? " · " + name(followed) : ""));
        }

        for (final class_304 key : new class_304[]{
                options.field_1886, options.field_1904, options.field_1871, options.field_1869, options.field_1831, options.field_1822
        }) {
            while (key.method_1436()) {
                // aufgestaute Klicks verwerfen
            }
            // Held movement keys are released too, so the player does not keep walking under the
            // camera.
            key.method_23481(false);
        }
        for (final class_304 key : options.field_1852) {
            while (key.method_1436()) {
                // aufgestaute Klicks verwerfen
            }
        }

        // Left and right only count while no screen is open, so typing in a menu does not switch
        // drivers.
        final boolean open = class_310.method_1551().field_1755 == null;
        final boolean left = open && options.field_1913.method_1434();
        final boolean right = open && options.field_1849.method_1434();

        // Nur beim Drücken wechseln, nicht solange die Taste gehalten wird.
        if ((left && !leftDown) || (right && !rightDown)) {
            // If both are pressed at once, right wins.
            choose(right ? 1 : -1);
        }
        leftDown = left;
        rightDown = right;

        final boolean held = class_310.method_1551().field_1755 == null
                && options.field_1832.method_1434();
        if (!held) {
            shiftSince = -1;
            return;
        }
        final long now = System.currentTimeMillis();
        // The first tick of holding only records the start; the camera is left on the first tick
        // after EXIT_HOLD.
        if (shiftSince < 0) {
            shiftSince = now;
            return;
        }
        if (now - shiftSince <= EXIT_HOLD) {
            return;
        }
        shiftSince = -1;

        stopCamera();
        show("Zurück bei dir.");
    }

    /** Stellt die Blickrichtung per Befehl ein. */
    public static void view(String which) {
        mode = switch (which) {
            case "fahrer" -> Mode.DRIVER;
            case "oben" -> Mode.TOP;
            default -> Mode.LEADER;
        };
        final Watch watch = KartWatch.watch;
        if (mode == Mode.DRIVER && watch != null && !watch.rivals.containsKey(followed)) {
            followed = target(watch);
        }
    }

    private static void choose(int step) {
        final Watch watch = KartWatch.watch;
        if (watch == null || watch.rivals.isEmpty()) {
            return;
        }
        final List<Integer> order = watch.order();
        // With no chosen driver in the order, the count starts at the first place.
        final int at = order.indexOf(mode == Mode.DRIVER ? followed : target(watch));
        // floorMod wraps both ways, e.g. step -1 from place 0 of 4 goes to place 3.
        final int next = order.get(Math.floorMod((at < 0 ? 0 : at) + step, order.size()));
        followed = next;
        mode = Mode.DRIVER;

        camKnown = camKnown && Math.abs(step) > 0;
        lookYaw = 0;
        show("Kamera: " + name(next));
    }

    private static String name(int rider) {
        final Watch watch = KartWatch.watch;
        final Rival rival = watch == null ? null : watch.rivals.get(rider);
        return rival == null ? "?" : rival.name;
    }

    private static void dev(String line) {
    }

    /** Gibt den Zustand des gezeigten Rennens als Diagnose aus. */
    public static void devInfo() {
        final Watch watch = KartWatch.watch;
        if (watch == null) {
            dev("kein Rennen");
            return;
        }
        final StringBuilder sb = new StringBuilder("now=" + watch.now() + " heard=" + watch.heardAt);
        for (final Map.Entry<Integer, Rival> entry : watch.rivals.entrySet()) {
            final Rival r = entry.getValue();
            sb.append(String.format(Locale.ROOT, " | %d %s seen=%s %.1f,%.1f,%.1f lap=%d fin=%d delay=%d",
                    entry.getKey(), r.name, r.seen, r.x, r.y, r.z, r.lap, r.finish, r.delay()));
        }
        dev(sb.toString());
    }

    /* ══════════════════════════════════════════════════════════════════════ *
     * Kleines
     * ══════════════════════════════════════════════════════════════════════ */

    private static void show(String message) {
        note = message;
        noteUntil = System.currentTimeMillis() + 2500;
    }

    private static String text(JsonObject o, String key) {
        final JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : "";
    }

    private static Component button(String label, String command, String hover) {
        return Component.text(label, TextColor.color(0x3ddc84))
                .clickEvent(ClickEvent.runCommand(command))
                .hoverEvent(HoverEvent.showText(Component.text(hover)));
    }

    static void say(Component message) {
        KartDriving.say(message);
    }

    static long elapsed(Watch watch) {
        return watch.now() - watch.start;
    }

    static String clock(long ms) {
        return Race.clock(ms);
    }
}
