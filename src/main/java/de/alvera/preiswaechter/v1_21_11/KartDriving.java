/*
 * Runs one kart session on the client at a time, either solo, as a duel against one rival, or as a
 * shared race with several drivers, and scans tracks out of the world. begin fills the static
 * per-run state and end clears it, while frame is called every rendered frame: it turns keys into
 * Kart.Input, steps the session, streams its own position through KartLink and decides when the
 * run stops. Positions that arrive through rival() and heard() go through news, which converts
 * them from track-local to world coordinates and hands them to Rival objects. camera() builds each
 * frame's view from standardView and blends it into a loop camera in loopView. scan and scanTick
 * read and save tracks, and the other commands report through the say and button chat helpers.
 */
package de.alvera.preiswaechter.v1_21_11;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.alvera.labyshim.Laby;
import de.alvera.labyshim.client.component.Component;
import de.alvera.labyshim.client.component.event.ClickEvent;
import de.alvera.labyshim.client.component.event.HoverEvent;
import de.alvera.labyshim.client.component.format.NamedTextColor;
import de.alvera.labyshim.client.component.format.TextColor;
import de.alvera.preiswaechter.PreiswaechterAddon;
import de.alvera.preiswaechter.fabric.GameRelay;
import de.alvera.preiswaechter.fabric.KartLink;
import de.alvera.preiswaechter.games.KartRace;
import de.alvera.preiswaechter.games.KartRecords;
import de.alvera.preiswaechter.games.MimiGames;
import de.alvera.preiswaechter.kart.Ghost;
import de.alvera.preiswaechter.kart.Kart;
import de.alvera.preiswaechter.kart.KartSession;
import de.alvera.preiswaechter.kart.KartTracks;
import de.alvera.preiswaechter.kart.Race;
import de.alvera.preiswaechter.kart.Rival;
import de.alvera.preiswaechter.kart.Surface;
import de.alvera.preiswaechter.kart.Track;
import de.alvera.preiswaechter.kart.TrackScanner;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.class_1132;
import net.minecraft.class_124;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2902;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_315;
import net.minecraft.class_3218;
import net.minecraft.class_3532;
import net.minecraft.class_3675;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_5321;
import net.minecraft.class_638;
import net.minecraft.class_746;

import org.lwjgl.glfw.GLFW;

/**
 * Eine Gokart-Fahrt: allein, im Duell oder im geteilten Rennen.
 *
 * <p>Haelt die laufende Sitzung, liest die Eingaben, sendet die eigene Stellung, nimmt die
 * der anderen auf und fuehrt die Kamera. Der Gokart-Screen ruft nur auf und zeichnet.
 */
public final class KartDriving {

    static final float DRIVER = 0.36f;
    static final int MINE = 0xE0353F;
    static final int THEIRS = 0x2F6FD8;

    /** Der Geist. */
    static final int GHOST = 0xE8F4FF;

    /** Wie lange Shift gehalten werden muss, um auszusteigen. */
    static final long EXIT_HOLD = 900;

    /** Wie lange das Endbild einer Einzelfahrt nach dem Ziel stehen bleibt. */
    private static final long SHOW_END = 9000;

    /** Bis zu dieser Entfernung zur Startlinie wird auf der echten Bahn gefahren. */
    private static final double NEAR = 48;

    static final boolean COPIES_ON_SERVERS = true;

    /**
     * Chat text shown by drive, startDuel and startRace when place(Track, Track[]) yields no
     * offset for the track.
     */
    private static final String NOT_HERE = "Diese Bahn liegt nicht hier. Auf Servern fahrt"
            + " ihr nur Bahnen, die dort gebaut sind: stellt euch an ihre Startlinie.";

    // Der Rhythmus, in dem die Stellung gesendet wird, langsamer, solange die Verbindung live ist.
    private static final long SEND_EVERY = 200;
    /**
     * side() reads this when KartLink.peerLive() is true and offers a position only once per
     * second. Otherwise it offers one every 200 ms.
     */
    private static final long SEND_EVERY_LIVE = 1000;

    /** Wie oft eine Stellung in die Spur wandert. */
    private static final long TRAIL_EVERY = 50;

    /** Wie weit in die Vergangenheit die gesendete Spur reicht. */
    private static final long TRAIL_SENT = 1200;

    /**
     * The single running session, where null means no run. active(), frame, camera and the match
     * queries all start by checking it, and only begin and end write it.
     */
    private static KartSession session;
    /**
     * The level that was current when begin ran. frame stops the run as soon as the client's level
     * is a different object.
     */
    private static class_638 drivenIn;
    /**
     * The player position taken in begin. frame stops the run once the player is more than 24
     * blocks from it, compared as squared distance against 576.
     */
    private static class_243 standing;
    /**
     * Whether new best laps may be stored as local ghosts. begin sets it to true for solo runs
     * (match == null), and startDuel and startRace overwrite it after comparing track encodings.
     */
    private static boolean ownTrack;
    private static Track recordTrack;        // die Strecke, fuer die Rekorde gemeldet werden
    private static String trackName;
    /**
     * The newest timestamp accepted from the duel rival. begin resets it to Long.MIN_VALUE so that
     * the first valid message is always newer.
     */
    private static long rivalSaid;

    // Das geteilte Rennen.
    private static String raceId;
    /**
     * The last race this client drove. end() clears raceId but leaves this field, so drove() can
     * still answer after the run has ended.
     */
    private static String raceDriven;
    private static KartRace.Lobby raceLobby;
    /**
     * Makes KartRace.finished fire once per race. Whichever of stop (give-up, reported as -1) or
     * frame (finish time) reports first sets it, and the other then skips.
     */
    private static boolean raceTold;
    /**
     * The newest accepted timestamp for each race slot. It plays the role of rivalSaid for every
     * rival in a shared race, and startRace clears it.
     */
    private static final Map<Integer, Long> RACE_SAID = new HashMap<>();
    /**
     * Counts trail samples during a race so that frame sends only every second one.
     */
    private static int raceSamples;

    /**
     * Presses of field_1886 counted in keys(). The next frame turns them into the use flag of the
     * input and resets the count to 0.
     */
    private static int useClicks;
    private static boolean rescueDown;    // die Rettungstaste ist schon gedrueckt
    private static boolean cheered;       // der Jubel ist schon gerufen
    /**
     * The duel match id, which stays null for solo runs and for shared races. Many checks use
     * matchId and raceId together to tell the three kinds of run apart.
     */
    private static String matchId;
    /**
     * The side of the duel this client plays. It reaches the session as slot 0 when true and slot
     * 1 when false.
     */
    private static boolean mineIsA;
    /**
     * Set by frame when the player takes damage. While it is set, driving() is false, input is
     * Kart.Input.NONE and place() returns no camera. Only resume() and end() clear it.
     */
    private static boolean suspended;
    /**
     * The time begin ran, in client ms. It gives grace periods: damage is ignored for the first
     * 1.5 s, and a vanished lobby or match only ends the run after 3 s.
     */
    private static long since;
    private static long shiftSince = -1; // seit wann Shift gedrueckt ist

    // Die Lenkung folgt der Taste gedaempft, statt zwischen 0 und 1 zu springen.
    private static float steer;

    /**
     * A value of 0 marks the first frame of a run. frame then sets frameDt to 0 instead of
     * measuring from an old time.
     */
    private static long lastFrame;      // wann der letzte Frame kam, in ms
    /**
     * Seconds since the previous frame, capped at 0.1. A 250 ms stall therefore counts as 0.1, so
     * every smoothing step that multiplies by it stays bounded.
     */
    private static float frameDt;

    /**
     * The last client time at which side() handed out a position. It throttles side() to the send
     * rhythm.
     */
    private static long sentAt;

    // Wohin das Gokart zuletzt gefahren ist, in Streckenkoordinaten.
    private static final ArrayDeque<Rival.Sample> TRAIL = new ArrayDeque<>();

    /** Wann die Spur zum letzten Mal wanderte. */
    private static long trailAt;

    /**
     * Set by invited() together with inviteFor. duel uses it only when the match id matches and
     * this client is side A.
     */
    private static String inviteTrack;
    private static String inviteFor;   // das Match, zu dem die Einladung gehoert
    /**
     * The match id whose track request is in flight. A second duel() call for the same match
     * returns early instead of asking again.
     */
    private static String fetching;    // das Match, dessen Strecke gerade abgeholt wird
    /**
     * Set by show() together with noteUntil, which lies 3.5 s later. note() returns it until that
     * time has passed.
     */
    private static String note;
    private static long noteUntil;

    // Der freie Blick mit der Maus.
    private static float lookYaw;      // seitlich, relativ zur Fahrtrichtung
    /**
     * look() clamps this to -35 … 60, and lookYaw to -150 … 150. Both decay back to 0 in place()
     * once the mouse has been still for 700 ms.
     */
    private static float lookPitch;    // hoch / runter

    // Ohne Bewegung der Maus kehrt der Blick zur Strecke zurueck.
    private static long lookedAt;

    // Die Kamera haengt hinter dem Kart und zieht ihre Blickrichtung hinterher.
    private static boolean camKnown;
    /**
     * The chase camera position. When camKnown is false, the next standardView snaps these to the
     * computed point instead of easing.
     */
    private static double camX, camY, camZ;
    private static float camYaw;
    /**
     * The boom lift in use, from 0 to 1. It rises at once and eases down, so the camera does not
     * bob when the obstacles clear for a moment.
     */
    private static double camLift;      // die aktuelle Hebung der Kamera
    /**
     * A slope-based minimum lift, smoothed at 1.5 per second in standardView.
     */
    private static double climbLift;    // die Hebung fuer Steigungen

    /** Das Ergebnis eines Scans. */
    public record Scanned(boolean ok, String name, String text) {}

    /**
     * Was {@code /gokart scannen} behaelt, solange die Strecke ueber das geladene Gebiet
     * hinaus reicht.
     */
    private record Reading(String name, int x, double y, int z, float yaw, class_638 level,
                           Map<Long, TrackScanner.Column> seen, Consumer<Scanned> done) {}

    /**
     * The scan kept while the track reaches past the loaded area. scanTick re-reads it, and scan
     * with "fertig" or "abbrechen" closes it.
     */
    private static Reading reading; // der laufende Scan, der noch nachliest
    /**
     * The last re-read time. scanTick waits 2 s between re-reads.
     */
    private static long readAt;
    /**
     * The most road cells counted so far. Any growth moves grewAt forward.
     */
    private static int readCells;
    private static long grewAt;
    /**
     * After 120 s without any growth in road cells, scanTick saves what it has as a partial track.
     */
    private static final long READ_GIVE_UP = 120_000;

