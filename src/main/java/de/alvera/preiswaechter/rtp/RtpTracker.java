package de.alvera.preiswaechter.rtp;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Verfolgt RTP-Sperren, Warteschlange und Anforderungen anhand von Chat- und Action-Bar-Texten.
 *
 * <p>Die Uhrzeit bekommt der Tracker als Zahl vom Aufrufer. Er liefert nur die Befehle, die zu
 * senden wären; gesendet wird immer vom Aufrufer.</p>
 */
public final class RtpTracker {

    /** Sperre einer Welt nach einem erfolgreichen Teleport. */
    public static final long COOLDOWN_MS = 5_000L;

    /** Ab dieser Wartezeit gibt es beim Ablauf einen Ton; bis dahin bleibt {@link #choose} bei der Welt. */
    public static final long SHORT_WAIT_MS = 30_000L;

    /** Mindestabstand nach der Ankunft in einer Welt. */
    static final long ARRIVE_DELAY_MS = 5_000L;
    /** Nach dieser Zeit verfällt eine Anforderung. */
    static final long REQUEST_TIMEOUT_MS = 60_000L;

    /** Mindestabstand zwischen zwei gesendeten Befehlen. */
    static final long COMMAND_GAP_MS = 1_200L;
    /**
     * After a rate-limit reply the command is resent at most twice. A third rate-limit reply drops
     * the request.
     */
    private static final int MAX_RETRIES = 2;

    /**
     * Changes are collected and written in one go, two seconds after the first unsaved change.
     */
    private static final long SAVE_DELAY_MS = 2_000L;
    /** Wie lange {@link #justReady} die freigewordene Welt meldet. */
    private static final long READY_SHOWN_MS = 8_000L;

    // ── Servermeldungen ─────────────────────────────────────────

    /** Die Anforderung wurde in die Warteschlange aufgenommen; Gruppe 1 ist der Biomname. */
    private static final Pattern QUEUED = Pattern.compile("für das Biom (.+?) zur Warteschlange hinzugefügt");

    /** Meldung nach einem erfolgreichen Teleport. */
    private static final String TELEPORTED = "an eine neue Position teleportiert";

    /** Dauer des Spawnschutzes in Sekunden. */
    private static final Pattern SPAWN_PROTECTION = Pattern.compile("für (\\d+) Sekunden Spawn Schutz");

    /** Rate-Limit-Meldung des Servers. */
    private static final String TOO_FAST = "bevor du einen weiteren Command";

    /** Verbleibende Wartezeit der Warteschlange in Sekunden. */
    private static final Pattern QUEUE_TIME = Pattern.compile("Wartezeit:\\s*(\\d+)\\s*Sekunden");
    /** Aus der Warteschlange entfernt. */
    private static final String QUEUE_LEFT = "Warteschlange entfernt";

    /** Wörter, an denen eine Wartemeldung des Servers erkennbar ist. */
    private static final Pattern WAIT_WORDS = Pattern.compile(
            "(?i)warte|cooldown|abklingzeit|erst (wieder|in)|noch \\d");
    /**
     * Each pattern takes only its first match. A text with both units adds them, e.g. "2 Min 5
     * Sek" gives 125000.
     */
    private static final Pattern MINUTES = Pattern.compile("(\\d+)\\s*(Minuten?|Min\\.?|m\\b)");
    private static final Pattern SECONDS = Pattern.compile("(\\d+)\\s*(Sekunden?|Sek\\.?|s\\b)");
    /**
     * Checked before MINUTES and SECONDS, e.g. "1:05" gives 65000.
     */
    private static final Pattern CLOCK = Pattern.compile("\\b(\\d{1,2}):(\\d{2})\\b");

    private static final Gson GSON = new Gson();

    /** Präfix der Servermeldungen. */
    private static final String SERVER = "OPSUCHT »";

    private final Path file;
    private final BiConsumer<String, Exception> warn;

    /** Zustand einer Anforderung. */
    public enum Phase {
        /** Wartet, bis der Befehl gesendet werden darf. */
        WAITING,
        /** Der Befehl darf jetzt gesendet werden. */
        READY,
        /** Befehl gesendet, Antwort steht aus. */
        SENT,
        /** In der Warteschlange des Servers. */
        QUEUED
    }

