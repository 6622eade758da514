package de.alvera.preiswaechter.games;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.alvera.preiswaechter.fabric.GameRelay;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.class_310;

/**
 * Mimis rankings as the screens see them. The boards come from one combined read (slot
 * 'boards', which also carries the caller's own standing); if the relay rejects it, one
 * legacy read per game (slot 'board') is used instead and the caller's entry is found by
 * name. The last landed set is kept in memory and replaced when a new one arrives.
 */
public final class GameBoards {
    /** Every tracked game with its label, tab caption, icon, and metric captions. */
    public enum Kind {
        DUEL("Schere-Stein-Papier", "Schere", "shears", "Siege", "Rundensiege", null),
        FOUR("Vier in einer Reihe", "Vier", "red_concrete", "Siege", "Bester Sieg", null),
        SOCCER("Mimi-Fu\u00dfball", "Fu\u00dfball", "slime_ball", "Siege", "Tore", "Tor-Rekord"),
        DANCE("Tanz-Battle", "Tanz", "jukebox", "Siege", "Bestpunkte", "Beste Kombo"),
        KART("Mimi-Gokart", "Gokart", "minecart", "Siege", null, null),
        RACE("Gokart-Rennen", "Rennen", "golden_helmet", "Punkte", "Podestpl\u00e4tze", "Bester Platz");

        private final String label;
        private final String tab;
        private final String icon;
        private final String unit;
        private final String best;
        private final String more;

        Kind(String label, String tab, String icon, String unit, String best, String more) {
            this.label = label;
            this.tab = tab;
            this.icon = icon;
            this.unit = unit;
            this.best = best;
            this.more = more;
        }

        public String label() {
            return label;
        }

        public String tab() {
            return tab;
        }

        public String icon() {
            return icon;
        }

        public String unit() {
            return unit;
        }

        /** The column caption for this game's personal-best metric, or null if it has none. */
        public String bestLabel() {
            return best;
        }

        /** The column caption for this game's third metric, or null if it has none. */
        public String moreLabel() {
            return more;
        }

        /** The personal best in this game's language: four counts Steine. */
        public String best(long value) {
            return this == FOUR ? value + (value == 1 ? " Stein" : " Steine") : String.valueOf(value);
        }

        /** The personal extra rendered per metric: the race's record is a placing. */
        public String more(long value) {
            return this == RACE ? value + ". Platz" : String.valueOf(value);
        }

        /** The count column's caption: the race counts Rennen, everything else Spiele. */
        public String rounds() {
            return this == RACE ? "Rennen" : "Spiele";
        }

        /** The registry game behind this kind, taken by its constant name. */
        public MimiGame game() {
            return MimiGame.of(name());
        }

        /** The board kind a registry game reports under. */
        public static Kind of(MimiGame game) {
            // Throws if a registry game has no kind of the same constant name, so both enums must
            // stay in step.
            return Kind.valueOf(game.name());
        }
    }

    /** One board row: [id, name, score, played, won]. */
    public record Entry(String id, String name, int score, int played, int won) {
        public int rate() {
            // Percentage rounded to whole numbers, -1 when nothing was played: 2 won of 3 gives
            // 67.
            return played > 0 ? Math.round(100f * won / played) : -1;
        }
    }

    /** The callers standing within one board, 0 when unranked, -1 where a metric is absent. */
    public record Mine(int place, int score, int weekPlace, int weekScore, int played, int won, int drawn, int lost,
                       int streak, int bestStreak, String form, long best, long more, long since) {
        static final Mine NONE = new Mine(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, "", -1, -1, 0);

        public int rate() {
            return played > 0 ? Math.round(100f * won / played) : -1;
        }
    }

    /** One board's slice of a view: the head of the table, this week's head, the headcount, the caller. */
    public record Board(List<Entry> top, List<Entry> week, int players, Mine me) {
        static final Board EMPTY = new Board(List.of(), List.of(), 0, Mine.NONE);
    }

    private static final GameBoards INSTANCE = new GameBoards();