    /**
     * Rises by dt/0.9 per frame near a loop, so it takes about 0.9 s to go from 0 to 1. It falls
     * by dt/0.4 after a built loop and by dt/0.8 after other loops.
     */
    private static float loopBlend;      // 0 draussen, 1 tief drin
    /**
     * Stays set after the kart leaves the loop, so the blend back out still has a target to move
     * from.
     */
    private static Track.Loop loopShown; // der Loop, den die Kamera gerade zeigt

    private KartDriving() {}

    /**
     * True whenever a session exists, even while suspended or without a player. driving() adds
     * those two checks.
     */
    public static boolean active() { return session != null; }
    /**
     * Gates keys() and the camera. A suspended run or a missing player leaves the game in control.
     */
    public static boolean driving() { return session != null && !suspended && class_310.method_1551().field_1724 != null; }
    public static KartSession session() { return session; }

    static boolean suspended() { return suspended; }

    static String trackName() { return trackName; }

    /** Der Name des Gegners im Duell, sonst {@code null}. */
    static String opponent() {
        return session == null || session.rival() == null ? null : session.rival().name;
    }

    /** Was die Fahrt gerade zu sagen hat. {@code null}, wenn nicht. */
    static String note() {
        // Compares against the client clock, even during a duel where now() uses the server clock.
        return System.currentTimeMillis() < noteUntil ? note : null;
    }

    /** Wie weit der Ausstieg ist: 0 gar nicht, 1 der Ausstieg ist da. */
    static float leaving() {
        // The Shift hold as a fraction of EXIT_HOLD. For example, 450 ms of holding gives 0.5, and
        // the value is capped at 1. It is 0 while shiftSince is -1.
        return shiftSince < 0 ? 0
                : Math.min(1, (System.currentTimeMillis() - shiftSince) / (float) EXIT_HOLD);
    }

    /** Im Duell und im Rennen die Uhr des Servers, sonst die eigene. */
    static long now() {
        // In a duel or race, the server clock from MimiGames keeps timestamps comparable between
        // clients. The local clock is used when no MimiGames instance exists.
        MimiGames games = MimiGames.get();
        return (matchId == null && raceId == null) || games == null
                ? System.currentTimeMillis() : games.serverNow();
    }

    /**
     * Handles the scan command in three ways. It can close a pending scan, run a full scan on the
     * integrated server's thread, or scan on the client and keep the scan pending while parts are
     * unloaded. done may be called twice: once with ok=false when a scan goes pending and again
     * when it is finally saved or cancelled.
     */
    public static void scan(String name, Consumer<Scanned> done) {
        class_310 mc = class_310.method_1551();
        class_746 player = mc.field_1724;
        if (player == null || mc.field_1687 == null) {
            done.accept(new Scanned(false, null, "Erst in eine Welt gehen."));
            return;
        }
        class_638 current = mc.field_1687;

        // Ein offener Scan wird gespeichert oder abgebrochen.
        String key = name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
        if (reading != null && (key.equals("fertig") || key.equals("abbrechen"))) {
            Reading hold = reading;
            reading = null;
            if (key.equals("fertig")) {
                // The final scan reuses the columns collected in seen, so parts read while flying
                // around are kept. kept gets partial=true because this save happens on request.
                TrackScanner.Result result = TrackScanner.scan(new KartProbe(mc.field_1687),
                        hold.name(), hold.x(), hold.y(), hold.z(), hold.yaw(), hold.seen());
                done.accept(kept(result, true));
            } else {
                say(Component.text("Scan abgebrochen.", NamedTextColor.GRAY));
                done.accept(new Scanned(false, null, "Scan abgebrochen."));
            }
            return;
        }

        KartTracks store = KartTracks.get();
        // Without a name, a default is built from the count of saved tracks. With three saved it
        // starts as "Bahn 4" before store.freeName adjusts it.
        String scanName = name == null || name.isBlank()
                ? store.freeName("Bahn " + (store.names().size() + 1)) : KartTracks.clean(name);

        // Wo man steht und wohin man schaut: die Strecke richtet sich danach.
        int x0 = class_3532.method_15357(player.method_23317());
        double y0 = player.method_23318();
        int z0 = class_3532.method_15357(player.method_23321());
        float yaw = player.method_36454();

        // Starting a new scan drops any pending one without calling that scan's done consumer.
        reading = null;

        // Mit eigenem Server liest der Server-Thread die ganze Welt.
        class_1132 server = mc.method_1576();
        // When method_1576 returns a server, the scan runs as a task on it through method_5385
        // with KartProbe(level, true). whenComplete hops back through mc.execute, so kept and done
        // run on the client thread. A null level or a failed task both end up as the "could not
        // read" result.
        if (server != null) {
            class_5321<class_1937> dimension = current.method_27983();
            say(Component.text("Lese die Strecke …", NamedTextColor.GRAY));
            server.method_5385(() -> {
                class_3218 level = server.method_3847(dimension);
                return level == null ? null : TrackScanner.scan(
                        new KartProbe(level, true), scanName, x0, y0, z0, yaw);
            }).whenComplete((result, error) -> mc.execute(() -> done.accept(kept(
                    result != null ? result
                            : new TrackScanner.Result(null, "Die Welt ließ sich nicht lesen."), false))));
            return;
        }

        // Collects the columns read on the client. The same map goes into Reading, so every later
        // re-read adds to it.
        HashMap<Long, TrackScanner.Column> seen = new HashMap<>();
        TrackScanner.Result result = TrackScanner.scan(
                new KartProbe(mc.field_1687), scanName, x0, y0, z0, yaw, seen);
        // A positive missing count means the road leaves the loaded area at that many places. The
        // scan stays open instead of saving.
        if (result.missing() > 0) {
            reading = new Reading(scanName, x0, y0, z0, yaw, mc.field_1687, seen, done);
            readAt = System.currentTimeMillis();
            grewAt = readAt;
            // The baseline road count. scanTick measures growth against it.
            readCells = roadCells(result.track());
            String note = "Die Strecke reicht weiter, als hier geladen ist. Flieg sie einmal ab,"
                    + " ich lese mit und speichere sie, sobald sie ganz da ist.";
            say(Component.text(note + " ", NamedTextColor.YELLOW)
                    .append(button("[Jetzt speichern]", "/chronokit spiel kart scannen fertig",
                            "So speichern, wie sie bis jetzt gelesen ist"))
                    .append(Component.text(" "))
                    .append(button("[Abbrechen]", "/chronokit spiel kart scannen abbrechen",
                            "Den Scan beenden")));
            // The caller gets ok=false while the scan goes on. The real result reaches the same
            // consumer later from scanTick or from "fertig".
            done.accept(new Scanned(false, null, note));
            return;
        }
        // Everything was loaded, so the scan is saved right away as complete.
        done.accept(kept(result, false));
    }

    /**
     * Liest einen offenen Scan alle zwei Sekunden nach. Ist die Strecke ganz da oder waechst
     * sie 120 Sekunden lang nicht mehr, wird gespeichert, was gelesen ist.
     */
    public static void scanTick() {
        // Called regularly while the game runs. The local copy keeps working on the same scan even
        // if another call clears reading.
        Reading hold = reading;
        if (hold == null) return;
        class_310 mc = class_310.method_1551();
        long now = System.currentTimeMillis();

        // A changed level or a missing player cancels the scan, because the collected columns
        // belong to the old level.
        if (mc.field_1687 != hold.level() || mc.field_1724 == null) {
            reading = null;
            hold.done().accept(new Scanned(false, null, "Weltwechsel: Scan abgebrochen."));
            return;
        }
        // Re-reads at most every 2 s. readAt moves only when a re-read actually happens.
        if (now - readAt < 2_000) return;
        readAt = now;

        TrackScanner.Result result = TrackScanner.scan(new KartProbe(mc.field_1687),
                hold.name(), hold.x(), hold.y(), hold.z(), hold.yaw(), hold.seen());
        // Growth is measured in road cells. For example, going from 300 to 320 cells moves grewAt
        // to now, and staying at 320 for more than 120 s saves the scan.
        int cells = roadCells(result.track());
        if (cells > readCells) {
            readCells = cells;
            grewAt = now;
        }
        if (result.missing() == 0 || now - grewAt > READ_GIVE_UP) {
            reading = null;
            // Passes partial=true when ends were still open, so kept warns that part of the track
            // may be missing.
            hold.done().accept(kept(result, result.missing() > 0));
            return;
        }

        final int road = cells, missing = result.missing();
        // Shows the road count and the number of open ends to the player on each re-read. The true
        // flag goes to method_7353.
        mc.field_1724.method_7353(class_2561.method_43470("Gokart-Scan: " + road + " Felder Straße, an "
                + missing + " Stellen geht sie noch weiter – flieg hin")
                .method_27692(class_124.field_1065), true);
    }

    /**
     * Counts the cells whose surface reports track(). A null track gives 0, because the loop
     * condition checks for null before touching the track.
     */
    private static int roadCells(Track track) {
        int road = 0;
        for (int dz = 0; track != null && dz < track.depth(); dz++) {
            for (int dx = 0; dx < track.width(); dx++) {
                if (track.surfaceOf(dx, dz).track()) road++;
            }
        }
        return road;
    }