    /**
     * {@code command == null} heißt: der Befehl ist unbekannt, etwa bei getippten Befehlen. Dann wird
     * nichts automatisch gesendet.
     */
    public record Request(String name, String command, RtpWorld world, Phase phase, long since, int retries) {

        Request in(Phase next, long at) {
            return new Request(name, command, world, next, at, retries);
        }

        boolean sent() {
            return phase == Phase.SENT || phase == Phase.QUEUED;
        }
    }

    /**
     * Keyed by world.key(), holding an absolute epoch-millisecond end. Expired entries stay until
     * pollReady removes them.
     */
    private final Map<String, Long> cooldownUntil = new HashMap<>();
    /** Welten, deren Sperr-Ablauf einen Ton auslösen soll. */
    private final Set<String> chimeWhenReady = new HashSet<>();
    private final Set<String> favorites = new LinkedHashSet<>();

    /** Zuletzt betretene Welt je Welttyp. */
    private final Map<RtpWorldType, Integer> lastVisited = new EnumMap<>(RtpWorldType.class);

    /**
     * Null until a connect message is parsed, and again after a disconnect.
     */
    private RtpWorld current;
    /** Zeitpunkt der Ankunft in der aktuellen Welt. */
    private long arrivedAt;
    private Request request;
    /** Ende des Spawnschutzes – 0 heißt: keiner bekannt. */
    private long spawnProtectionUntil;
    /**
     * Shared by all send paths (request, go, travel, typed commands, retries), so COMMAND_GAP_MS
     * applies across them.
     */
    private long lastCommandAt;

    private boolean dirty;
    private long dirtySince;

    /** Die zuletzt freigewordene Welt, für {@link #justReady}. */
    private RtpWorld readyWorld;
    private long readyUntil;

    /** Erwartetes Ende der Warteschlange. */
    private long queueEndsAt;

    public RtpTracker(Path file, BiConsumer<String, Exception> warn) {
        this.file = file;
        this.warn = warn;
    }

    // ── Beobachtung ──────────────────────────────────────────

