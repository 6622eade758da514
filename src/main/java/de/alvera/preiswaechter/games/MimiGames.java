/*
 * Runs head-to-head mini-game matches between two players through a relay, for soccer, kart,
 * dance, duel and four-in-a-row. On each post-phase tick while in a world, it advances the local
 * game, polls the relay for the current match and an invite inbox, and posts this player's side
 * when it has changed. Sending, accepting or following an invite builds a Match and passes it
 * through begin, which resets per-match state, and then started, which does the game-specific
 * setup. Relay replies update the shared "a" and "b" side objects, and the local side lives in
 * mine until send posts it. Once result() is decided, judge posts the last side and then an "end"
 * op, and tellEnd announces the outcome. The tick drops the match 12 seconds after that.
 */
package de.alvera.preiswaechter.games;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.alvera.labyshim.Laby;
import de.alvera.labyshim.client.component.Component;
import de.alvera.labyshim.client.component.event.ClickEvent;
import de.alvera.labyshim.client.component.event.HoverEvent;
import de.alvera.labyshim.client.component.format.NamedTextColor;
import de.alvera.labyshim.client.component.format.TextColor;
import de.alvera.labyshim.event.Phase;
import de.alvera.labyshim.event.Subscribe;
import de.alvera.labyshim.event.client.lifecycle.GameTickEvent;
import de.alvera.preiswaechter.PreiswaechterAddon;
import de.alvera.preiswaechter.fabric.GameRelay;
import de.alvera.preiswaechter.fabric.KartLink;
import de.alvera.preiswaechter.kart.KartDuel;
import de.alvera.preiswaechter.kart.KartSession;
import de.alvera.preiswaechter.kart.Race;
import de.alvera.preiswaechter.ui.FirstSteps;
import de.alvera.preiswaechter.v1_21_11.KartDriving;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import net.minecraft.class_310;

import org.slf4j.LoggerFactory;

/**
 * A single live instance is published by the constructor and reached through get(). Relay
 * callbacks hand their work back with executeNextTick, so fields shared with the tick are changed
 * on the game's tick.
 */
public final class MimiGames {

    /**
     * Read from the system property "chronokit.games.dev". When set, ticks run even when
     * mc.method_47392() is true, and the kart and inbox paths skip their active-server and sharing
     * checks.
     */
    private static final boolean DEV = Boolean.getBoolean("chronokit.games.dev");

    /**
     * Set by the constructor, so the most recently constructed object wins. It is null before any
     * is built.
     */
    private static MimiGames instance;

    /**
     * Window hook that open() calls with this object and the plays-along flag. It is skipped while
     * null and for soccer and kart matches.
     */
    public static volatile BiConsumer<MimiGames, Boolean> opener;

    public static MimiGames get() { return instance; }

    private final PreiswaechterAddon addon;


    /**
     * at is a local-clock millisecond time, converted from the server's timestamp in inbox. opt is
     * the optional dance song text.
     */
    public record Invite(String match, MimiGame game, String from, String fromName, long at, String opt) {
        /**
         * The song label is appended only when opt parses to a DanceSongs choice. Otherwise the
         * plain game label is shown.
         */
        public String label() {
            var choice = DanceSongs.Choice.of(opt);
            return choice == null ? game.label() : game.label() + ": " + choice.label();
        }
    }

    /**
     * One leaderboard row, copied from the GameBoards top list by board().
     */
    public record Leader(String name, int wins) {}

    /**
     * Holds the relay's view of one match. Identity fields are fixed at construction, while state
     * fields are refreshed by update on every poll. sideA and sideB hold the latest side payloads
     * and are replaced wholesale by read.
     */
    public static final class Match {
        final String id;
        final MimiGame game;
        String state;
        final long seed;
        long start;
        /**
         * Ids are compared as plain strings. Both sides use the 32-character dashless lowercase
         * form that invite builds and uuid() parses.
         */
        final String aId, aName, bId, bName;
        String winner;
        String left;
        String opt;
        boolean plain;
        JsonObject sideA = new JsonObject();
        JsonObject sideB = new JsonObject();
        final boolean mineIsA;

        /**
         * Expects id, game, state and objects a and b, each with id and name, and a missing key
         * throws. mineIsA is true only when mine equals a's id. game can come back null from
         * MimiGame.of, and follow discards such a match.
         */
        Match(JsonObject j, String mine) {
            this.id = j.get("id").getAsString();
            this.game = MimiGame.of(j.get("game").getAsString());
            this.seed = j.has("seed") ? j.get("seed").getAsLong() : 0L;
            var a = j.getAsJsonObject("a");
            var b = j.getAsJsonObject("b");
            this.aId = a.get("id").getAsString();
            this.aName = a.get("name").getAsString();
            this.bId = b.get("id").getAsString();
            this.bName = b.get("name").getAsString();
            this.mineIsA = aId.equals(mine);
            update(j);
        }

        /**
         * Any key the reply omits resets to its default: start becomes 0, winner, left and opt
         * become null, and plain becomes false. A poll without those keys therefore clears them.
         */
        void update(JsonObject j) {
            this.state = j.get("state").getAsString();
            this.start = j.has("start") ? j.get("start").getAsLong() : 0L;
            this.winner = j.has("winner") ? j.get("winner").getAsString() : null;
            this.left = j.has("left") ? j.get("left").getAsString() : null;
            this.opt = j.has("opt") && j.get("opt").isJsonPrimitive() ? j.get("opt").getAsString() : null;
            this.plain = j.has("plain") && j.get("plain").isJsonPrimitive() && j.get("plain").getAsBoolean();
        }

        /**
         * Result codes are 0 for undecided, 1 for side a, 2 for side b and 3 for a draw. A leave
         * counts for whoever stayed: left "a" yields 2, and any other left value yields 1. The
         * winner string only counts once the state is ended or declined.
         */
        public int finalResult() {
            if (left != null) return left.equals("a") ? 2 : 1;
            if (!ended() || winner == null) return 0;
            return winner.equals("draw") ? 3 : winner.equals(aId) ? 1 : 2;
        }

        public DanceSongs.Choice choice() { return DanceSongs.Choice.of(opt); }