    /** A fetched view younger than this is served as is instead of refetched. */
    private static final long FRESH_MS = 45_000L;
    /** Wait after a failed fetch before the next try may run. */
    private static final long RETRY_MS = 15_000L;

    private final Map<Kind, Board> boards = Collections.synchronizedMap(new EnumMap<>(Kind.class));
    private final AtomicInteger revision = new AtomicInteger();
    private volatile boolean busy;
    private volatile long fetchedAt;
    private volatile long answeredAt;
    private volatile boolean full;
    private volatile boolean failed;

    private GameBoards() {
    }

    public static GameBoards get() {
        return INSTANCE;
    }

    /** Bumps whenever a fresh set lands, so screens repaint without a push of their own. */
    public int revision() {
        return revision.get();
    }

    public Board board(Kind kind) {
        refresh(false);
        return boards.getOrDefault(kind, Board.EMPTY);
    }

    /** True once any answer has arrived; false means a fetch is either pending or the read never answered. */
    public boolean loaded() {
        return answeredAt > 0L;
    }

    /** True when the boards came from the combined read; false after the legacy per-game reads. */
    public boolean full() {
        return full;
    }

    public boolean failed() {
        return failed;
    }

    public boolean busy() {
        return busy;
    }

    /** When the landed answer arrived (0 if nothing landed yet): the on-screen stamp's clock. */
    public long answeredAt() {
        return answeredAt;
    }

    /** Starts a fetch unless one is running or the last is younger than FRESH_MS (RETRY_MS after a failure); force skips the wait. */
    public void refresh(boolean force) {
        long now = System.currentTimeMillis();
        long cooldown = failed ? RETRY_MS : FRESH_MS;
        // A running fetch blocks even a forced one, so at most one fetch is ever in flight from
        // this method.
        if (busy || !(force || now - fetchedAt >= cooldown)) return;
        busy = true;
        // The stamp is set at the start, so the cooldown counts from the request, not from the
        // answer.
        fetchedAt = now;
        String me = GameRelay.me();
        GameRelay.get("boards", "1", "me", me).thenAccept(response -> {
            int status = status(response);
            if (status == 200 && response.has("boards")) done(parse(response), true);
            else if (status == 400) old();
            else {
                failed = true;
                busy = false;
                // The revision bump lets screens show the failed state; the exceptional path below
                // does not bump it.
                revision.incrementAndGet();
            }
        }).exceptionally(e -> {
            failed = true;
            busy = false;
            return null;
        });
    }

    /** Fallback when the combined read is rejected: one legacy read per game, in parallel. */
    private void old() {
        String myName = GameRelay.myName();
        Map<Kind, Board> map = Collections.synchronizedMap(new EnumMap<>(Kind.class));
        AtomicInteger pending = new AtomicInteger(Kind.values().length);
        for (Kind kind : Kind.values()) {
            GameRelay.get("board", kind.name()).thenAccept(response -> {
                if (status(response) == 200) map.put(kind, parseOld(response, myName));
            }).whenComplete((v, error) -> {
                // Runs after every game's read finishes, successful or not, so one failed game
                // still lets the rest land; the map is copied so later writes cannot reach it.
                if (pending.decrementAndGet() == 0) {
                    Map<Kind, Board> copy = new EnumMap<>(Kind.class);
                    copy.putAll(map);
                    done(copy, false);
                }
            });
        }
    }

    /** Swaps the landed set in on the client thread, flags the screens, and clears busy. */
    private void done(Map<Kind, Board> map, boolean isFull) {
        // Applying on the client thread keeps the fields and revision consistent with what screens
        // read during rendering.
        class_310.method_1551().execute(() -> {
            // putAll keeps boards of games absent from this answer, so a missing game shows its
            // previous board rather than an empty one.
            boards.putAll(map);
            full = isFull;
            // An empty result marks the fetch as failed, which switches the cooldown to RETRY_MS.
            failed = map.isEmpty();
            answeredAt = System.currentTimeMillis();
            busy = false;
            revision.incrementAndGet();
        });
    }