    /**
     * On a null track, reports the problem in chat and returns a failure. Otherwise it saves the
     * track, replacing one of the same name (reported as "neu"), posts a long chat line with drive
     * and practice buttons, and returns a shorter summary as the text.
     */
    private static Scanned kept(TrackScanner.Result result, boolean partial) {
        if (result.track() == null) {
            say(Component.text(result.problem(), TextColor.color(0xF26A1B)));
            return new Scanned(false, null, result.problem());
        }
        KartTracks store = KartTracks.get();
        boolean renewed = store.track(result.track().name()) != null;
        store.save(result.track());
        Track track = result.track();
        int road = roadCells(track);
        // The shape text for a round track of length 120 with 3 laps reads "ein Rundkurs, 120
        // Blöcke je Runde, 3 Runden". A track that does not return to the start line reports only
        // its length.
        String shape = track.round() ? "ein Rundkurs, " + track.length() + " Blöcke je Runde, "
                + track.laps() + (track.laps() == 1 ? " Runde" : " Runden")
                : "eine Strecke von " + track.length() + " Blöcken, keine Runde"
                        + " (die Straße kommt nicht zur Startlinie zurück)";
        int loops = track.loops().size();
        String note = "Bahn „" + track.name() + "“ " + (renewed ? "neu " : "") + "gespeichert: "
                + road + " Felder Straße, " + shape
                + (track.tempo() == 1 ? "" : ", Tempo " + tempoText(track.tempo()))
                + (loops > 0 ? ", " + loops + (loops == 1 ? " Looping" : " Loopings") : "") + "."
                + (partial ? " Ein Teil lag nicht im geladenen Gebiet und fehlt vielleicht." : "");
        say(Component.text(note + " ", TextColor.color(partial ? 0xF26A1B : 0x3DDC84))
                .append(button("[Fahren]", "/chronokit spiel kart fahren " + track.name(),
                        "Allein fahren, gegen den Geist deiner besten Runde"))
                .append(Component.text(" "))
                .append(button("[Probefahrt]", "/chronokit spiel kart probe " + track.name(),
                        "Der Mimi fährt die Bahn allein ab, du schaust zu")));
        // A shorter summary for the Scanned result, separate from the chat line above.
        String tip = "„"+track.name()+"“ gespeichert: " + (track.round()
                ? "Rundkurs " + track.length() + " Blöcke, " + track.laps() + (track.laps() == 1 ? " Runde" : " Runden")
                : "Strecke " + track.length() + " Blöcke")
                + (track.tempo() == 1 ? "" : ", Tempo " + tempoText(track.tempo()))
                + (loops > 0 ? ", " + loops + " Looping" : "") + (partial ? " (vielleicht nicht ganz)" : "");
        return new Scanned(true, track.name(), tip);
    }

    /** Ein Tempo wie geschrieben: ganze Zahlen ohne Nachkomma, sonst mit deutschem Komma. */
    public static String tempoText(float tempo) {
        // A whole tempo loses its fraction, so 2.0 gives "2×". Others keep it with a comma, so 1.5
        // gives "1,5×".
        String number = tempo == Math.round(tempo)
                ? String.valueOf(Math.round(tempo)) : String.valueOf(tempo).replace('.', ',');
        return number + "×";
    }

    /** Setzt das Tempo einer Bahn; ohne Angabe die naechste Stufe der Reihe. */
    public static void tempo(String name, String text) {
        // A missing or unknown name lists the saved tracks instead of changing anything.
        KartTracks tracks = KartTracks.get();
        Track track = name == null ? null : tracks.track(name);
        if (track == null) {
            list();
            return;
        }
        float next;
        if (text == null || text.isBlank()) {
            // Finds the current tempo in Track.TEMPI and steps to the next entry, wrapping at the
            // end. With three entries and the current tempo at index 2, the next is index 0. A
            // tempo missing from the table leaves at equal to the length, which selects index 1
            // when the table has more than one entry.
            int at = 0;
            while (at < Track.TEMPI.length && Track.TEMPI[at] != track.tempo()) at++;
            next = Track.TEMPI[(at + 1) % Track.TEMPI.length];
        } else {
            try {
                // Accepts forms such as "1,5", "2x" and "2×" by normalising the comma and
                // stripping the marks. The parsed number is then passed through Track.tempo.
                next = Track.tempo(Float.parseFloat(
                        text.trim().replace(',', '.').replace("x", "").replace("×", "")));
            } catch (NumberFormatException error) {
                say(Component.text("Tempo: 1, 1,5 oder 2.", NamedTextColor.GRAY));
                return;
            }
        }
        // Saves only when the value changed, but confirms the tempo either way.
        if (next != track.tempo()) tracks.save(track.withTempo(next));
        say(Component.text("Bahn „" + track.name() + "“ fährt jetzt mit Tempo "
                + tempoText(next) + ".", TextColor.color(0x3DDC84)));
    }

    /** Allein fahren; {@code practice} ist die Probefahrt. */
    public static void drive(String name, boolean practice) {
        // A running match blocks solo runs.
        if (blockedByMatch()) return;
        KartTracks tracks = KartTracks.get();
        // Without a name, last() picks the track driven before or the only saved one.
        String pick = name == null || name.isBlank() ? last(tracks) : name;
        Track track = pick == null ? null : tracks.track(pick);
        if (track == null) {
            list();
            return;
        }
        // A one-element array used as an out-parameter, holding the track as it will actually be
        // driven, possibly moved.
        Track[] at = new Track[1];
        double[] corner = place(track, at);
        if (corner == null) {
            say(Component.text(NOT_HERE, TextColor.color(0xF26A1B)));
            return;
        }
        long now = System.currentTimeMillis();
        // The start time is set 4 s ahead on the client clock, and the own ghost for the track is
        // passed in. There is no rival, slot 0 is used and practice is passed through.
        begin(new KartSession(at[0], corner, tracks.ghost(track.name()),
                now + 1000 + 3000, null, 0, practice), track.name(), null, true);
        // Must come after begin, because begin resets recordTrack to null.
        recordTrack = track;
        // Captured so that the asynchronous record fetch only affects this very run.
        KartSession run = session;
        // Der Streckenrekord faehrt als Geist mit, sobald er angekommen ist.
        KartRecords.fetch(track, fetched -> {
            // Ignores the result if another run started or this one ended in the meantime, or if
            // the session declines the record ghost.
            if (session != run || !run.record(fetched.ghost(), fetched.name())) return;
            show("Streckenrekord: " + Race.clock(fetched.time()) + " von " + fetched.name()
                    + " – sein Geist fährt mit");
        });
        // The own best ghost, used only to show its time in the start message. Practice runs leave
        // it out.
        Ghost best = tracks.ghost(track.name());
        show((practice ? "Probefahrt" : "Los gehts") + " auf „" + track.name() + "“"
                + (best == null || practice ? "" : "  ·  Geist: " + Race.clock(best.time())));
    }

    /**
     * Shows help text when nothing is saved. Otherwise it shows one drive button per saved track.
     */
    public static void list() {
        List<String> names = KartTracks.get().names();
        if (names.isEmpty()) {
            say(Component.text("Noch keine Bahn. Bau eine aus Straßenblöcken (Beton, Terrakotta,"
                    + " glatter Stein …), leg quer darüber eine Startlinie aus schwarzer und weißer"
                    + " Wolle, stell dich daneben, schau in Fahrtrichtung und tippe: /gokart scannen <Name>",
                    NamedTextColor.GRAY));
            return;
        }
        Component line = Component.text("Deine Bahnen: ", NamedTextColor.WHITE);
        for (String value : names) {
            line = line.append(button("[" + value + "]", "/chronokit spiel kart fahren " + value, "Allein fahren"))
                    .append(Component.text(" "));
        }
        say(line);
    }

    /**
     * An unknown name lists the tracks instead of removing anything.
     */
    public static void remove(String name) {
        KartTracks tracks = KartTracks.get();
        if (name == null || tracks.track(name) == null) {
            list();
            return;
        }
        tracks.remove(name);
        say(Component.text("Bahn „" + name + "“ entfernt (liegt noch in gokart/alt).", NamedTextColor.GRAY));
    }

    /**
     * Ends the run with a message. It reports a race give-up if needed and leaves the match when a
     * duel was abandoned.
     */
    public static void stop(String note) {
        if (session == null) return;
        // Worked out before end(), because end clears matchId.
        boolean dropped = matchId != null && session.race().finish() < 0;
        // Das Ziel wurde nie erreicht: im Rennen als aufgegeben melden.
        if (raceId != null && session.race().finish() < 0 && !raceTold) {
            raceTold = true;
            KartRace.finished(raceId, -1, -1);
        }
        end(note);
        // Ein aufgegebenes Duell verlaesst auch das Match.
        if (dropped) {
            MimiGames games = MimiGames.get();
            if (games != null && games.match() != null && games.match().playing()) games.leave();
        }
    }

    /** Aus der Pause zurueck. */
    public static void resume() {
        // Does nothing unless a session is suspended.
        if (session == null || !suspended) return;
        suspended = false;
        // Makes the chase camera snap to the kart again instead of easing from where it was before
        // the pause.
        camKnown = false;
        show("Weiter gehts!");
    }

    /** Die Bahn als Zeile. */
    public static String trackText(String name) {
        // Returns null for an unknown name.
        Track track = KartTracks.get().track(name);
        return track == null ? null : track.encode();
    }

    /** Merkt sich die Strecke einer Einladung. */
    public static void invited(String match, String track) {
        // Kept until a duel for that match starts. Nothing here clears it.
        inviteFor = match;
        inviteTrack = track;
    }

    /**
     * Startet ein Duell. Steckt die Strecke in der eigenen Einladung, geht es gleich los,
     * sonst wird sie abgeholt.
     */
    public static void duel(MimiGames.Match match) {
        // Side A's own invitation already carries the track, so no request is needed.
        if (match.mineIsA() && match.id().equals(inviteFor) && inviteTrack != null) {
            startDuel(match, inviteTrack);
            return;
        }
        // Returns early while a request for this match is still outstanding.
        if (match.id().equals(fetching)) return;   // die Strecke ist schon unterwegs
        fetching = match.id();
        // Asks GameRelay for the match's track. The reply is handled on the next client tick
        // through executeNextTick, where fetching is cleared first. A reply without "track"
        // cancels the duel and leaves the match.
        GameRelay.get("track", match.id(), "me", GameRelay.me()).thenAccept(body ->
                Laby.labyAPI().minecraft().executeNextTick(() -> {
                    fetching = null;
                    String encoded = body.has("track") ? body.get("track").getAsString() : null;
                    if (encoded == null) {
                        say(Component.text("Die Bahn kam nicht an. Das Rennen fällt aus.", TextColor.color(0xF26A1B)));
                        giveUp();
                        return;
                    }
                    startDuel(match, encoded);
                }));
    }