        public String id() { return id; }
        public MimiGame game() { return game; }
        public boolean playing() { return "playing".equals(state); }
        public boolean invited() { return "invited".equals(state); }
        /**
         * A declined invite also counts as ended, so polling stops for it and the tick cleanup can
         * drop it.
         */
        public boolean ended() { return "ended".equals(state) || "declined".equals(state); }
        public boolean mineIsA() { return mineIsA; }
        /**
         * Uses the same 1/2 codes as finalResult and result(), so the two can be compared
         * directly.
         */
        public int mySide() { return mineIsA ? 1 : 2; }
        public String opponentName() { return mineIsA ? bName : aName; }
        public String opponentId() { return mineIsA ? bId : aId; }
        /**
         * Parses the opponent's 32-hex id. A malformed id gives the all-zero UUID.
         */
        public UUID opponent() { return uuid(opponentId()); }
        public long seed() { return seed; }
        public long start() { return start; }
        public JsonObject sideA() { return sideA; }
        public JsonObject sideB() { return sideB; }
    }

    /**
     * Replaced wholesale on the tick by inbox, and read by invites() and answer.
     */
    private final List<Invite> invites = new CopyOnWriteArrayList<>();
    /**
     * Match ids already announced in chat, so each invite is told once. Entries are never removed.
     */
    private final Set<String> told = new HashSet<>();
    /**
     * Ids of matches dropped after their end, so the inbox's running-match hint does not follow
     * them again.
     */
    private final Set<String> finished = new HashSet<>();

    /**
     * Volatile because relay callbacks compare it against their captured match before acting.
     */
    private volatile Match match;

    /**
     * Each flag keeps at most one inbox or match request in flight. The reply callback clears it.
     */
    private volatile boolean inboxBusy;
    private volatile boolean pollBusy;
    /**
     * This player's side payload. dirty marks that it changed since the last send.
     */
    private JsonObject mine = new JsonObject();
    private boolean dirty;
    /**
     * Server clock minus local clock, in milliseconds. It is added in serverNow.
     */
    private volatile long offset;
    /**
     * Set once judge has posted the end op for the current match.
     */
    private boolean reported;
    private boolean toldEnd;
    /**
     * Set when the end is told, or when an invite is sent. The tick drops ended matches 12 seconds
     * after it, and unanswered own invites 120 seconds after it.
     */
    private long endedAt;
    /**
     * Bumped on every visible change, so the UI can tell when to redraw.
     */
    private volatile int revision;

    /**
     * Own duel moves, one code character per round.
     */
    private final StringBuilder duel = new StringBuilder();
    /**
     * Own four-in-a-row column drops, in order.
     */
    private final List<Integer> four = new ArrayList<>();

    private DanceGame dance;
    private boolean danceDone;
    /**
     * Song text this player requested when inviting to dance. It is null for other games.
     */
    private String danceAsked;

    private SoccerField soccer;
    /**
     * Local time of the last soccer step, prediction or field rebuild. soccerAge measures from it.
     */
    private long soccerAt;
    /**
     * Server timestamp "t" of the last host snapshot adopted. A repeated snapshot is ignored.
     */
    private long soccerSent;

    public MimiGames(PreiswaechterAddon addon) {
        this.addon = addon;
        instance = this;
    }

    public int revision() { return revision; }
    public Match match() { return match; }

    /**
     * Returns only invites younger than 120 seconds by the local clock. An invite made 130000 ms
     * ago is left out but stays in the list until the next inbox swap.
     */
    public List<Invite> invites() {
        long now = System.currentTimeMillis();
        var out = new ArrayList<Invite>();
        for (var i : invites) {
            if (now - i.at() < 120_000L) out.add(i);
        }
        return out;
    }

    public long serverNow() { return System.currentTimeMillis() + offset; }

    @Subscribe
    public void onTick(GameTickEvent event) {
        // The pre-phase is ignored, so the work runs once per tick.
        if (event.phase() != Phase.POST) return;

        // Tick counter that paces dance progress (every 20 ticks) and soccer snapshots (every 4
        // ticks).
        ticks++;
        var mc = class_310.method_1551();
        // Nothing runs until both the world and player fields are present.
        boolean here = mc.field_1687 != null && mc.field_1724 != null;
        if (!here || (!DEV && mc.method_47392())) return;

        long now = System.currentTimeMillis();

        // Takes one snapshot of the volatile field, so the tick works on a single match even if
        // answer or leave replace it meanwhile.
        var m = match;
        if (m != null && m.playing()) play(m, now);

        // Twelve seconds after the end was told, the match is marked finished and dropped. The
        // endedAt > 0 check skips matches begin has just reset.
        if (m != null && (m.ended() || toldEnd) && endedAt > 0 && now - endedAt > 12_000L) {
            finished.add(m.id);
            match = null;
            revision++;
        }
        // An invite this player sent (side a) that is still unanswered 120 seconds after sending
        // is dropped locally.
        if (m != null && m.invited() && m.mineIsA() && now - endedAt > 120_000L && endedAt > 0) {
            match = null;
            revision++;
        }
        // Ended matches are not polled, and a new poll waits until the previous one has answered.
        if (m != null && !pollBusy && now >= nextPoll && !m.ended()) poll(m, now);

        if (DEV || addon.activeServer() != null) KartRace.tick();

        if (!inboxBusy && now >= nextInbox && (DEV || addon.activeServer() != null) && (DEV || GameRelay.active() || sharing()))
            inbox(now);

        // Sends only while playing, with no post in flight, after the nextSend throttle, and only
        // when the side changed.
        if (dirty && !sending && now >= nextSend && m != null && m.playing()) send(m);
    }

    /**
     * Invites are checked only if friend sharing is switched on and FirstSteps is not still
     * waiting.
     */
    private boolean sharing() {
        return addon.configuration().friendsShare().get() && !FirstSteps.waiting(addon);
    }

    /**
     * Counts consecutive non-200 inbox replies. It drives the backoff in inbox and resets on
     * success.
     */
    private volatile int inboxFailures;