    /** One combined answer into the per-game boards; tolerant of missing or malformed games. */
    static Map<Kind, Board> parse(JsonObject root) {
        Map<Kind, Board> map = new EnumMap<>(Kind.class);
        JsonObject boardsJson = object(root.get("boards"));
        for (Kind kind : Kind.values()) {
            if (!boardsJson.has(kind.name())) continue;
            JsonObject boardJson = object(boardsJson.get(kind.name()));
            JsonObject meJson = object(boardJson.get("me"));
            // An empty or missing me object means unranked; best and more stay -1 when absent so
            // the screen can hide those metrics.
            Mine mine = meJson.size() == 0 ? Mine.NONE : new Mine(number(meJson, "place"), number(meJson, "score"),
                number(meJson, "weekPlace"), number(meJson, "weekScore"), number(meJson, "played"), number(meJson, "won"),
                number(meJson, "drawn"), number(meJson, "lost"), number(meJson, "streak"), number(meJson, "bestStreak"),
                form(meJson.get("form")), meJson.has("best") ? MimiGames.whole(meJson.get("best"), -1) : -1,
                meJson.has("more") ? MimiGames.whole(meJson.get("more"), -1) : -1,
                Math.max(0, MimiGames.whole(meJson.get("since"), 0)));
            map.put(kind, new Board(entries(boardJson.get("top")), entries(boardJson.get("week")),
                number(boardJson, "players"), mine));
        }
        return map;
    }

    /** One legacy board into the shared record: top only, the rest left 0 or empty. */
    static Board parseOld(JsonObject board, String myName) {
        List<Entry> top = new ArrayList<>();
        JsonElement entries = board.get("top");
        if (entries != null && entries.isJsonArray()) for (JsonElement element : entries.getAsJsonArray()) {
            JsonObject entry = object(element);
            String name = text(entry.get("name"));
            if (!name.isEmpty()) top.add(new Entry("", name, number(entry, "wins"), 0, 0));
        }
        // The legacy board has no own standing: the caller's entry is found by name.
        Mine mine = Mine.NONE;
        // Names are compared case-insensitively; with duplicate matches the last one in the list
        // wins the place.
        for (int i = 0; i < top.size(); i++) if (top.get(i).name().equalsIgnoreCase(myName))
            mine = new Mine(i + 1, top.get(i).score(), 0, 0, 0, 0, 0, 0, 0, 0, "", -1, -1, 0);
        // Only the top list is known here, so its size stands in as the player count.
        return new Board(List.copyOf(top), List.of(), top.size(), mine);
    }

    private static List<Entry> entries(JsonElement element) {
        List<Entry> list = new ArrayList<>();
        if (element == null || !element.isJsonArray()) return list;
        for (JsonElement item : element.getAsJsonArray()) {
            JsonObject obj = object(item);
            String name = text(obj.get("name"));
            if (name.isEmpty()) continue;
            list.add(new Entry(text(obj.get("id")), name, number(obj, "score"), number(obj, "played"), number(obj, "won")));
        }
        return List.copyOf(list);
    }

    /** The last ten W/D/L characters of the form string. */
    private static String form(JsonElement element) {
        // Any character other than W, D or L is dropped before trimming, so "WWxL" becomes "WWL".
        String raw = text(element).replaceAll("[^WDL]", "");
        return raw.length() <= 10 ? raw : raw.substring(raw.length() - 10);
    }

    private static int number(JsonObject json, String key) {
        // Clamped to 0..Integer.MAX_VALUE so negative or oversized values cannot wrap when
        // narrowed to int.
        return (int) Math.max(0, Math.min(Integer.MAX_VALUE, MimiGames.whole(json.get(key), 0)));
    }

    private static String text(JsonElement element) {
        return element != null && element.isJsonPrimitive() ? element.getAsString() : "";
    }

    private static JsonObject object(JsonElement element) {
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
    }

    /** The relay reports the HTTP status in the answer's _status field (0 when it is missing). */
    private static int status(JsonObject response) {
        // getAsInt throws on a non-numeric _status, which the caller's exceptionally handler then
        // treats as a failure.
        return response != null && response.has("_status") ? response.get("_status").getAsInt() : 0;
    }
}