    /** Wertet eine Chatzeile aus; nur Meldungen mit dem Server-Präfix zählen. */
    public void onChat(String text, long now) {
        // The prefix may appear anywhere in the line. Only the text after it is examined.
        int tag = text.indexOf(SERVER);
        if (tag < 0) {
            return; // fremde Durchsagen interessieren hier nicht
        }
        String body = text.substring(tag + SERVER.length());

        // Queue lines are handled first, so a waiting-time line never reaches the generic wait
        // parsing below.
        if (queueNews(body, now)) {
            return;
        }

        // ── Weltwechsel ─────────────────────────────────────────
        if (RtpWorld.isConnect(body)) {
            // fromConnect may return null. Then current stays null and lastVisited keeps its old
            // value.
            current = RtpWorld.fromConnect(body);
            arrivedAt = now;
            spawnProtectionUntil = 0;
            if (current != null) {
                lastVisited.put(current.type(), current.index());
                changed(now);
            }
            // A WAITING request survives on purpose: travel() creates one for the target world,
            // and it fires there after ARRIVE_DELAY_MS.
            if (request != null && request.phase() != Phase.WAITING) {
                request = null; // eine gesendete Anforderung gehört zur alten Welt
            }
            return;
        }

        // ── In die Warteschlange aufgenommen: Biomname übernehmen ─────────────
        Matcher queued = QUEUED.matcher(body);
        if (queued.find()) {
            String name = queued.group(1).trim();
            // With no tracked request, a new one without a command is created. An existing one
            // keeps its command and retry count but takes the server's biome name.
            Request active = (request != null) ? request
                    : new Request(name, null, current, Phase.QUEUED, now, 0);
            request = new Request(name, active.command(),
                    active.world() != null ? active.world() : current, Phase.QUEUED, now, active.retries());
            return;
        }

        // ── Teleport erfolgt: kurze Sperre für die aktuelle Welt ─────────────
        if (body.contains(TELEPORTED)) {
            // Only counts while our own sent request is at most 60 s old, so teleports not caused
            // by us set no cooldown.
            if (request != null && request.sent()
                    && now - request.since() <= REQUEST_TIMEOUT_MS && current != null) {
                // The cooldown is stored for the current world, not the request's world.
                cooldownUntil.put(current.key(), now + COOLDOWN_MS);
                request = null;
                changed(now);
            }
            return;
        }

        // ── Spawnschutz ───────────────────────────────────────────
        Matcher protection = SPAWN_PROTECTION.matcher(body);
        if (protection.find()) {
            // "für 10 Sekunden Spawn Schutz" gives now + 10000.
            spawnProtectionUntil = now + Long.parseLong(protection.group(1)) * 1_000L;
            return;
        }

        // ── Reaktion auf unseren Befehl ───────────────────────────────
        if (request != null && request.phase() == Phase.SENT && now - request.since() <= 10_000) {
            // Rate-Limit: später erneut senden, höchstens MAX_RETRIES Mal
            if (body.contains(TOO_FAST)) {
                // The retry resets since and lastCommandAt, so canGo waits COMMAND_GAP_MS (1.2 s)
                // before resending. Typed requests have no command and are dropped.
                if (request.retries() < MAX_RETRIES && request.command() != null) {
                    request = new Request(request.name(), request.command(), request.world(),
                            Phase.WAITING, now, request.retries() + 1);
                    lastCommandAt = now;
                } else {
                    request = null; // aufgeben statt endlos feuern
                }
                return;
            }

            // ── Vom Server genannte Wartezeit ───────────────────────────
            long wait = waitMillis(body);
            // Only parsed within 10 s of our send. E.g. "noch 2 Minuten 30 Sekunden" gives 150000,
            // which is at least SHORT_WAIT_MS and so marks the world for a sound.
            if (wait > 0 && current != null) {
                cooldownUntil.put(current.key(), now + wait);
                if (wait >= SHORT_WAIT_MS) {
                    chimeWhenReady.add(current.key());
                }
                request = null;
                changed(now);
            }
        }
    }

    /** Wertet die Action-Bar aus; dort zählt nur die Warteschlange. */
    public void onActionBar(String text, long now) {
        queueNews(text, now);
    }

    /** Wertet Warteschlangen-Meldungen aus; {@code true}, wenn die Zeile eine war. */
    private boolean queueNews(String text, long now) {
        Matcher seconds = QUEUE_TIME.matcher(text);
        if (seconds.find()) {
            // "Wartezeit: 45 Sekunden" gives now + 45000. Moving to QUEUED resets since, so the 60
            // s timeout counts from the latest queue update.
            queueEndsAt = now + Long.parseLong(seconds.group(1)) * 1_000L;
            if (request != null) {
                request = request.in(Phase.QUEUED, now);
            }
            return true;
        }
        if (text.contains(QUEUE_LEFT)) {
            // Leaving the queue drops the request whatever its phase.
            request = null;
            queueEndsAt = 0;
            return true;
        }
        return false;
    }

    /** Restzeit der Warteschlange; 0 ohne Anforderung. */
    public long queueRemaining(long now) {
        // queueEndsAt is not cleared on teleport, so the null check on request keeps a stale end
        // from showing.
        return request == null ? 0 : Math.max(0, queueEndsAt - now);
    }

    /** Ein getippter RTP-Befehl wird als gesendete Anforderung ohne bekannten Befehl gemerkt. */
    public void onTypedCommand(String command, long now) {
        if (current != null) {
            // A null command means this is never resent automatically. Being SENT, it still lets a
            // later teleport message set the cooldown.
            request = new Request(null, null, current, Phase.SENT, now, 0);
            lastCommandAt = now;
        }
    }

    public void onDisconnect() {
        current = null;
        request = null;
        spawnProtectionUntil = 0;
    }