    private long nextInbox;
    /**
     * The base interval is 30 s while playing, otherwise 8 s if friend sharing has entries or DEV
     * is set, else 30 s. It doubles per failure up to 16 times and is capped at 120 s. For
     * example, 8000 after 3 failures waits 64000, and after 5 failures 8000 shifted by 4 is
     * 128000, which is capped to 120000.
     */
    private void inbox(long now) {
        boolean busy = match != null && match.playing();
        boolean known = addon.friendShare() != null && addon.friendShare().count() > 0;
        int every = busy ? 30_000 : (known || DEV ? 8_000 : 30_000);
        var wait = Math.min(120_000, ((long) every) << Math.min(4, inboxFailures));
        nextInbox = now + wait;
        inboxBusy = true;
        GameRelay.get("inbox", GameRelay.me()).thenAccept(j -> {
            inboxBusy = false;
            if (status(j) != 200) {
                inboxFailures++;
                return;
            }
            inboxFailures = 0;
            clock(j);
            var fresh = new ArrayList<Invite>();
            // The age is measured on the server clock and then moved onto the local clock, so
            // invites() can compare it with currentTimeMillis. An invite sent 10 s ago by server
            // time gets at = local now − 10000. Future timestamps count as age 0.
            for (var e : j.getAsJsonArray("invites")) {
                var o = e.getAsJsonObject();
                var game = MimiGame.of(o.get("game").getAsString());
                // Invites for a game this client does not know are skipped.
                if (game == null) continue;
                var age = Math.max(0L, serverNow() - o.get("at").getAsLong());
                fresh.add(new Invite(o.get("match").getAsString(), game,
                        o.get("from").getAsString(), o.get("fromName").getAsString(),
                        System.currentTimeMillis() - age,
                        o.has("opt") && o.get("opt").isJsonPrimitive() ? o.get("opt").getAsString() : null));
            }
            Laby.labyAPI().minecraft().executeNextTick(() -> {
                invites.clear();
                invites.addAll(fresh);
                for (var i : fresh) {
                    // Set.add is true only for a new id, so a repeated inbox reply does not
                    // re-announce the invite.
                    if (told.add(i.match())) {
                        tellInvite(i);
                        revision++;
                    }
                }
                // A running match id in the reply is followed unless it has already finished here
                // or is the current match.
                var running = j.get("match");
                if (running != null && !running.isJsonNull()
                        && !finished.contains(running.getAsString())
                        && (match == null || !match.id().equals(running.getAsString())))
                    follow(running.getAsString());
            });
        });
    }

    /**
     * Fetches a match this client is not yet tracking. It is adopted unless the game is unknown or
     * the match has ended, and it is started at once if already playing. pollBusy keeps the tick
     * from polling while this is in flight.
     */
    private void follow(String id) {
        pollBusy = true;
        GameRelay.get("match", id, "me", GameRelay.me()).thenAccept(j -> {
            pollBusy = false;
            if (status(j) != 200) return;
            clock(j);
            Laby.labyAPI().minecraft().executeNextTick(() -> {
                var m = new Match(j.getAsJsonObject("match"), GameRelay.me());
                if (m.game == null || m.ended()) return;
                begin(m);
                read(m, j);
                if (m.playing()) started(m, false);
            });
        });
    }

    private long nextPoll;
    private void poll(Match m, long now) {
        // Polls every 2 s while invited. Otherwise soccer polls every 200 ms, kart every 1000 ms
        // when KartLink.peerLive() else 200 ms, dance every 1000 ms, and the rest every 700 ms.
        nextPoll = now + (m.invited() ? 2000 : switch (m.game) {
            case SOCCER -> 200;
            case KART -> KartLink.peerLive() ? 1000 : 200;
            case DANCE -> 1000;
            default -> 700;
        });
        pollBusy = true;
        GameRelay.get("match", m.id, "me", GameRelay.me()).thenAccept(j -> {
            pollBusy = false;
            int s = status(j);
            // A 404 drops the match, but only if it is still the same object the poll was made
            // for.
            if (s == 404) { Laby.labyAPI().minecraft().executeNextTick(() -> { if (match == m) { match = null; revision++; } }); return; }
            if (s != 200) return;
            clock(j);
            Laby.labyAPI().minecraft().executeNextTick(() -> {
                // Ignores replies for a match that leave, answer or follow has since replaced.
                if (match != m) return;
                // Captured before update, so the invited-to-playing change runs started exactly
                // once. The invited-to-declined change sets toldEnd and endedAt, so the 12 s
                // cleanup removes the match.
                var wasInvited = m.invited();
                m.update(j.getAsJsonObject("match"));
                read(m, j);
                if (wasInvited && m.playing()) started(m, false);
                else if (wasInvited && "declined".equals(m.state)) {
                    say(Component.text(m.opponentName() + " möchte gerade nicht spielen.", NamedTextColor.GRAY));
                    endedAt = System.currentTimeMillis(); toldEnd = true;
                }
                // Judges on every poll while playing, because fresh opponent data may decide the
                // result.
                if (m.playing()) judge(m);
                // Covers an end decided on the relay, such as the opponent judging first or
                // leaving, before this side reported one.
                if ("ended".equals(m.state) && !toldEnd) tellEnd(m);
                revision++;
            });
        });
    }

    /**
     * Missing or non-object sides become empty objects. An exception from takeNews is logged once
     * per instance and swallowed, so one bad payload does not stop polling.
     */
    private void read(Match m, JsonObject j) {
        m.sideA = object(j.get("a"));
        m.sideB = object(j.get("b"));
        try {
            takeNews(m);
        } catch (RuntimeException e) {
            if (!badNewsLogged) {
                badNewsLogged = true;
                LoggerFactory.getLogger("ChronoKit").warn("Unlesbare Spieldaten", e);
            }
        }
    }
    private boolean badNewsLogged;

    /**
     * Only side b adopts the host's soccer snapshot, and only when its "t" differs from the last
     * one adopted. The field is rebuilt first when it is absent or its center moved. Kart passes
     * the opponent's side to KartDriving.
     */
    private void takeNews(Match m) {
        if (m.game == MimiGame.SOCCER && !m.mineIsA) {
            var fresh = SoccerField.load(m.sideA);
            var at = fresh != null ? whole(m.sideA.get("t"), 0L) : 0L;
            if (fresh != null && at != soccerSent) {
                soccerSent = at;
                // The snapshot age in seconds on the server clock. For example, t 300 ms old gives
                // 0.3. A missing t gives 0.
                double age = at == 0 ? 0.0 : Math.max(0L, serverNow() - at) / 1000.0;
                if (soccer == null || soccer.centerX() != fresh.centerX() || soccer.centerZ() != fresh.centerZ()) {
                    soccer = SoccerField.load(m.sideA);
                    soccerAt = System.currentTimeMillis();
                }
                soccer.adopt(fresh, age);
                goals(m);
            }
        }
        if (m.game == MimiGame.KART) KartDriving.rival(m.id, m.mineIsA ? m.sideB : m.sideA);
    }