    /**
     * Decodes and places the duel track and starts the session. A failure at any step leaves the
     * match through giveUp.
     */
    private static void startDuel(MimiGames.Match match, String encoded) {
        Track track = Track.decode(encoded);
        class_310 mc = class_310.method_1551();
        if (track == null || mc.field_1724 == null) {
            say(Component.text("Die Bahn ließ sich nicht lesen.", TextColor.color(0xF26A1B)));
            giveUp();
            return;
        }
        // A running session is ended first, so its link and state do not mix with the duel.
        if (session != null) end(null);
        Track[] at = new Track[1];
        double[] corner = place(track, at);
        if (corner == null) {
            say(Component.text(NOT_HERE, TextColor.color(0xF26A1B)));
            giveUp();
            return;
        }
        // Uses the match's start time when it is set. Otherwise the start is 8 s from now on the
        // server clock, so both sides count against the same time base.
        long start = match.start() > 0 ? match.start() : now() + 8000;
        mineIsA = match.mineIsA();
        // Ist es genau die eigene gespeicherte Bahn, faehrt der eigene Geist mit.
        KartTracks saved = KartTracks.get();
        Track known = saved.track(track.name());
        // Tracks count as the same only if their encoded strings are equal, not just their names.
        boolean same = known != null && known.encode().equals(track.encode());
        // The ghost is passed only for the identical track. Side A takes slot 0 and side B slot 1.
        begin(new KartSession(at[0], corner, same ? saved.ghost(track.name()) : null, start,
                match.opponentName(), mineIsA ? 0 : 1, false), track.name(), match.id(), false);
        // Set after begin, because begin sets ownTrack to false whenever a match id is given.
        ownTrack = same;
        recordTrack = track;
        show("Gokart gegen " + match.opponentName() + " auf „" + track.name() + "“");
    }

    /** Die eigene Stellung samt Spur der letzten 1,2s zum Senden, hoechstens im Sende-Rhythmus. */
    public static JsonObject side(String match) {
        long now = System.currentTimeMillis();
        long rhythm = KartLink.peerLive() ? SEND_EVERY_LIVE : SEND_EVERY;
        if (session == null || !match.equals(matchId) || now - sentAt < rhythm) return null;
        sentAt = now;
        long time = now();
        JsonObject out = place(session, time);
        List<Rival.Sample> trail = new ArrayList<>();
        for (Rival.Sample sample : TRAIL) {
            if (time - sample.time() <= TRAIL_SENT) trail.add(sample);
        }
        out.addProperty("q", Rival.encode(trail));
        return out;
    }

    /** Die Stellung des Karts in Streckenkoordinaten. */
    private static JsonObject place(KartSession session, long time) {
        Kart kart = session.kart();
        double[] at = session.local(kart.x, kart.y, kart.z);
        JsonObject out = new JsonObject();
        out.addProperty("x", round(at[0]));
        out.addProperty("y", round(at[1]));
        out.addProperty("z", round(at[2]));
        out.addProperty("r", Math.round(kart.yaw * 10) / 10f);
        out.addProperty("v", Math.round(kart.speed * 100) / 100f);
        out.addProperty("l", session.race().lap());
        out.addProperty("p", round(session.race().distance(kart)));
        out.addProperty("f", session.race().finish());
        out.addProperty("d", kart.drifting ? 1 : 0);
        out.addProperty("t", time);
        // Gleiten und Trick nur, wenn sie gelten.
        if (kart.gliding()) out.addProperty("g", 1);
        if (kart.tricking()) out.addProperty("k", 1);
        return out;
    }

    public static void rival(String match, JsonObject body) {
        // Ignores messages for another match or when the session has no duel rival.
        if (session == null || session.rival() == null || !match.equals(matchId)) return;
        rivalSaid = news(session.rival(), body, rivalSaid);
    }

    /** Nimmt eine Stellung eines anderen Fahrers auf und gibt die neueste gehoerte Zeit zurueck. */
    private static long news(Rival rival, JsonObject body, long rivalSaid) {
        // Reads a position message and returns the newest timestamp seen so far. A message without
        // a usable t is ignored and the old timestamp is returned.
        long said = MimiGames.whole(body.get("t"), Long.MIN_VALUE);
        if (said == Long.MIN_VALUE) return rivalSaid;
        List<Rival.Sample> batch = new ArrayList<>();
        JsonElement packed = body.get("q");
        if (packed != null && packed.isJsonPrimitive()) {
            // Each packed trail sample is converted from track-local to world coordinates through
            // session.world before the rival gets it.
            for (Rival.Sample sample : Rival.decode(packed.getAsString())) {
                double[] at = session.world(sample.x(), sample.y(), sample.z());
                batch.add(new Rival.Sample(sample.time(), at[0], at[1], at[2],
                        sample.yaw(), sample.drift(), sample.distance()));
            }
        }
        // Without a packed trail, a single sample is built from the x, y, z fields. A missing
        // coordinate, read as NaN, drops the whole message.
        if (batch.isEmpty()) {
            double x = MimiGames.real(body.get("x"), Double.NaN);
            double y = MimiGames.real(body.get("y"), Double.NaN);
            double z = MimiGames.real(body.get("z"), Double.NaN);
            if (Double.isNaN(x) || Double.isNaN(y) || Double.isNaN(z)) return rivalSaid;
            double[] at = session.world(x, y, z);
            batch.add(new Rival.Sample(said, at[0], at[1], at[2],
                    (float) MimiGames.real(body.get("r"), 0), MimiGames.whole(body.get("d"), 0) == 1,
                    MimiGames.real(body.get("p"), 0)));
        }
        // Samples are handed over even when the message is older than the last one, before the
        // staleness check. Only lap, finish and the flags below depend on the message being
        // newest.
        rival.news(batch, now());
        if (said < rivalSaid) return rivalSaid;   // ueberholt: Runde und Ziel kamen schon neuer
        // The lap is clamped to 1 … 99. Missing lap or finish fields keep the rival's current
        // values.
        rival.lap = (int) Math.max(1, Math.min(99, MimiGames.whole(body.get("l"), rival.lap)));
        rival.finish = MimiGames.whole(body.get("f"), rival.finish);
        rival.gliding = MimiGames.whole(body.get("g"), 0) == 1;
        rival.tricking = MimiGames.whole(body.get("k"), 0) == 1;
        return said;
    }

    /** Ein geteiltes Rennen geht los. Die Strecke steckt in der Lobby. */
    public static void startRace(KartRace.Lobby lobby, String encoded) {
        // Starts the shared race with the lobby's track. Unlike a duel, failures here only print a
        // message and do not leave anything.
        Track track = Track.decode(encoded);
        KartRace.Driver me = lobby.me();
        if (track == null || me == null || class_310.method_1551().field_1724 == null) {
            say(Component.text("Die Strecke des Rennens ließ sich nicht lesen.", TextColor.color(0xF26A1B)));
            return;
        }
        if (session != null) end(null);
        Track[] at = new Track[1];
        double[] corner = place(track, at);
        if (corner == null) {
            say(Component.text(NOT_HERE, TextColor.color(0xF26A1B)));
            return;
        }
        Map<Integer, String> names = new LinkedHashMap<>();
        for (KartRace.Driver driver : lobby.drivers()) {
            // Other drivers are keyed by slot. The LinkedHashMap keeps the lobby's order, and this
            // client's own id is left out.
            if (!driver.id().equals(me.id())) names.put(driver.slot(), driver.name());
        }
        begin(new KartSession(at[0], corner, lobby.start(), lobby.laps(),
                me.slot(), lobby.drivers().size(), names, lobby.items(),
                lobby.rain(), lobby.seed(), false), track.name(), null, false);
        raceId = lobby.race();
        raceDriven = raceId;
        raceLobby = lobby;
        recordTrack = track;
        raceTold = false;
        // Clears per-slot timestamps left from an earlier race, so the first message of each rival
        // is accepted.
        RACE_SAID.clear();
        raceSamples = 0;
        // Bestrunden zaehlen nur, wenn es genau die eigene gespeicherte Bahn ist.
        Track saved = KartTracks.get().track(track.name());
        ownTrack = saved != null && saved.encode().equals(track.encode());
        String watched = raceId;
        // The captured id lets heard drop messages that still arrive after a switch to another
        // race.
        KartLink.openRace(watched, body -> heard(watched, body),
                offset -> {
                    MimiGames peers = MimiGames.get();
                    if (peers != null) peers.relayClock(offset);
                });
        show("Rennen auf „" + track.name() + "“ · " + lobby.drivers().size() + " Fahrer");
        // Closes the GokartScreen if it is open, so the race is visible.
        if (class_310.method_1551().field_1755 instanceof GokartScreen) {
            class_310.method_1551().method_1507(null);
        }
    }

    /** Ein anderer Fahrer im Rennen ist zu hoeren. */
    private static void heard(String race, JsonObject body) {
        // Only handles messages for the current race in a multi-driver session. The slot comes
        // from "s", and unknown slots, including -1 for a missing field, are ignored.
        KartSession session = KartDriving.session;
        if (session == null || !race.equals(raceId) || !session.many()) return;
        int slot = (int) MimiGames.whole(body.get("s"), -1);
        Rival pony = session.rivals().get(slot);
        if (pony == null) return;
        // Ereignisse gehen eigene Wege.
        if (body.has("e")) {
            KartExtras.heard(session, slot, body);
            return;
        }
        // Each slot keeps its own newest timestamp, starting at Long.MIN_VALUE.
        RACE_SAID.put(slot, news(pony, body,
                RACE_SAID.getOrDefault(slot, Long.MIN_VALUE)));
    }

    /** Ob dieses Rennen selbst gefahren wurde. */
    public static boolean drove(String race) {
        return race != null && race.equals(raceDriven);
    }

    /** Das Rennen, in dem wir stecken. */
    public static String raceId() { return raceId; }

    /** Das Ergebnis des geteilten Rennens im Chat. */
    public static void raceResult(KartRace.Lobby lobby) {
        // Sorts by place, with places of 0 or below mapped to 99 so unplaced drivers come last.
        // Places 2, 0, 1 end up in the order 1, 2, unplaced.
        List<KartRace.Driver> drivers = new ArrayList<>(lobby.drivers());
        drivers.sort(Comparator.comparingInt(d -> d.place() <= 0 ? 99 : d.place()));
        String mine = lobby.me() == null ? "" : lobby.me().id();
        Component line = Component.text("Ergebnis: ", NamedTextColor.WHITE);
        int shown = 0;
        for (KartRace.Driver driver : drivers) {
            // shown counts before the check, so the ninth driver triggers the ellipsis and at most
            // eight are listed.
            if (shown++ >= 8) {
                line.append(Component.text(" …", NamedTextColor.GRAY));
                break;
            }
            line.append(Component.text((shown > 1 ? "  " : "")
                            + (driver.place() > 0 ? driver.place() + ". " : "– ") + driver.name() + " "
                            + (driver.finished() ? Race.clock(driver.time()) : "nicht im Ziel"),
                    driver.id().equals(mine) ? TextColor.color(0xFFC83D) : TextColor.color(0xC8CCD4)));
        }
        say(line.append(Component.text("  ")).append(button("[Ergebnis]", "/gokart rennen",
                "Zeigt die ganze Liste und „Nochmal“")));
    }