    /**
     * Liest eine vom Server genannte Wartezeit in Millisekunden; 0, wenn keine erkennbar ist.
     */
    static long waitMillis(String text) {
        // Without a wait word, numbers in the text are ignored and 0 is returned.
        if (!WAIT_WORDS.matcher(text).find()) {
            return 0;
        }

        // Form mm:ss
        Matcher clock = CLOCK.matcher(text);
        if (clock.find()) {
            long minutes = Long.parseLong(clock.group(1));
            long seconds = Long.parseLong(clock.group(2));
            return (minutes * 60 + seconds) * 1_000L;
        }

        long total = 0;
        Matcher minutes = MINUTES.matcher(text);
        if (minutes.find()) {
            total += Long.parseLong(minutes.group(1)) * 60_000L;
        }
        Matcher seconds = SECONDS.matcher(text);
        if (seconds.find()) {
            total += Long.parseLong(seconds.group(1)) * 1_000L;
        }
        return total;
    }

    // ── Anforderungen ─────────────────────────────────────────

    /**
     * Fordert ein Biom an. Liefert den sofort zu sendenden Befehl, den Reisebefehl in eine andere
     * Welt (die Anforderung wartet dann) oder {@code null}, wenn gewartet werden muss.
     */
    public String request(RtpBiome biome, RtpWorld world, long now) {
        String name = biome.name();
        if (world.equals(current)) {
            // Sends at once only if the gap and the cooldown allow it. Unlike canGo, the arrival
            // delay is not checked here.
            if (now - lastCommandAt >= COMMAND_GAP_MS && remaining(world, now) <= 0) {
                request = new Request(name, biome.command(), world, Phase.SENT, now, 0);
                lastCommandAt = now;
                return biome.command();
            }
            request = new Request(name, biome.command(), world, Phase.WAITING, now, 0);
            return null;
        }
        // For another world, the request waits for the target world and the travel command is
        // returned instead.
        return travel(world, new Request(name, biome.command(), world, Phase.WAITING, now, 0), now);
    }

    /** Liefert den Befehl zum Wechsel in die Welt; eine laufende Anforderung wird verworfen. */
    public String travel(RtpWorld world, long now) {
        return travel(world, null, now);
    }

    private String travel(RtpWorld world, Request then, long now) {
        // Replaces any request; a null argument just discards it.
        request = then;
        lastCommandAt = now;
        return world.travelCommand();
    }

    /**
     * Speichert bei Bedarf, lässt abgelaufene Anforderungen verfallen und liefert die Anforderung,
     * sobald sie bereit wird.
     */
    public Request tick(long now) {
        // Called every game tick, so this is where delayed saves happen.
        saveIfDue(now);
        Request request = this.request;
        if (request == null) {
            return null;
        }
        // since is reset on every phase change, so the timeout counts from the last change, not
        // from creation.
        if (now - request.since() > REQUEST_TIMEOUT_MS) {
            this.request = null; // Anforderung verfallen
            return null;
        }
        if (request.phase() == Phase.WAITING && canGo(request, now)) {
            // The next tick sees READY and returns null, so each request is offered only once.
            this.request = request.in(Phase.READY, now);
            return this.request;
        }
        return null;
    }

    /** Schickt die stehende Anforderung ab. Die Rückgabe ist der Befehl, den der Addon senden soll. */
    public String go(long now) {
        Request request = this.request;
        if (request == null || !(request.phase() == Phase.READY
                || (request.phase() == Phase.WAITING && canGo(request, now)))) {
            return null;
        }
        this.request = request.in(Phase.SENT, now);
        lastCommandAt = now;
        // The old record has the same command, so returning it here is equivalent to returning the
        // new one's.
        return request.command();
    }

    private boolean canGo(Request request, long now) {
        // Requests without a command, or for a world other than the current one, never become
        // ready.
        return request.command() != null
                && request.world().equals(current)
                && now - arrivedAt >= ARRIVE_DELAY_MS
                && now - lastCommandAt >= COMMAND_GAP_MS
                && remaining(request.world(), now) == 0;
    }

    public Request request() {
        return request;
    }

    /** Verwirft die laufende Anforderung. */
    public void cancel() {
        request = null;
    }

    // ── Abfragen ─────────────────────────────────────────────

    public RtpWorld current() {
        return current;
    }

    /** Verbleibende Sperrzeit einer Welt. */
    public long remaining(RtpWorld world, long now) {
        Long until = cooldownUntil.get(world.key());
        // An expired but not yet removed entry yields 0, the same as no entry.
        return until == null ? 0 : Math.max(0, until - now);
    }