    /**
     * Track chosen for the next kart invite. invite consumes it.
     */
    private String kartTrack;

    private int ticks;

    /**
     * Local time of the last offset change, used to size the slew step during a race.
     */
    private long adjustedAt;

    /**
     * Takes the reply's "now" as server time, unless relayClock set the offset within the last 10
     * s.
     */
    private void clock(JsonObject j) {
        if (j.has("now") && System.currentTimeMillis() - relayClockAt > 10_000L)
            adjust(j.get("now").getAsLong() - System.currentTimeMillis());
    }

    /**
     * During a running race the offset moves by at most max(5, elapsed/100) ms per call. For
     * example, 2000 ms since the last change allows 20 ms, so a target 500 ms away moves 20 ms.
     * Outside a race it jumps straight to the new value.
     */
    private void adjust(long offset) {
        long now = System.currentTimeMillis();
        KartSession session = KartDriving.session();
        if (session != null && session.race().going(serverNow())) {
            // during a running race the offset only drifts a little per step
            long max = Math.max(5L, Math.max(0L, now - adjustedAt) / 100L);
            this.offset += Math.max(-max, Math.min(max, offset - this.offset));
        } else this.offset = offset;
        adjustedAt = now;
    }

    /**
     * When relayClock last set the offset. For 10 s after that, clock and serverTime leave it
     * alone.
     */
    private volatile long relayClockAt;

    public void serverTime(long server) { if (System.currentTimeMillis() - relayClockAt > 10_000L) adjust(server - System.currentTimeMillis()); }

    /**
     * Still goes through adjust, so during a race this offset is slewed as well.
     */
    public void relayClock(long offset) {
        adjust(offset);
        relayClockAt = System.currentTimeMillis();
    }

    /**
     * Stores the track for the invite call below, which reads and clears it.
     */
    public void inviteKart(java.util.UUID to, String toName, String track) {
        kartTrack = track;
        invite(to, toName, MimiGame.KART);
    }

    public void invite(java.util.UUID to, String toName, MimiGame game) {
        invite(to, toName, game, null);
    }

    public void inviteDance(java.util.UUID to, String toName, DanceSongs.Choice song) {
        invite(to, toName, MimiGame.DANCE, song == null ? null : song.text());
    }

    /**
     * Refuses while an unfinished match exists. A kart invite without a track opens the track
     * picker instead. On a 200 reply it builds a local invited Match with this player as side a.
     * Setting endedAt to the send time starts the 120 s expiry in the tick.
     */
    private void invite(java.util.UUID to, String toName, MimiGame game, String opt) {
        if (match != null && !match.ended()) {
            say(Component.text("Du spielst schon: erst beenden oder aufgeben.", NamedTextColor.GRAY));
            return;
        }
        var track = kartTrack;
        // Cleared before any return, so a track never carries over to a later invite.
        kartTrack = null;
        if (game == MimiGame.KART && track == null) {
            GameCommand.kartTracks(toName);
            return;
        }

        var j = new JsonObject();
        j.addProperty("op", "invite");
        // Dashless lowercase hex, the same form GameRelay ids use and uuid() parses.
        j.addProperty("to", to.toString().replace("-", "").toLowerCase(Locale.ROOT));
        j.addProperty("toName", toName);
        j.addProperty("game", game.name());
        if (track != null) j.addProperty("track", track);
        if (game == MimiGame.DANCE && opt != null) j.addProperty("opt", opt);
        GameRelay.post(j).thenAccept(r -> Laby.labyAPI().minecraft().executeNextTick(() -> {
            int s = status(r);
            // 429, -1 and other non-200 statuses each get their own chat message, and no match is
            // created.
            if (s == 429) { say(Component.text("Nicht so schnell, gleich noch mal.", NamedTextColor.GRAY)); return; }
            if (s == -1) {
                say(Component.text("Die Einladung kam nicht an: Mojang nimmt die Anmeldung dieses Spiels gerade nicht an. Starte Minecraft einmal neu.", TextColor.color(0xF26A1B)));
                return;
            }
            if (s != 200) {
                say(Component.text("Die Einladung kam nicht an (ChronoKit-Server nicht erreichbar).", TextColor.color(0xF26A1B)));
                return;
            }
            var m = new JsonObject();
            m.addProperty("id", r.get("match").getAsString());
            m.addProperty("game", game.name());
            m.addProperty("state", "invited");
            var aj = new JsonObject(); aj.addProperty("id", GameRelay.me()); aj.addProperty("name", GameRelay.myName());
            var bj = new JsonObject(); bj.addProperty("id", to.toString().replace("-", "").toLowerCase(Locale.ROOT)); bj.addProperty("name", toName);
            m.add("a", aj); m.add("b", bj);
            var novum = new Match(m, GameRelay.me());
            begin(novum);
            // Remembered so started can notice when the accepted match came back without the
            // requested song.
            danceAsked = game == MimiGame.DANCE ? opt : null;
            if (track != null) KartDriving.invited(r.get("match").getAsString(), track);
            endedAt = System.currentTimeMillis();
            var song = DanceSongs.Choice.of(opt);
            say(Component.text("Einladung an " + toName + " geschickt: " + game.label()
                    + (song == null ? "" : " (" + song.label() + ")") + ". Warte auf Antwort …", NamedTextColor.GRAY));
        }));
    }