    /**
     * Wessen Fahrt man nach dem eigenen Ziel schaut: im Rennen den, der am weitesten vorne
     * liegt und noch nicht im Ziel ist.
     */
    private static double[] watched(KartSession session) {
        // Only after this client has finished a multi-driver race. It picks the seen rival with
        // the greatest distance whose finish is not yet shown and returns x, y, z and yaw for the
        // chase camera to follow.
        if (!session.many() || !session.race().finished()) return null;
        Rival leader = null;
        for (Rival rival : session.rivals().values()) {
            if (!rival.seen || rival.finishShown()) continue;
            if (leader == null || rival.distance > leader.distance) leader = rival;
        }
        return leader == null ? null : new double[]{leader.x, leader.y, leader.z, leader.yaw};
    }

    public static long finish(String match) {
        // Returns -1 without a session or for another match. Otherwise it returns the session's
        // finish value.
        return session == null || !match.equals(matchId) ? -1 : session.race().finish();
    }

    public static long theirFinish(String match) {
        return session == null || session.rival() == null || !match.equals(matchId)
                ? -1 : session.rival().finish;
    }

    /** Die Zeit seit dem Start dieser Fahrt. */
    public static long elapsed(String match) {
        // Measured on now(), so in a duel it uses the server clock like the start time.
        return session == null || !match.equals(matchId) ? -1 : now() - session.race().start();
    }

    /** Ein Frame der Fahrt: Eingabe, Senden, Rekorde und das Ende. */
    public static void frame() {
        // The order matters: validity checks, then input, the session step, sending, reporting,
        // and the end conditions last. Each branch that ends the run returns at once, so nothing
        // after it touches the old session.
        KartSession session = KartDriving.session;
        if (session == null) return;
        class_310 mc = class_310.method_1551();
        class_746 player = mc.field_1724;
        // A missing player or level ends the run silently, without a message.
        if (player == null || mc.field_1687 == null) {
            end(null);
            return;
        }

        if (mc.field_1687 != drivenIn) {
            stop("Weltwechsel: ausgestiegen.");
            return;
        }
        // Mehr als 24 Bloecke vom Einstieg weg: teleportiert.
        if (standing != null && player.method_73189().method_1025(standing) > 24 * 24) {
            stop("Teleportiert: ausgestiegen.");
            return;
        }

        long now = System.currentTimeMillis();
        // For example, 16 ms between frames gives 0.016. A value of 0 on the first frame prevents
        // a jump.
        frameDt = lastFrame == 0 ? 0 : Math.min(0.1f, (now - lastFrame) / 1000f);
        lastFrame = now;

        long time = now();
        Kart.Input input;
        // Any open screen in field_1755 also cuts input and cancels a Shift hold, not only the
        // pause.
        if (suspended || mc.field_1755 != null) {
            // Pausiert oder im Bildschirm: keine Lenkung, kein Schub.
            input = Kart.Input.NONE;
            shiftSince = -1;
            steer = 0;
        } else {
            class_315 options = mc.field_1690;
            // One steering key gives +1, the other -1, and both together or neither gives 0.
            float rawSteer = (options.field_1849.method_1434() ? 1 : 0)
                    - (options.field_1913.method_1434() ? 1 : 0);
            // Zur selben Seite lenkt es langsamer nach als zurueck.
            float rise = rawSteer != 0 && Math.signum(rawSteer) == Math.signum(steer) ? 7 : 12;
            steer += (rawSteer - steer) * Math.min(1, rise * frameDt);
            boolean use = useClicks > 0;
            // Throttle is forward minus back. The boolean from field_1903 is the third input, and
            // use is true if any click was counted since the last frame.
            input = new Kart.Input(
                    (options.field_1894.method_1434() ? 1 : 0) - (options.field_1881.method_1434() ? 1 : 0),
                    steer,
                    options.field_1903.method_1434(), use);
            // R ruft den Hilfsgeist, einmal je Druck.
            boolean key = class_3675.method_15987(mc.method_22683(), GLFW.GLFW_KEY_R);
            if (key && !rescueDown && session.race().going(time)
                    && !session.carried(time) && !session.race().finished()) {
                session.rescue(time);
                show("Der Hilfsgeist bringt dich zurück …");
            }
            rescueDown = key;
            // Aussteigen: Shift lang halten.
            if (options.field_1832.method_1434()) {
                if (shiftSince < 0) shiftSince = now;
                else if (now - shiftSince > EXIT_HOLD) {
                    // Read as (solo) or (already finished). Any other exit in a duel or race is
                    // announced as giving up.
                    stop(matchId == null && raceId == null || session.race().finish() >= 0
                            ? "Ausgestiegen." : "Ausgestiegen: das Rennen ist aufgegeben.");
                    return;
                }
            } else {
                shiftSince = -1;
            }
        }
        // Cleared even while paused, so clicks made in a screen do not fire later.
        useClicks = 0;
        session.frame(time, input);
        // Im Duell und im Rennen wird beim Ziel einmal gejubelt.
        if (session.finishedAt() > 0 && !cheered && (raceId != null || matchId != null)) {
            cheered = true;
            PreiswaechterAddon addon = PreiswaechterAddon.get();
            if (addon != null && addon.references() != null) addon.references().friendSkins().cheer();
        }

        // Passed on every frame of a race together with the lobby's round.
        if (raceId != null && raceLobby != null) KartWatch.tell(session, raceId, raceLobby.round());

        // Die Ereignisse des Frames, solange ein Rennen laeuft.
        if (raceId != null) {
            // The session's events for this frame are sent one by one, only in races.
            for (KartSession.Event event : session.takeEvents()) KartLink.sendEvent(KartExtras.event(session, event));
        }

        // Samples the trail every 50 ms of run time, and only in a duel or race.
        if ((matchId != null || raceId != null) && time - trailAt >= TRAIL_EVERY) {
            trailAt = time;
            Kart kart = session.kart();
            double[] mark = session.local(kart.x, kart.y, kart.z);
            TRAIL.add(new Rival.Sample(time, mark[0], mark[1], mark[2], kart.yaw,
                    kart.drifting, session.race().distance(kart), kart.loopAngle()));
            // The trail is capped at 40 samples, which is about 2 s at 50 ms spacing and covers
            // the 1200 ms window in side().
            while (TRAIL.size() > 40) {
                TRAIL.pollFirst();
            }
            // Im Duell jede Stellung, im Rennen jede zweite mit den beiden neuesten Spurpunkten.
            if (raceId == null) {
                KartLink.send(place(session, time));
            } else if (++raceSamples >= 2) {
                raceSamples = 0;
                JsonObject out = place(session, time);
                List<Rival.Sample> until = new ArrayList<>();
                Iterator<Rival.Sample> walk = TRAIL.descendingIterator();
                for (int i = 0; i < 2 && walk.hasNext(); i++) until.add(0, walk.next());
                out.addProperty("q", Rival.encode(until));
                KartLink.send(out);
            }
        }
        // Tells the duel rival and every race rival whether the peer link is live.
        if (session.rival() != null) session.rival().live(KartLink.peerLive());
        boolean ponies = KartLink.peerLive();
        for (Rival pony : session.rivals().values()) pony.live(ponies);

        // Das Ziel im Rennen melden.
        if (raceId != null && session.race().finished() && !raceTold) {
            raceTold = true;
            KartRace.finished(raceId, session.race().finish(), session.race().bestLap());
        }

        // Wer Schaden nimmt, bekommt die Kamera zurueck.
        if (!suspended && player.field_6235 > 0 && now - since > 1500) {
            suspended = true;
            show("Du wurdest getroffen! Kamera zurück.");
            say(Component.text("Kamera zurück, weil du Schaden nimmst. ", TextColor.color(0xF26A1B))
                    .append(button("[Weiterfahren]", "/chronokit spiel kart weiter", "Zurück ins Kart"))
                    .append(Component.text(" "))
                    .append(button("[Aussteigen]", "/chronokit spiel kart stopp", "Beendet die Fahrt")));
        }

        // Eine neue Bestrunde wird nur auf der eigenen Bahn und nicht im Autopiloten gespeichert.
        Ghost record = session.newBest();
        // Only on the own, unchanged track and not under autopilot. The message appears only when
        // KartTracks.offer accepts the lap.
        if (record != null && ownTrack && !session.autopilot() && KartTracks.get().offer(record)) {
            show("Neue Bestrunde: " + Race.clock(record.time()));
        }
        // Fuer den Streckenrekord zaehlen nur Runden ohne Gegenstaende.
        if (record != null && recordTrack != null && !session.autopilot()
                && session.pickups() == null) {
            KartRecords.offer(recordTrack, record);
        }

        if (raceId != null) {
            KartRace.Lobby lobby = KartRace.lobby();
            // The lobby is gone, or it now belongs to another race.
            boolean startGone = lobby == null || !lobby.race().equals(raceId);
            // The lobby is done and either this client never finished or finished more than 4 s
            // ago.
            boolean waited = lobby != null && lobby.done() && (session.finishedAt() < 0
                    || time - session.finishedAt() > 4_000);
            // Eine Minute nach dem Ziel endet die Fahrt von selbst.
            boolean giveUp = session.finishedAt() > 0 && time - session.finishedAt() > 60_000;
            // A vanished lobby ends the run only after 3 s. When the lobby is done, the race
            // screen opens after ending. The return keeps the solo and duel checks below from
            // running for races.
            if ((startGone && now - since > 3_000) || waited || giveUp) {
                end(null);
                if (waited) GokartScreen.showRace();
            }
            return;
        }
        // A solo run ends SHOW_END ms after the finish.
        if (matchId == null && session.finishedAt() > 0 && time - session.finishedAt() > SHOW_END) {
            end(null);
            return;
        }
        if (matchId != null) {
            // Ist das Match vorbei, endet die Fahrt, nach dem eigenen Ziel erst nach sechs Sekunden.
            MimiGames games = MimiGames.get();
            MimiGames.Match match = games == null ? null : games.match();
            // The match is gone if there is none, if it has another id, or if it has ended.
            boolean gone = match == null || !match.id().equals(matchId) || match.ended();
            if (gone && now - since > 3_000
                    && (session.finishedAt() < 0 || time - session.finishedAt() > 6_000)) {
                Rival rival = session.rival();
                // Losing means this client did not finish while the rival did, and only then is
                // the rival named in the message.
                boolean loser = session.finishedAt() < 0 && rival != null && rival.finish >= 0;
                end(loser ? rival.name + " war schneller." : null);
            }
        }
    }