    public long currentRemaining(long now) {
        return current == null ? 0 : remaining(current, now);
    }

    /** Ob für die Welt eine Sperre gemerkt ist. */
    public boolean hadCooldown(RtpWorld world) {
        return cooldownUntil.containsKey(world.key());
    }

    /** Vergisst die Sperre einer Welt. */
    public void forgetCooldown(RtpWorld world, long now) {
        if (cooldownUntil.remove(world.key()) != null) {
            changed(now);
        }
    }

    /**
     * Entfernt abgelaufene Sperren. Liefert die aktuelle Welt, wenn ihre Sperre gerade abgelaufen ist
     * und einen Ton auslösen soll; der Treffer bleibt kurz über {@link #justReady} abrufbar.
     */
    public RtpWorld pollReady(long now) {
        RtpWorld ready = null;
        // The keys are copied so entries can be removed inside the loop.
        for (String key : new ArrayList<>(cooldownUntil.keySet())) {
            if (cooldownUntil.get(key) > now) {
                continue;
            }
            RtpWorld world = RtpWorld.fromKey(key);
            // Gemeldet wird nur die Welt, in der der Spieler gerade steht.
            if (world != null && world.equals(current) && chimeWhenReady.contains(key)) {
                ready = world;
                readyWorld = world;
                readyUntil = now + READY_SHOWN_MS;
            }
            // The sound mark is removed even for worlds the player is not in, so leaving a world
            // loses its sound.
            cooldownUntil.remove(key);
            chimeWhenReady.remove(key);
            changed(now);
        }
        return ready;
    }

    /** Die soeben freigewordene Welt, solange sie noch eingeblendet wird. */
    public RtpWorld justReady(long now) {
        // Stays null once the player changes world, even within the 8 s window.
        return now < readyUntil && readyWorld != null && readyWorld.equals(current) ? readyWorld : null;
    }

    // ── Spawnschutz ───────────────────────────────────────────

    /** Verbleibende Spawnschutzzeit aus der Server-Durchsage, 0 wenn keine bekannt ist. */
    public long spawnProtection(long now) {
        return Math.max(0, spawnProtectionUntil - now);
    }

    // ── Zielwelt ────────────────────────────────────────────

    /** Welche Welt dieser Typ ansteuert: die, in der der Spieler gerade steht – sonst die letzte. */
    public RtpWorld target(RtpWorldType type) {
        if (current != null && current.type() == type) {
            return current;
        }
        // Falls back to world 1 and clamps to 1..count, e.g. a stored 5 with count 3 gives 3.
        int last = lastVisited.getOrDefault(type, 1);
        return new RtpWorld(type, Math.max(1, Math.min(type.count(), last)));
    }

    /**
     * Die erste freie Welt, beginnend nach {@code start} und zuletzt {@code start} selbst. Ist keine
     * frei, die mit der kürzesten Sperre.
     */
    public RtpWorld nextFree(RtpWorld start, long now) {
        RtpWorldType type = start.type();
        RtpWorld bestBusy = null;
        for (int i = 1; i <= type.count(); i++) {
            // Wraps around: with count 3 and start 2 the order is 3, 1, 2.
            RtpWorld candidate = new RtpWorld(type, ((start.index() - 1 + i) % type.count()) + 1);
            if (remaining(candidate, now) == 0) {
                return candidate;
            }
            // On equal remaining time the earlier candidate is kept.
            if (bestBusy == null || remaining(candidate, now) < remaining(bestBusy, now)) {
                bestBusy = candidate;
            }
        }
        return bestBusy;
    }

    /** Die Zielwelt des Typs, bei langer Sperre ausgewichen über {@link #choose}. */
    public RtpWorld usable(RtpWorldType type, long now) {
        return choose(target(type), now);
    }

    /** Bleibt bei der Welt, wenn ihre Sperre höchstens {@link #SHORT_WAIT_MS} dauert, sonst {@link #nextFree}. */
    public RtpWorld choose(RtpWorld desired, long now) {
        // At 20 s remaining the desired world is kept; at 45 s the next free world is searched.
        return remaining(desired, now) <= SHORT_WAIT_MS ? desired : nextFree(desired, now);
    }