    /**
     * The invite is removed locally before the reply, so the list updates at once. Accepting is
     * refused only while a match is playing, so an invited or ended match is replaced. The "v" 2
     * field goes in the answer body. On a 200 yes, the reply's match becomes current and starts
     * with the window opened.
     */
    public void answer(String id, boolean yes) {
        Invite g = null;
        // If duplicates exist, the last invite with that id is used for the failure message.
        for (var i : invites) if (i.match().equals(id)) g = i;
        if (yes && match != null && match.playing()) {
            say(Component.text("Du spielst schon: erst beenden oder aufgeben.", NamedTextColor.GRAY));
            return;
        }
        var found = g;
        invites.removeIf(i -> i.match().equals(id));
        revision++;
        var j = new JsonObject();
        j.addProperty("op", "answer");
        j.addProperty("match", id);
        j.addProperty("yes", yes);
        j.addProperty("v", 2);
        GameRelay.post(j).thenAccept(r -> Laby.labyAPI().minecraft().executeNextTick(() -> {
            if (status(r) != 200) {
                say(Component.text(found == null ? "Die Einladung gilt nicht mehr." : "Die Einladung von " + found.fromName() + " gilt nicht mehr.", NamedTextColor.GRAY));
                return;
            }
            if (!yes) return;
            clock(r);
            var novum = new Match(r.getAsJsonObject("match"), GameRelay.me());
            begin(novum);
            started(novum, true);
        }));
    }

    /**
     * Clears the match locally first. Only a playing match posts "leave" and announces the
     * forfeit. Invited or ended matches are dropped without telling the relay.
     */
    public void leave() {
        var m = match;
        if (m == null) return;
        match = null;
        revision++;
        if (m.game == MimiGame.KART) KartDriving.stop(null);
        if (m.invited() || m.ended()) {
            return;
        }
        var j = new JsonObject();
        j.addProperty("op", "leave");
        j.addProperty("match", m.id);
        GameRelay.post(j);
        say(Component.text("Aufgegeben. " + m.opponentName() + " bekommt den Sieg.", NamedTextColor.GRAY));
    }

    /**
     * Resets every per-match field for the new match. follow, invite and answer call it before
     * read or started, so no moves, scores or soccer state leak from the previous match. nextPoll
     * 0 makes the next tick poll.
     */
    private void begin(Match m) {
        match = m;
        mine = new JsonObject();
        dirty = false;
        reported = false;
        toldEnd = false;
        endedAt = 0L;
        duel.setLength(0);
        four.clear();
        dance = null; danceDone = false;
        soccer = null; soccerSent = 0;
        goalsSeen = 0; scoreASeen = 0;
        nextPoll = 0L;
        revision++;
    }

    /**
     * Soccer's side a builds the pitch and marks it dirty, so the field goes out first. Dance uses
     * the chosen song, or DanceGame.classic seeded by the match seed when there is none. The
     * window opens only for games other than soccer and kart.
     */
    private void started(Match m, boolean mitspielen) {
        var s = Component.text(m.game.label() + " gegen " + m.opponentName() + " beginnt! ", TextColor.color(0x3DDC84));
        var e = m.game == MimiGame.SOCCER
                ? s.append(Component.text("Die Tore stehen zwischen euch: lauf in den Ball!", NamedTextColor.WHITE))
                : m.game == MimiGame.KART
                ? s.append(Component.text("Gleich zählt die Ampel. WASD fahren, Leertaste driften.", NamedTextColor.WHITE))
                : s.append(button("[Spiel öffnen]", "/chronokit spiel", "Öffnet das Spielfenster"));
        say(e);
        if (m.game == MimiGame.KART) KartDriving.duel(m);
        if (m.game == MimiGame.DANCE) {
            var song = m.choice();
            dance = song == null ? DanceGame.classic(m.seed) : DanceGame.of(song, true);
            // Shown to the inviter when a song was requested but the match carries no choice.
            if (song == null && danceAsked != null && m.mineIsA)
                say(Component.text(m.opponentName() + " hat eine ältere ChronoKit-Version: ihr tanzt das klassische Tanz-Battle.", NamedTextColor.GRAY));
        }
        if (m.game == MimiGame.SOCCER && m.mineIsA) {
            soccer = pitch(m);
            dirty = true;
        }
        if (m.game != MimiGame.SOCCER && m.game != MimiGame.KART) open(mitspielen);
        revision++;
    }

    public void open() { open(true); }
    public void open(boolean mitspielen) {
        var sink = opener;
        if (sink != null && match != null
                && match.game != MimiGame.SOCCER && match.game != MimiGame.KART) sink.accept(this, mitspielen);
    }


    /**
     * Per-tick driving of the game. Kart copies its side from KartDriving, the soccer host steps
     * the field while side b predicts it, and dance updates against song time. Dance sends
     * progress every 20 ticks once the song has begun, then a final side and a judge when it
     * finishes.
     */
    private void play(Match m, long now) {
        if (m.game == MimiGame.KART) {
            var k = KartDriving.side(m.id);
            if (k != null) { mine = k; dirty = true; }
        }
        if (m.game == MimiGame.SOCCER && m.mineIsA && soccer != null) stepSoccer(m);
        else if (m.game == MimiGame.SOCCER && soccer != null) predictSoccer(m, now);
        if (m.game == MimiGame.DANCE && dance != null) {
            // songTime stays -1 until the relay reports a start, which also holds back the
            // periodic dance send.
            long song = songTime(m);
            dance.update(song, dance.live() == null ? null : DanceMusic.heard());
            if (ticks % 20 == 0 && song >= 0 && !danceDone) danceSide(false);
            if (dance.finished(song) && !danceDone) {
                danceDone = true;
                danceSide(true);
                judge(m);
            }
        }
    }