    /** Die Maus dreht den Blick, begrenzt nach Seite und Hoehe. */
    public static void look(double dx, double dy) {
        // Limits side-looking to 150° either way, and looking up or down to -35° … 60°.
        lookYaw = class_3532.method_15363(lookYaw + (float) dx, -150f, 150f);
        lookPitch = class_3532.method_15363(lookPitch + (float) dy, -35f, 60f);
        lookedAt = System.currentTimeMillis();
    }

    /** Die naechste Kameraansicht. */
    public static void nextView() {
        // Resets the free look and camKnown so the new view starts clean.
        if (session == null) return;
        session.nextView();
        camKnown = false;
        lookYaw = 0;
        lookPitch = 0;
        show("Kamera: " + session.view().label());
    }

    /** Die Kamera: x, y, z, Gier, Neigung und ob das Kart zu zeichnen ist (> 0). */
    public static double[] camera() {
        // Index 5 is the draw flag. It is cleared when the player's own body stands between the
        // camera and the kart.
        double[] view = place();
        if (view != null && view[5] > 0 && inTheWay(view, session.kart())) view[5] = 0;
        return view;
    }

    /** Ob der Spieler zwischen Kamera und Kart steht. */
    private static boolean inTheWay(double[] view, Kart kart) {
        class_746 player = class_310.method_1551().field_1724;
        double px = player.method_23317();
        double pz = player.method_23321();
        double feet = player.method_23318();
        double head = feet + player.method_17682();
        double above = Math.max(0.0, Math.max(feet - view[1], view[1] - head));
        if (Math.hypot(Math.hypot(view[0] - px, view[2] - pz), above) < 1.6) return true;
        double dx = kart.x - view[0];
        double dz = kart.z - view[2];
        double lengthSq = dx * dx + dz * dz;
        // The fraction along the camera-to-kart segment nearest to the player, clamped to 0 … 1. A
        // segment almost zero long uses 0, so the division is never made by zero.
        double along = lengthSq < 1e-6 ? 0.0
                : Math.max(0.0, Math.min(1.0, ((px - view[0]) * dx + (pz - view[2]) * dz) / lengthSq));
        return Math.hypot(view[0] + dx * along - px, view[2] + dz * along - pz) < 0.6;
    }

    /**
     * Returns null unless driving() holds. The eye view switches to chase while the driver's eyes
     * are inside a block.
     */
    private static double[] place() {
        KartSession session = KartDriving.session;
        class_310 mc = class_310.method_1551();
        if (!driving() || session == null) return null;
        float dt = frameDt;
        // Ohne Mausbewegung kehrt der Blick zur Strecke zurueck.
        if (System.currentTimeMillis() - lookedAt > 700) {
            // At dt 0.016 the step is 0.04, so a lookYaw of 30 becomes 28.8 on that frame.
            float back = Math.min(1f, 2.5f * dt);
            lookYaw -= lookYaw * back;
            lookPitch -= lookPitch * back;
        }
        Kart kart = session.kart();
        KartSession.View view = session.view();
        if (view == KartSession.View.EYES && insideBlock(mc, kart)) view = KartSession.View.CHASE;
        return loopView(mc, session, kart, view, standardView(mc, session, kart, view, dt), dt);
    }

    /**
     * The side of a loop the loop camera sits on, +1 or -1. It is chosen each time a new loop
     * appears.
     */
    private static int loopSide = 1;
    /**
     * clearSide aims its upper sight line at this fraction of the loop's radius.
     */
    private static final double LOOP_FILL = 0.92;
    /**
     * RIDE_BACK is how far the ride camera trails behind along the loop's circumference. RIDE_IN
     * is how far inside the loop's radius it runs.
     */
    private static final double RIDE_BACK = 4.5;
    private static final double RIDE_IN = 2.0;
    /**
     * place() raises a moved track by at most this many blocks for terrain in its way.
     */
    private static final int MOST_LIFT = 16;

    /** Blendet an einem Looping von der normalen Kamera zur Looping-Kamera ueber. */
    private static double[] loopView(class_310 mc, KartSession session, Kart kart, KartSession.View view,
            double[] normal, float dt) {
        // The remote view never switches to a loop camera.
        Track.Loop loop = view == KartSession.View.REMOTE ? null : loopNear(session.track(), kart);
        if (loop != null && loop != loopShown) {
            loopShown = loop;
            // For a built loop, the side comes from comparing the lane at the start and at the
            // middle. For an unbuilt one, it comes from ray casts in clearSide.
            loopSide = loop.built() ? (loop.laneAt(0.0) >= loop.laneAt(0.5) ? 1 : -1) : clearSide(mc, loop);
        }
        // At dt 0.1 the blend rises by about 0.111 per frame. Leaving a built loop fades out
        // faster (0.4 s) than leaving an unbuilt one (0.8 s).
        loopBlend = loop != null ? Math.min(1f, loopBlend + dt / 0.9f)
                : Math.max(0f, loopBlend - dt / (loopShown != null && loopShown.built() ? 0.4f : 0.8f));
        if (loopBlend <= 0 || loopShown == null) return normal;
        double[] target = loopShown.built() ? rideView(loopShown, kart, loopSide)
                : sideView(mc, loopShown, loopSide);
        // A smoothstep. A loopBlend of 0.5 stays 0.5, while 0.25 becomes 0.15625, so the move
        // starts and ends gently.
        double blend = loopBlend * loopBlend * (3f - 2f * loopBlend);
        // Built loops blend every component linearly, with the angles going through Kart.wrap so
        // they turn the short way. The draw flag comes from the normal view.
        if (loopShown.built()) {
            return new double[]{normal[0] + (target[0] - normal[0]) * blend,
                    normal[1] + (target[1] - normal[1]) * blend,
                    normal[2] + (target[2] - normal[2]) * blend,
                    normal[3] + Kart.wrap(target[3] - normal[3]) * blend,
                    normal[4] + Kart.wrap(target[4] - normal[4]) * blend, normal[5]};
        }
        // Zur Seitenansicht in einem Bogen nach oben.
        double x = normal[0] + (target[0] - normal[0]) * blend;
        // The side-view path arcs upward by up to 2.5 blocks, at its highest at blend 0.5.
        double y = normal[1] + (target[1] - normal[1]) * blend + Math.sin(Math.PI * blend) * 2.5;
        double z = normal[2] + (target[2] - normal[2]) * blend;
        if (blend >= 1.0) return new double[]{x, y, z, target[3], target[4], normal[5]};
        // The aim point moves from the kart to the loop's top only in the last 40 % of the blend.
        // At blend 0.8, turn is 0.5 and aim is 0.5.
        double turn = Math.max(0.0, Math.min(1.0, (blend - 0.6) / 0.4));
        double aim = turn * turn * (3.0 - 2.0 * turn);
        double lookX = kart.x + (loopShown.x() - kart.x) * aim;
        double lookY = kart.y + 0.4 + (loopShown.y() + loopShown.radius() - kart.y - 0.4) * aim;
        double lookZ = kart.z + (loopShown.z() - kart.z) * aim;
        double yaw = Math.toDegrees(Math.atan2(-(lookX - x), lookZ - z));
        double pitch = -Math.toDegrees(Math.atan2(lookY - y, Math.hypot(lookX - x, lookZ - z)));
        // The angles reach the computed look direction from blend 0.25 on, since 4 × 0.25 = 1, and
        // stay locked to it after that.
        double follow = Math.min(1.0, 4.0 * blend);
        return new double[]{x, y, z, normal[3] + Kart.wrap(yaw - normal[3]) * follow,
                class_3532.method_15350(normal[4] + (pitch - normal[4]) * follow, -89.0, 89.0), normal[5]};
    }

    /** In einem gebauten Looping faehrt die Kamera ein Stueck hinter dem Kart auf der Bahn mit. */
    private static double[] rideView(Track.Loop loop, Kart kart, int side) {
        // at is how far around the loop the kart is, from 0 to 1. Inside the loop it comes from
        // loopAngle; before entry it is the negative distance over the circumference, no lower
        // than -0.12; after the loop it is 1.
        double around = 2 * Math.PI * loop.radius();
        double along = loop.along(kart.x, kart.z);
        double at = kart.looping() ? kart.loopAngle() / 360.0 : along < 0.0 ? Math.max(-0.12, along / around) : 1.0;
        // With radius 5 the circumference is about 31.4, so the camera sits about 0.143 of a turn
        // behind. At at = 0.5 that puts it at 0.357.
        double behind = at - RIDE_BACK / around;
        double angle = 2 * Math.PI * behind;
        // The loop's radius at the camera's spot, clamped to 0 … 1, minus RIDE_IN, which keeps the
        // camera inside the track surface.
        double reach = loop.radiusAt(Math.max(0.0, Math.min(1.0, behind))) - RIDE_IN;
        double across = loop.across(kart.x, kart.z);
        // A point on the loop's circle: angle 0 lies at the bottom, radius minus reach above the
        // base, and angle π lies at radius plus reach.
        double forward = reach * Math.sin(angle);
        double up = loop.radius() - reach * Math.cos(angle);
        // dx and dz give the loop's direction. across keeps the camera at the kart's lateral
        // offset.
        double x = loop.x() + loop.dx() * forward - loop.dz() * across;
        double y = loop.y() + up;
        double z = loop.z() + loop.dz() * forward + loop.dx() * across;
        double kartAngle = 2 * Math.PI * Math.max(0.0, Math.min(1.0, at));
        double aimX = kart.x - loop.dx() * Math.sin(kartAngle) * 0.6;
        double aimY = kart.y + Math.cos(kartAngle) * 0.6;
        double aimZ = kart.z - loop.dz() * Math.sin(kartAngle) * 0.6;
        // The climb angle is measured in the loop's plane, using the distance along the loop
        // direction.
        double climb = Math.toDegrees(Math.atan2(aimY - y, (aimX - x) * loop.dx() + (aimZ - z) * loop.dz()));
        double base = 360.0 * behind;
        // Unwraps the climb around base = 360 × behind, so the pitch keeps rising through the turn
        // instead of jumping at ±180°.
        double pitch = -(base + Kart.wrap(climb - base));
        // The yaw stays fixed along the loop's direction throughout the ride.
        double yaw = Math.toDegrees(Math.atan2(-loop.dx(), loop.dz()));
        return new double[]{x, y, z, yaw, pitch};
    }