    // ── Favoriten ───────────────────────────────────────────

    /** Ob das Biom als Favorit markiert ist. */
    public boolean isFavorite(RtpBiome biome) {
        return favorites.contains(biome.favoriteKey());
    }

    public void toggleFavorite(RtpBiome biome, long now) {
        // remove() returns false when the key is absent, which switches the favorite on.
        if (!favorites.remove(biome.favoriteKey())) {
            favorites.add(biome.favoriteKey());
        }
        changed(now);
        // Saves right away instead of waiting for the delayed save.
        save();
    }

    /** Alle als Favorit markierten Biome in Menüreihenfolge. */
    public List<RtpBiome> favorites() {
        List<RtpBiome> out = new ArrayList<>();
        for (RtpWorldType type : RtpWorldType.values()) {
            for (RtpBiome biome : RtpBiomes.of(type)) {
                if (isFavorite(biome)) {
                    out.add(biome);
                }
            }
        }
        return out;
    }

    // ── Persistenz ───────────────────────────────────────────

    private void changed(long now) {
        // Only the first change sets dirtySince, so later changes do not postpone the save.
        if (!dirty) {
            dirty = true;
            dirtySince = now;
        }
    }

    /** Speichert, sobald die erste ungespeicherte Änderung {@link #SAVE_DELAY_MS} alt ist. */
    private void saveIfDue(long now) {
        if (dirty && now - dirtySince >= SAVE_DELAY_MS) {
            save();
        }
    }

    /** Lädt den gespeicherten Zustand; Lesefehler werden nur gemeldet. */
    public void load() {
        if (file == null || !Files.isRegularFile(file)) {
            return;
        }
        try {
            Stored stored = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), Stored.class);
            if (stored == null) {
                return;
            }
            if (stored.cooldowns != null) {
                // Loaded entries are merged over the in-memory ones. Stored cooldowns that have
                // already expired are removed by the next pollReady.
                cooldownUntil.putAll(stored.cooldowns);
            }
            if (stored.favorites != null) {
                favorites.addAll(stored.favorites);
            }
            // 0 means nothing was stored, so the default from target() stays.
            if (stored.lastFarm > 0) {
                lastVisited.put(RtpWorldType.FARM, stored.lastFarm);
            }
            if (stored.lastNether > 0) {
                lastVisited.put(RtpWorldType.NETHER, stored.lastNether);
            }
        } catch (IOException | JsonParseException e) {
            warn.accept("RTP-Daten konnten nicht gelesen werden: " + file, e);
        }
    }

    public void save() {
        if (!dirty) {
            return;
        }
        // dirty is cleared before writing, so a failed write is not retried until the next change.
        dirty = false;
        if (file == null) {
            return;
        }
        Stored stored = new Stored();
        long now = System.currentTimeMillis();
        stored.cooldowns = new HashMap<>();
        cooldownUntil.forEach((key, until) -> {
            // Only cooldowns still running are written.
            if (until > now) {
                stored.cooldowns.put(key, until);
            }
        });
        stored.favorites = new ArrayList<>(favorites);
        stored.lastFarm = lastVisited.getOrDefault(RtpWorldType.FARM, 0);
        stored.lastNether = lastVisited.getOrDefault(RtpWorldType.NETHER, 0);

        try {
            Files.createDirectories(file.getParent());
            // Erst schreiben, dann umbenennen: ein Absturz mitten im Schreiben darf das Alte
            // nicht abschneiden.
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(tmp, GSON.toJson(stored), StandardCharsets.UTF_8);
            // ATOMIC_MOVE fails with an IOException where unsupported, and that is reported
            // through warn.
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            warn.accept("RTP-Daten konnten nicht gespeichert werden: " + file, e);
        }
    }

    /** Gespeicherter Zustand als JSON. */
    private static final class Stored {
        /**
         * Field names are the JSON keys, so renaming them makes older files unreadable for that
         * field.
         */
        Map<String, Long> cooldowns;
        List<String> favorites;
        int lastFarm;
        int lastNether;
    }

}