    /**
     * When the opponent is found, method_5739 to the player is under 24, and the two positions are
     * more than 3 apart, the field spans between the two players. Otherwise it spans 8 units ahead
     * along the player's normalized horizontal look direction.
     */
    private SoccerField pitch(Match m) {
        var mc = class_310.method_1551();
        var me = mc.field_1724.method_73189();
        var other = mc.field_1687.method_18470(m.opponent());
        if (other != null && other.method_5739(mc.field_1724) < 24f) {
            var t = other.method_73189();
            if (me.method_1022(t) > 3.0)
                return SoccerField.between(me.field_1352, me.field_1351, me.field_1350, t.field_1352, t.field_1351, t.field_1350);
        }
        var look = mc.field_1724.method_5720();
        // The 0.001 floor avoids dividing by zero when the horizontal look component is zero.
        double lh = Math.max(0.001, Math.hypot(look.field_1352, look.field_1350));
        double fx = look.field_1352 / lh;
        double fz = look.field_1350 / lh;
        return SoccerField.between(me.field_1352, me.field_1351, me.field_1350,
                me.field_1352 + fx * 8, me.field_1351, me.field_1350 + fz * 8);
    }
    /**
     * The host steps the field by 0.05 s per tick. A snapshot is saved every 4 ticks, or at once
     * on a goal, and stamped with server time "t" so side b can work out its age.
     */
    private void stepSoccer(Match m) {
        var mc = class_310.method_1551();
        double[] me = {mc.field_1724.method_23317(), mc.field_1724.method_23321()};
        var v = mc.field_1724.method_18798();
        double speed = Math.hypot(v.field_1352, v.field_1350) * 20.0;
        var foe = mc.field_1687.method_18470(m.opponent());
        double[] foePos = foe == null ? null : new double[]{foe.method_23317(), foe.method_23321()};
        // The opponent's speed comes from its position change since the previous tick, times 20. A
        // change of 0.25 gives 5 per second.
        double foeSpeed = foe == null ? 0 : Math.hypot(foe.method_23317() - foe.field_6014, foe.method_23321() - foe.field_5969) * 20.0;
        int goals = soccer.goals();
        soccer.step(0.05, me, speed, foePos, foeSpeed);
        soccerAt = System.currentTimeMillis();
        goals(m);
        if (ticks % 4 == 0 || soccer.goals() != goals) {
            mine = soccer.save();
            mine.addProperty("t", serverNow());
            dirty = true;
        }
        if (soccer.winner() != 0) judge(m);
    }
    /**
     * Side b extrapolates the field between host snapshots. The host-side (foe) values come first
     * here, the reverse of step's order.
     */
    private void predictSoccer(Match m, long now) {
        var mc = class_310.method_1551();
        double[] me = {mc.field_1724.method_23317(), mc.field_1724.method_23321()};
        var v = mc.field_1724.method_18798();
        double speed = Math.hypot(v.field_1352, v.field_1350) * 20.0;
        var foe = mc.field_1687.method_18470(m.opponent());
        double[] foePos = foe == null ? null : new double[]{foe.method_23317(), foe.method_23321()};
        double foeSpeed = foe == null ? 0 : Math.hypot(foe.method_23317() - foe.field_6014, foe.method_23321() - foe.field_5969) * 20.0;
        soccer.predict(0.05, foePos, foeSpeed, me, speed);
        soccerAt = now;
    }

    private int goalsSeen, scoreASeen;
    /**
     * Announces only goals beyond those already seen. The scorer is found by whether scoreA rose:
     * total goals going from 2 to 3 with scoreA unchanged at 1 means side b scored. The local mine
     * here is a boolean and hides the side-payload field.
     */
    private void goals(Match m) {
        if (soccer.goals() <= goalsSeen) return;
        boolean forA = soccer.scoreA() > scoreASeen;
        goalsSeen = soccer.goals();
        scoreASeen = soccer.scoreA();
        boolean mine = forA == m.mineIsA;
        revision++;
        say(Component.text((mine ? "Tor für dich! " : "Tor für " + m.opponentName() + ". ") + score(m),
                TextColor.color(mine ? 0x3DDC84 : 0xF26A1B)));
    }

    public SoccerField soccer() { return soccer; }
    /**
     * Seconds since the field was last stepped, predicted or rebuilt.
     */
    public double soccerAge() { return (System.currentTimeMillis() - soccerAt) / 1000.0; }


    /**
     * Takes one move per round. It is ignored when the duel is over or this player already chose
     * for the current round. The whole history is sent under "c" as one-character strings, and
     * nextSend 0 lets it go on the next tick.
     */
    public void duelChoose(DuelRules.Move mark) {
        var m = match;
        if (m == null || m.game != MimiGame.DUEL || !m.playing()) return;
        var state = duelState();
        if (state.over() || duel.length() > state.round()) return;
        duel.append(mark.code());
        var a = new JsonArray();
        for (char c : duel.toString().toCharArray()) a.add(String.valueOf(c));
        mine = new JsonObject();
        mine.add("c", a);
        dirty = true;
        nextSend = 0;
        revision++;
    }

    public boolean duelWaiting() { return duel.length() > duelState().round(); }

    /**
     * The move chosen for the current round index, or null while this player has not chosen.
     */
    public DuelRules.Move duelChosen() {
        var s = duelState();
        return duel.length() > s.round() ? DuelRules.Move.of(duel.charAt(s.round())) : null;
    }

    /**
     * Rebuilds the duel from both sides, ordered a then b. If the local history is empty but the
     * relay holds this player's letters, as after follow, they are copied back into duel.
     */
    public DuelRules.State duelState() {
        var m = match;
        if (m == null) return DuelRules.of("", "");
        var theirs = letters(m.mineIsA ? m.sideB : m.sideA);
        var mine = duel.length() > 0 ? duel.toString() : letters(m.mineIsA ? m.sideA : m.sideB);
        if (duel.length() == 0 && !mine.isEmpty()) duel.append(mine);
        return m.mineIsA ? DuelRules.of(mine, theirs) : DuelRules.of(theirs, mine);
    }


    /**
     * A drop is taken only when the game is running, it is this side's turn, and the column is
     * open. The full drop list is sent under "m".
     */
    public void fourDrop(int column) {
        var m = match;
        if (m == null || m.game != MimiGame.FOUR || !m.playing()) return;
        var state = fourState();
        if (state.over() || state.next() != m.mySide() || !state.open(column)) return;
        four.add(column);
        var a = new JsonArray();
        for (Integer c : four) a.add(c);
        mine = new JsonObject();
        mine.add("m", a);
        dirty = true;
        nextSend = 0;
        revision++;
    }

    /**
     * Like duelState, restores this player's drops from the relay side when the local list is
     * empty.
     */
    public FourRules.State fourState() {
        var m = match;
        if (m == null) return FourRules.of(new int[0], new int[0]);
        var theirs = numbers(m.mineIsA ? m.sideB : m.sideA);
        if (four.isEmpty())
            for (int c : numbers(m.mineIsA ? m.sideA : m.sideB)) four.add(c);
        int[] mine = four.stream().mapToInt(Integer::intValue).toArray();
        return m.mineIsA ? FourRules.of(mine, theirs) : FourRules.of(theirs, mine);
    }