    /** Seitlich neben dem Looping, so weit weg, dass er ganz ins Bild passt. */
    private static double[] sideView(class_310 mc, Track.Loop loop, int side) {
        // The fov option from method_41808 is treated as degrees. With fov 70 and radius 5, tan
        // 35° ≈ 0.70 and 11 / 1.288 ≈ 8.5, so the distance is band + 0.4 + 8.5.
        double radius = loop.radius();
        double fov = Math.toRadians(mc.field_1690.method_41808().method_41753());
        double distance = loop.band() + 0.4 + (2.0 * radius + 1.0) / (1.84 * Math.tan(fov / 2.0));
        double centerX = loop.x();
        double centerY = loop.y() + radius;
        double centerZ = loop.z();
        // Offsets perpendicular to the loop direction by (-dz, dx) × side, so +1 and -1 face each
        // other across the loop.
        double x = centerX - loop.dz() * side * distance;
        double z = centerZ + loop.dx() * side * distance;
        // The camera sits 1.2 above the loop's center and pitches down toward it.
        double y = centerY + 1.2;
        return new double[]{x, y, z, Math.toDegrees(Math.atan2(-(centerX - x), centerZ - z)),
                Math.toDegrees(Math.atan2(y - centerY, distance))};
    }

    /** Die Seite, von der aus der Looping frei zu sehen ist; sonst rechts. */
    private static int clearSide(class_310 mc, Track.Loop loop) {
        // Tries +1 first. A side counts as clear only if neither sight line, one high in the loop
        // and one 0.6 above its base, hits something of type field_1332. If both sides are
        // blocked, it returns 1.
        for (int side : new int[]{1, -1}) {
            double[] view = sideView(mc, loop, side);
            class_243 eye = new class_243(view[0], view[1], view[2]);
            boolean clear = true;
            for (double height : new double[]{loop.radius() * LOOP_FILL, 0.6}) {
                class_243 target = new class_243(loop.x(), loop.y() + height, loop.z());
                clear &= mc.field_1687.method_17742(new class_3959(eye, target, class_3959.class_3960.field_23142,
                        class_3959.class_242.field_1348, mc.field_1724)).method_17783()
                        != class_239.class_240.field_1332;
            }
            if (clear) return side;
        }
        return 1;
    }