    /**
     * Advances the dance to the current song time before the press, so the press is judged against
     * up-to-date state.
     */
    public void danceHit(int lane) {
        var m = match;
        if (m == null || dance == null || !m.playing()) return;
        long song = songTime(m);
        dance.update(song, null);
        dance.press(lane, song);
        revision++;
    }

    public void danceRelease(int lane) {
        var m = match;
        if (m == null || dance == null || !m.playing()) return;
        dance.release(lane, songTime(m));
    }

    /**
     * Milliseconds since the relay's start on the server clock. It returns -1 while start is
     * unknown.
     */
    public long songTime(Match m) {
        return m.start == 0 ? -1 : serverNow() - m.start;
    }

    public DanceGame dance() { return dance; }
    public JsonObject theirDance() {
        var m = match;
        return m == null ? new JsonObject() : m.mineIsA ? m.sideB : m.sideA;
    }

    /**
     * A legacy run sends only the old counters. Otherwise the extra judgement counts, the combo
     * and "v" 2 are added. "d" marks the final side, which result() on the other client waits for
     * through flag.
     */
    private void danceSide(boolean finished) {
        var run = dance.run();
        mine = new JsonObject();
        mine.addProperty("s", run.score());
        if (run.legacy()) {
            mine.addProperty("h", run.oldHits());
            mine.addProperty("p", run.oldPerfect());
            mine.addProperty("m", run.oldMissed());
            mine.addProperty("st", run.oldBest());
        } else {
            mine.addProperty("h", run.hits());
            mine.addProperty("p", run.count(DanceRun.Judgement.PERFEKT));
            mine.addProperty("m", run.misses());
            mine.addProperty("st", run.best());
            mine.addProperty("g", run.count(DanceRun.Judgement.GUT));
            mine.addProperty("o", run.count(DanceRun.Judgement.OK));
            mine.addProperty("cb", run.combo());
            mine.addProperty("v", 2);
        }
        mine.addProperty("d", finished);
        dirty = true;
        nextSend = 0;
    }


    /**
     * dirty is cleared before the post, so changes made while it is in flight mark the side again.
     * Soccer and kart send every 150 ms and the others every 400 ms. A non-200 reply re-marks
     * dirty, so the next eligible tick retries.
     */
    private void send(Match m) {
        sending = true;
        dirty = false;
        nextSend = System.currentTimeMillis() + (m.game == MimiGame.SOCCER || m.game == MimiGame.KART ? 150 : 400);
        var sent = GameRelay.post(sideBody(m));
        lastSend = sent;
        sent.thenAccept(r -> {
            sending = false;
            if (status(r) != 200) dirty = true;
        });
    }

    private volatile boolean sending;
    /**
     * Starts completed, so judge can chain onto it even before any send.
     */
    private volatile CompletableFuture<?> lastSend = CompletableFuture.completedFuture(null);

    private long nextSend;

    /**
     * Posts a deep copy, so later edits to mine do not change a body already handed to the relay.
     */
    private JsonObject sideBody(Match m) {
        var body = new JsonObject();
        body.addProperty("op", "side");
        body.addProperty("match", m.id);
        body.add("data", mine.deepCopy());
        return body;
    }

    /**
     * Returns 0 for undecided, 1 for a, 2 for b and 3 for a draw. Kart stays undecided while
     * elapsed is negative and passes the finishes ordered a then b. Dance needs both sides done:
     * as side 2 with 900 against 800 it yields 2, and if lower it yields 3 − 2 = 1.
     */
    public int result() {
        var m = match;
        if (m == null) return 0;
        return switch (m.game) {
            case KART -> {
                long mi = KartDriving.finish(m.id);
                long them = KartDriving.theirFinish(m.id);
                long elapsed = KartDriving.elapsed(m.id);
                if (elapsed < 0) yield 0;
                yield m.mineIsA ? KartDuel.winner(mi, them, elapsed) : KartDuel.winner(them, mi, elapsed);
            }
            case SOCCER -> soccer == null ? 0 : soccer.winner();
            case DANCE -> {
                var t = theirDance();
                boolean theirDone = flag(t.get("d"));
                if (!danceDone || !theirDone || dance == null) yield 0;
                int ours = dance.run().score();
                int theirs = (int) whole(t.get("s"), 0L);
                int s = m.mySide();
                yield ours == theirs ? 3 : ours > theirs ? s : 3 - s;
            }
            case DUEL -> duelState().winner();
            case FOUR -> fourState().winner();
        };
    }

    /**
     * Reports once per match. The final side must reach the relay before "end": if nothing is in
     * flight it sends now, otherwise it queues a post of the body after the current one. handle
     * drops failures, so "end" is posted even if the side post failed.
     */
    private void judge(Match m) {
        int result = result();
        if (result == 0 || reported) return;
        reported = true;
        var ready = lastSend;
        if (dirty && !sending) { send(m); ready = lastSend; }
        else if (dirty) {
            dirty = false;
            var body = sideBody(m);
            ready = ready.handle((x, ignore) -> null).thenCompose(x -> GameRelay.post(body));
        }
        String winner = result == 3 ? "draw" : result == 1 ? m.aId : m.bId;
        var outcome = new JsonObject();
        outcome.addProperty("op", "end");
        outcome.addProperty("match", m.id);
        outcome.addProperty("winner", winner);
        ready.handle((x, ignore) -> null).thenRun(() -> GameRelay.post(outcome));
        tellEnd(m);
    }

    /**
     * Tells once per match. For a leave, only the opponent's is announced, since leave() already
     * told this player. If the local result is undecided it falls back to the relay's winner. Only
     * the loser gets a rematch button.
     */
    private void tellEnd(Match m) {
        if (toldEnd) return;
        toldEnd = true;
        endedAt = System.currentTimeMillis();
        revision++;
        if (m.left != null) {
            var byMe = m.left.equals(m.mineIsA ? "a" : "b");
            if (!byMe) say(Component.text(m.opponentName() + " hat aufgegeben. Du gewinnst!", TextColor.color(0x3DDC84)));
            return;
        }
        int result = result();
        if (result == 0 && m.winner != null)
            result = m.winner.equals("draw") ? 3 : m.winner.equals(m.aId) ? 1 : 2;
        if (result == 0) return;
        var score = score(m);
        if (result == 3) say(Component.text("Unentschieden gegen " + m.opponentName() + " (" + score + ").", TextColor.color(0xFFC83D)));
        else if (result == m.mySide())
            say(Component.text("Gewonnen! Deine Mimis schlagen " + m.opponentName() + " im " + m.game.label() + " (" + score + ").", TextColor.color(0x3DDC84)));
        else say(Component.text(m.opponentName() + " gewinnt das " + m.game.label() + " (" + score + "). Revanche? ", TextColor.color(0xF26A1B))
                .append(button("[Noch mal]", "/chronokit spiel " + m.opponentName() + " " + m.game.name().toLowerCase(Locale.ROOT), "Lädt zur Revanche ein")));
    }

    /**
     * Kart shows both finish times. Four shows only the move count as "Steine". Other games show
     * scores from this player's view. Dance uses German grouping with spaces, so 12345 becomes
     * "12.345" and then "12 345".
     */
    public String score(Match m) {
        if (m.game == MimiGame.KART)
            return Race.clock(KartDriving.finish(m.id)) + " : " + Race.clock(KartDriving.theirFinish(m.id));
        int[] s = switch (m.game) {
            case SOCCER -> soccer == null ? new int[]{0, 0} : new int[]{soccer.scoreA(), soccer.scoreB()};
            case KART -> new int[]{0, 0};
            case DANCE -> {
                int a = dance == null ? 0 : dance.run().score();
                int b = (int) whole(theirDance().get("s"), 0L);
                yield m.mineIsA ? new int[]{a, b} : new int[]{b, a};
            }
            case DUEL -> {
                var v = duelState();
                yield new int[]{v.winsA(), v.winsB()};
            }
            case FOUR -> new int[]{fourState().moves(), 0};
        };
        if (m.game == MimiGame.FOUR) return s[0] + " Steine";
        if (m.game == MimiGame.DANCE) {
            String a = String.format(Locale.GERMANY, "%,d", m.mineIsA ? s[0] : s[1]);
            String b = String.format(Locale.GERMANY, "%,d", m.mineIsA ? s[1] : s[0]);
            return a.replace('.', ' ') + " : " + b.replace('.', ' ');
        }
        return m.mineIsA ? s[0] + ":" + s[1] : s[1] + ":" + s[0];
    }

    public List<Leader> board(MimiGame game) {
        var out = new ArrayList<Leader>();
        for (var e : GameBoards.get().board(GameBoards.Kind.of(game)).top())
            out.add(new Leader(e.name(), e.score()));
        return out;
    }


    /**
     * The accept and decline buttons run chat commands carrying the match id.
     */
    private void tellInvite(Invite i) {
        say(Component.text(i.fromName() + " lädt dich zum Mimi-Spiel ein: ", NamedTextColor.WHITE)
                .append(Component.text(i.label(), TextColor.color(0xFFC83D)))
                .append(Component.text("  "))
                .append(button("[Annehmen]", "/chronokit spiel annehmen " + i.match(), i.game().about()))
                .append(Component.text(" "))
                .append(Component.text("[Nein danke]", NamedTextColor.GRAY).clickEvent(ClickEvent.runCommand("/chronokit spiel ablehnen " + i.match()))));
    }

    private static Component button(String text, String command, String hover) {
        return Component.text(text, TextColor.color(0x3DDC84))
                .clickEvent(ClickEvent.runCommand(command))
                .hoverEvent(HoverEvent.showText(Component.text(hover)));
    }

    /**
     * Every message gets the "[Mimi-Spiele] " prefix and is shown only on this client.
     */
    static void say(Component message) {
        Laby.labyAPI().minecraft().chatExecutor().displayClientMessage(Component.text("[Mimi-Spiele] ", TextColor.color(0x6FAFC2)).append(message));
    }


    /**
     * Reads the "_status" field that replies carry, and returns 0 when it is absent, so every
     * non-200 check treats that as a failure.
     */
    private static int status(JsonObject j) {
        return j.has("_status") ? j.get("_status").getAsInt() : 0;
    }

    private static JsonObject object(JsonElement element) {
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
    }

    /**
     * Takes the first character of each non-empty string element. Non-primitive elements are
     * skipped, and a missing "c" gives an empty string.
     */
    private static String letters(JsonObject side) {
        var out = new StringBuilder();
        if (side.has("c") && side.get("c").isJsonArray())
            for (var e : side.getAsJsonArray("c")) {
                String c = e.isJsonPrimitive() ? e.getAsString() : "";
                if (!c.isEmpty()) out.append(c.charAt(0));
            }
        return out.toString();
    }

    /**
     * Non-numeric entries become -1, and a missing or non-array "m" gives an empty array.
     */
    private static int[] numbers(JsonObject side) {
        if (!(side.has("m") && side.get("m").isJsonArray())) return new int[0];
        var list = side.getAsJsonArray("m");
        var out = new int[list.size()];
        for (int i = 0; i < out.length; i++) out[i] = (int) whole(list.get(i), -1L);
        return out;
    }


    /**
     * Truncates toward zero, so 2.9 becomes 2 and -2.9 becomes -2. NaN, infinities, non-numbers
     * and null return the fallback.
     */
    public static long whole(JsonElement element, long fallback) {
        if (!(element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber())) return fallback;
        double d = element.getAsDouble();
        return Double.isFinite(d) ? (long) d : fallback;
    }

    public static double real(JsonElement element, double fallback) {
        if (!(element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber())) return fallback;
        double d = element.getAsDouble();
        return Double.isFinite(d) ? d : fallback;
    }

    /**
     * True only for a real JSON boolean true. The string "true" gives false.
     */
    public static boolean flag(JsonElement element) {
        return element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isBoolean() && element.getAsBoolean();
    }

    /**
     * Reads the first 32 hex digits as the high and low halves. Shorter or non-hex input gives the
     * all-zero UUID, and characters past 32 are ignored.
     */
    public static UUID uuid(String id) {
        try {
            return new UUID(Long.parseUnsignedLong(id.substring(0, 16), 16),
                    Long.parseUnsignedLong(id.substring(16, 32), 16));
        } catch (RuntimeException e) {
            return new UUID(0, 0);
        }
    }
}