    private static double[] standardView(class_310 mc, KartSession session, Kart kart, KartSession.View view,
            float dt) {
        switch (view) {
            // The eye view sits 0.02 ahead of the kart along its yaw and adds 4° of pitch to the
            // free look.
            case EYES: {
                double yaw = Math.toRadians(kart.yaw);
                return new double[]{kart.x + Math.sin(yaw) * 0.02, kart.y + 0.5695000290870667,
                        kart.z - Math.cos(yaw) * 0.02, kart.yaw + lookYaw, 4f + lookPitch, 1.0};
            }
            // The camera stays at the player's eye position and aims 0.2 above the kart. The pitch
            // is clamped to ±89° and the flag in index 5 is 0.
            case REMOTE: {
                // Vom Spieler aus aufs Kart geschaut.
                class_243 eye = mc.field_1724.method_5836(mc.method_61966().method_60637(true));
                double dx = kart.x - eye.field_1352;
                double dy = kart.y + 0.2 - eye.field_1351;
                double dz = kart.z - eye.field_1350;
                float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
                float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.hypot(dx, dz)));
                return new double[]{eye.field_1352, eye.field_1351, eye.field_1350, yaw + lookYaw,
                        class_3532.method_15363(pitch + lookPitch, -89f, 89f), 0.0};
            }
            default: {
                float wanted = kart.yaw + lookYaw;
                if (!camKnown) camYaw = wanted;
                // camYaw eases toward the kart's yaw plus the free look at 5 per second. At dt
                // 0.02 that covers 10 % of the remaining angle per frame.
                camYaw += (float) Kart.wrap(wanted - camYaw) * Math.min(1f, 5f * dt);
                double yaw = Math.toRadians(camYaw);
                double forwardX = -Math.sin(yaw);
                double forwardZ = Math.cos(yaw);
                double x = kart.x;
                double y = roadHeight(session.track(), kart) + 0.35;
                double z = kart.z;
                // After this client has finished a race, the camera follows the leading rival and
                // turns toward their yaw at 3 per second.
                double[] followed = watched(session);
                if (followed != null) {
                    x = followed[0];
                    y = followed[1] + 0.35;
                    z = followed[2];
                    camYaw += (float) Kart.wrap(followed[3] - camYaw) * Math.min(1f, 3f * dt);
                    double turned = Math.toRadians(camYaw);
                    forwardX = -Math.sin(turned);
                    forwardZ = Math.cos(turned);
                }
                double top = session.track().topAt(x, z);
                // The start point of every sight ray: at least 0.35 above the track top at this
                // spot, plus 0.15, so it does not start inside the road.
                class_243 eye = new class_243(x, Math.max(y, Double.isNaN(top) ? y : top + 0.35) + 0.15, z);
                // Die niedrigste Hebung, von der aus das Kart frei zu sehen ist.
                double lift = -1.0;
                for (int step = 0; step <= 10; step++) {
                    double tried = step / 10.0;
                    if (clearView(mc, eye, boom(x, y, z, forwardX, forwardZ, tried), forwardX, forwardZ)) {
                        lift = tried;
                        break;
                    }
                }
                // The slope over 8 blocks. Road 2 higher ahead than behind gives 0.25, capped at
                // 0.3.
                double ahead = session.track().topAt(x + forwardX * 4.0, z + forwardZ * 4.0);
                double behind = session.track().topAt(x - forwardX * 4.0, z - forwardZ * 4.0);
                double climb = !Double.isNaN(ahead) && !Double.isNaN(behind)
                        ? Math.max(0.0, Math.min(0.3, (ahead - behind) / 8.0)) : 0.0;
                climbLift += (climb - climbLift) * Math.min(1.0, 1.5 * dt);
                // The slope minimum only applies when a clear lift was found.
                if (lift >= 0.0) lift = Math.max(lift, climbLift);
                if (!camKnown) camLift = Math.max(0.0, lift);
                double atX;
                double atY;
                double atZ;
                // When no lift gives a clear view, a ray goes to the lowest boom end. On a hit,
                // the camera sits 0.2 back from the hit point toward the eye.
                if (lift < 0.0) {
                    // Nirgends frei: die Kamera rueckt bis vor das Hindernis.
                    camLift = 0.0;
                    double[] end = boom(x, y, z, forwardX, forwardZ, 0.0);
                    class_243 target = new class_243(end[0], end[1], end[2]);
                    class_3965 hit = mc.field_1687.method_17742(new class_3959(eye, target,
                            class_3959.class_3960.field_23142, class_3959.class_242.field_1348, mc.field_1724));
                    class_243 at = hit.method_17783() == class_239.class_240.field_1332
                            ? hit.method_17784().method_1020(target.method_1020(eye).method_1029().method_1021(0.2))
                            : target;
                    atX = at.field_1352;
                    atY = at.field_1351;
                    atZ = at.field_1350;
                } else {
                    // The lift jumps up at once and eases down at 2.5 per second. If the eased
                    // boom is blocked, it falls back to the lift found in the search.
                    camLift = lift > camLift ? lift : camLift + (lift - camLift) * Math.min(1.0, 2.5 * dt);
                    double[] end = boom(x, y, z, forwardX, forwardZ, camLift);
                    if (!clearView(mc, eye, end, forwardX, forwardZ)) {
                        camLift = lift;
                        end = boom(x, y, z, forwardX, forwardZ, camLift);
                    }
                    atX = end[0];
                    atY = end[1];
                    atZ = end[2];
                }
                // On the first frame after a reset, the position is taken directly.
                if (!camKnown) {
                    camX = atX;
                    camY = atY;
                    camZ = atZ;
                    camKnown = true;
                }
                camX = atX;
                camZ = atZ;
                // Nach oben sofort, nach unten gedaempft, solange die Sicht frei bleibt.
                double eased = atY > camY ? atY : camY + (atY - camY) * Math.min(1f, 9f * dt);
                camY = mc.field_1687.method_17742(new class_3959(eye,
                        new class_243(atX, eased, atZ), class_3959.class_3960.field_23142,
                        class_3959.class_242.field_1348, mc.field_1724)).method_17783()
                        == class_239.class_240.field_1332 ? atY : eased;
                // The pitch never goes below 15°. The free look is added to it afterward.
                float pitch = (float) Math.max(15.0,
                        Math.toDegrees(Math.atan2(atY - y + 0.3, Math.hypot(atX - x, atZ - z) + 1.5)));
                return new double[]{camX, camY, camZ, camYaw, pitch + lookPitch, 1.0};
            }
        }
    }

    /** Der ungebaute Looping, auf den das Kart gerade zufaehrt, oder der, in dem es faehrt. */
    private static Track.Loop loopNear(Track track, Kart kart) {
        // While the kart is in a loop, that loop is returned even if it is built. Otherwise only
        // unbuilt loops are checked.
        if (kart.looping()) return kart.loop();
        double yaw = Math.toRadians(kart.yaw);
        double forwardX = -Math.sin(yaw);
        double forwardZ = Math.cos(yaw);
        // A loop is picked up earlier at higher speed: max(8, 2 × |speed|), so speed 6 gives 12
        // blocks.
        double early = noLoops(track) ? 0.0 : Math.max(8f, 2f * Math.abs(kart.speed));
        for (Track.Loop loop : track.loops()) {
            if (loop.built()) continue;
            double along = loop.along(kart.x, kart.z);
            // The kart must be from radius+early before the loop to radius+3 past it, within
            // half+1 sideways and 1.5 in height, and heading along the loop within 60°, since the
            // dot product must exceed 0.5.
            if (along > -loop.radius() - early && along < loop.radius() + 3.0
                    && Math.abs(loop.across(kart.x, kart.z)) < loop.half() + 1.0
                    && Math.abs(kart.y - loop.y()) < 1.5
                    && forwardX * loop.dx() + forwardZ * loop.dz() > 0.5) {
                return loop;
            }
        }
        return null;
    }

    /** Die gemittelte Strassenhoehe vor und hinter dem Kart, hoechstens 0,6 von ihm weg. */
    private static double roadHeight(Track track, Kart kart) {
        // While airborne, the kart's own height is used.
        if (kart.air) return kart.y;
        double yaw = Math.toRadians(kart.yaw);
        double forwardX = -Math.sin(yaw);
        double forwardZ = Math.cos(yaw);
        double sum = 0.0;
        int count = 0;
        // Samples 5 points from 2 blocks behind to 2 ahead, skipping gaps and tops more than 3
        // away. The mean is then clamped to ±0.6 of the kart's height.
        for (int step = -2; step <= 2; step++) {
            double top = track.topAt(kart.x + forwardX * step, kart.z + forwardZ * step);
            if (!Double.isNaN(top) && Math.abs(top - kart.y) < 3.0) {
                sum += top;
                count++;
            }
        }
        return count == 0 ? kart.y : Math.max(kart.y - 0.6, Math.min(kart.y + 0.6, sum / count));
    }

    private static boolean noLoops(Track track) {
        return track.loops().isEmpty();
    }

    /**
     * Drains key presses while driving so the game never acts on them.
     */
    public static void keys(class_315 options) {
        if (!driving()) return;
        while (options.field_1824.method_1436()) nextView();
        while (options.field_1886.method_1436()) useClicks++;
        // Beim Fahren gehen diese Tasten nicht an das Spiel.
        class_304[] swallowed = {options.field_1886, options.field_1904, options.field_1871,
                options.field_1869, options.field_1831, options.field_1822};
        for (class_304 key : swallowed) {
            while (key.method_1436()) ;
            key.method_23481(false);
        }
        // Every key in field_1852 is drained too, without resetting its state.
        for (class_304 key : options.field_1852) {
            while (key.method_1436()) ;
        }
    }

    private static boolean blockedByMatch() {
        MimiGames games = MimiGames.get();
        if (games != null && games.match() != null && games.match().playing()) {
            say(Component.text("Du spielst gerade ein Mimi-Spiel.", NamedTextColor.GRAY));
            return true;
        }
        return false;
    }

    /**
     * Prefers the track driven last if it is still saved, otherwise the only saved track. With
     * several saved it returns null, and drive then lists them.
     */
    private static String last(KartTracks tracks) {
        if (trackName != null && tracks.track(trackName) != null) return trackName;
        List<String> names = tracks.names();
        return names.size() == 1 ? names.get(0) : null;
    }

    /**
     * Wo die Bahn gefahren wird. Steht man nahe ihrer Startlinie und liegt sie dort wirklich,
     * auf ihr selbst; sonst wird sie vor den Spieler versetzt und, wo Gelaende im Weg ist,
     * angehoben. Gibt die Verschiebung zurueck, die versetzte Bahn steht in {@code moved[0]}.
     */
    static double[] place(Track track, Track[] moved) {
        class_310 mc = class_310.method_1551();
        class_746 player = mc.field_1724;
        double[] start = track.startMiddle();
        // Within NEAR blocks of the start middle, measured horizontally with start[0] as x and
        // start[1] as z, and only if KartProbe confirms the track really lies there. In that case
        // the offset is zero.
        if (Math.hypot(player.method_23317() - start[0], player.method_23321() - start[1]) < NEAR
                && KartProbe.real(mc.field_1687, track)) {
            moved[0] = track;
            return new double[3];
        }
        class_243 look = player.method_5720();
        // Guards the division when the look vector is nearly vertical.
        double flat = Math.max(0.001, Math.hypot(look.field_1352, look.field_1350));
        double x = player.method_23317() + look.field_1352 / flat * 4.0;
        double z = player.method_23321() + look.field_1350 / flat * 4.0;
        double top = track.topAt(start[0], start[1]);
        int dx = (int) Math.round(x - start[0]);
        int dz = (int) Math.round(z - start[1]);
        // The player at (100, 64, 200) looking along +x, with the start at (10, 30) and its top at
        // 60, gives x 104 and an offset of (94, 4, 170). The track's y0 is used when no top is
        // known at the start.
        int dy = (int) Math.round(player.method_23318() - (Double.isNaN(top) ? track.y0() : top));
        int lift = lift(mc.field_1687, track.movedBy(dx, dy, dz));
        if (lift > MOST_LIFT) {
            say(Component.text("Hier steht viel im Weg der Bahn. Auf einer freien, ebenen Fläche fährt es sich schöner.",
                    NamedTextColor.GRAY));
        }
        // Any lift beyond MOST_LIFT is dropped, and the message above warns about it.
        int up = dy + Math.min(MOST_LIFT, lift);
        moved[0] = track.movedBy(dx, up, dz);
        return new double[]{dx, up, dz};
    }

    /** Die Kamera an einem Ausleger hinter dem Kart; {@code lift} hebt sie hoeher und naeher. */
    private static double[] boom(double x, double y, double z, double forwardX, double forwardZ, double lift) {
        // With lift 0.5 the camera sits 1.2 back and 1.65 up, plus pitch/60, so a higher lift
        // means higher and closer.
        double back = 1.9 - 1.4 * lift;
        double up = 0.7 + 1.9 * lift + lookPitch / 60.0;
        return new double[]{x - forwardX * back, y + up, z - forwardZ * back};
    }

    /** Ob der Blick vom Kart zur Kamera frei ist, in der Mitte, zu beiden Seiten und etwas hoeher. */
    private static boolean clearView(class_310 mc, class_243 eye, double[] at, double forwardX, double forwardZ) {
        // Casts four rays to the camera point: the center, 0.3 to each side across the heading,
        // and 0.25 higher. Any field_1332 hit makes the view blocked.
        double side = 0.3;
        for (double[] point : new double[][]{{at[0], at[1], at[2]},
                {at[0] + forwardZ * side, at[1], at[2] - forwardX * side},
                {at[0] - forwardZ * side, at[1], at[2] + forwardX * side}, {at[0], at[1] + 0.25, at[2]}}) {
            if (mc.field_1687.method_17742(new class_3959(eye, new class_243(point[0], point[1], point[2]),
                    class_3959.class_3960.field_23142, class_3959.class_242.field_1348, mc.field_1724))
                    .method_17783() == class_239.class_240.field_1332) {
                return false;
            }
        }
        return true;
    }

    /** Ob die Augen des Fahrers in einem festen Block stecken. */
    private static boolean insideBlock(class_310 mc, Kart kart) {
        // Checks the block 0.55 above the kart. A non-empty shape from method_26220 counts as
        // being inside a block.
        class_2338 pos = class_2338.method_49637(kart.x, kart.y + 0.25 + 0.3, kart.z);
        return !mc.field_1687.method_8320(pos).method_26220(mc.field_1687, pos).method_1110();
    }

    /** Wie viele Bloecke das Gelaende hoechstens ueber der Strasse der Bahn steht. */
    static int lift(class_1937 level, Track track) {
        // For each road cell with a known top, compares the level height at that column with the
        // top and rounds up. A height of 67 over a top of 64.0 gives 3, and the largest value
        // wins.
        int lift = 0;
        for (int dz = 0; dz < track.depth(); dz++) {
            for (int dx = 0; dx < track.width(); dx++) {
                double wx = track.x0() + dx + 0.5;
                double wz = track.z0() + dz + 0.5;
                if (track.surfaceAt(wx, wz) == Surface.NONE) continue;
                double top = track.topAt(wx, wz);
                if (Double.isNaN(top)) continue;
                lift = Math.max(lift,
                        (int) Math.ceil(level.method_8624(class_2902.class_2903.field_13197,
                                (int) Math.floor(wx), (int) Math.floor(wz)) - top));
            }
        }
        return lift;
    }

    /**
     * Leaves only while the match is still playing.
     */
    private static void giveUp() {
        MimiGames games = MimiGames.get();
        if (games != null && games.match() != null && games.match().playing()) games.leave();
    }

    /**
     * Resets all per-run state for a new session. For duels it opens the KartLink peer channel,
     * and relayed clock offsets are passed on to MimiGames.
     */
    private static void begin(KartSession run, String name, String match, boolean showKeys) {
        session = run;
        drivenIn = class_310.method_1551().field_1687;
        rivalSaid = Long.MIN_VALUE;
        cheered = false;
        standing = class_310.method_1551().field_1724 == null ? null : class_310.method_1551().field_1724.method_73189();
        // The default is true only for solo runs. Duel and race callers overwrite it afterward.
        ownTrack = match == null;
        recordTrack = null;
        trackName = name;
        matchId = match;
        suspended = false;
        since = System.currentTimeMillis();
        shiftSince = -1;
        steer = 0;
        lastFrame = 0;   // der erste Frame macht keinen Satz
        sentAt = 0;
        TRAIL.clear();
        trailAt = 0;
        camKnown = false;
        lookYaw = 0;
        lookPitch = 0;
        KartWorld.begin();
        if (match != null) {
            String peer = match;
            KartLink.open(peer, body -> rival(peer, body),
                    offset -> {
                        MimiGames games = MimiGames.get();
                        if (games != null) games.relayClock(offset);
                    });
        }
        if (showKeys) {
            say(Component.text("WASD fahren · Leertaste driften (lange driften gibt Schub)"
                    + " · F5 Kamera · Maus schaut sich um · Shift halten zum Aussteigen",
                    NamedTextColor.GRAY));
        }
    }

    private static void end(String message) {
        // KartWatch is only told during races, so it is only untold then.
        if (raceId != null) KartWatch.untell();
        // Clears the run's state. raceDriven, cheered and raceTold stay as they are, and begin or
        // startRace reset them.
        KartLink.close();
        session = null;
        drivenIn = null;
        standing = null;
        matchId = null;
        raceId = null;
        raceLobby = null;
        suspended = false;
        shiftSince = -1;
        KartWorld.end();
        if (message != null) show(message);
    }

    private static void show(String value) {
        note = value;
        // Each message shows for 3.5 s and replaces any earlier one.
        noteUntil = System.currentTimeMillis() + 3500;
    }

    private static double round(double value) {
        // Rounds to two decimals, so 3.14159 becomes 3.14.
        return Math.round(value * 100) / 100.0;
    }

    /**
     * A colored chat label that runs the command on click and shows the hover text.
     */
    private static Component button(String label, String command, String hover) {
        return Component.text(label, TextColor.color(0x3DDC84))
                .clickEvent(ClickEvent.runCommand(command))
                .hoverEvent(HoverEvent.showText(Component.text(hover)));
    }

    static void say(Component message) {
        // Every message gets the "[Gokart] " prefix in its own color.
        Laby.labyAPI().minecraft().chatExecutor()
                .displayClientMessage(Component.text("[Gokart] ", TextColor.color(0xE0A23C)).append(message));
    }
}
