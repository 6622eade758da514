package de.alvera.preiswaechter.emotes;

import com.google.gson.JsonObject;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Verwaltet die laufenden Emotes aller Spieler sowie die Nachrichten, mit
 * denen sie verschickt und empfangen werden.
 */
public final class Emotes {

    /** Ein Emote, das gerade abgespielt wird. */
    public record Active(Emote emote, long start, long stoppedAt, double x, double y, double z, long heardAt) {
        Active stopped(long now) {
            return new Active(emote, start, now, x, y, z, heardAt);
        }

        public float seconds(long now) {
            // While frozen, the freeze timestamp replaces now, so playback holds still.
            now = Emotes.frozen > 0 ? Emotes.frozen : now;
            // Elapsed wall time is scaled by speed, and a stopped emote counts only up to its stop
            // time. Example: 2000 ms at speed 1.5 gives 3.0 s.
            return Math.max(0, (stoppedAt > 0 ? Math.min(now, stoppedAt) : now) - start) / 1_000f * Emotes.speed;
        }

        public float weight(long now) {
            // The fade-in progress and the fade-out remainder are each clamped to [0, 1]. The
            // smaller one is eased with smoothstep, e.g. t 0.5 gives 0.5 and t 0.25 gives 0.15625.
            float in = Math.min(1f, Math.max(0, now - start) * Emotes.speed / emote.fadeIn());
            float out = stoppedAt <= 0 ? 1f : 1f - Math.min(1f, (float) Math.max(0, now - stoppedAt) / fadeOut());
            float t = Math.min(in, out);
            return t * t * (3f - 2f * t);
        }

        /** Gewicht für den Körper; beim Sitzen setzt es erst ab der halben Einblendung ein. */
        public float body(long now) {
            float weight = weight(now);
            if (emote.category() != Emote.Category.SIT) return weight;
            // Maps the second half of the fade-in onto 0 to 1, e.g. progress 0.75 gives raise 0.5,
            // and eases it the same way.
            float raise = Math.max(0f, Math.min(1f, (Math.min(1f, Math.max(0, now - start) * Emotes.speed / emote.fadeIn()) - 0.5f) / 0.5f));
            return Math.min(weight, raise * raise * (3f - 2f * raise));
        }

        public boolean gone(long now) {
            return stoppedAt > 0 && now - stoppedAt >= fadeOut();
        }

        private long fadeOut() {
            return emote == Emote.JETPACK ? JET_LANDING_MS : emote.fadeOut();
        }

        public boolean played(long now) {
            // Looping emotes never finish by themselves. Stopped emotes are already fading, so
            // they do not count as played.
            return !emote.loops() && stoppedAt <= 0 && (now - start) * Emotes.speed >= emote.length() * 1_000f;
        }
    }

    /** Liefert die Position eines Spielers. */
    @FunctionalInterface
    public interface PositionLookup {
        /** Position als {@code {x, y, z}} oder {@code null}. */
        double[] position(UUID id);
    }

    public static final long FADE_IN_MS = 260;
    public static final long FADE_OUT_MS = 300;
    /** Ausblendzeit des Jetpacks. */
    public static final long JET_LANDING_MS = 720;
    public static final long REPEAT_MS = 20_000L;
    /** Entfernte Emotes ohne Lebenszeichen werden nach dieser Zeit gestoppt. */
    public static final long REMOTE_TIMEOUT_MS = 50_000L;

    /** Laufende Emotes je Spieler. */
    private static final Map<UUID, Active> ACTIVE = new ConcurrentHashMap<>();

    /** Tempo und Einfrieren, wirken auf alle Emotes. */
    private static volatile float speed = 1f;
    private static volatile long frozen;

    private Emotes() {
    }

    /** Startet ein Emote für einen Spieler, um {@code ageMs} bereits fortgeschritten. */
    public static void start(UUID id, Emote emote, long now, long ageMs, double x, double y, double z) {
        if (id == null || emote == null) return;
        // Age is limited to the range 0 to 600,000 ms.
        long age = Math.max(0, Math.min(ageMs, 600_000L));
        // The start time is moved back by age divided by speed, so seconds() begins at the age.
        // Example: age 3000 at speed 2 gives start now - 1500, and 1500 ms × 2 gives 3.0 s.
        ACTIVE.put(id, new Active(emote, now - (long) (age / speed), 0, x, y, z, now));
    }

    /** Stoppt das laufende Emote eines Spielers; es blendet danach aus. */
    public static void stop(UUID id, long now) {
        if (id == null) return;
        // The first stop time is kept, so a repeated stop does not restart the fade-out.
        ACTIVE.computeIfPresent(id, (u, active) -> active.stoppedAt > 0 ? active : active.stopped(now));
    }

    public static void clear() {
        ACTIVE.clear();
    }

    public static boolean any() {
        return !ACTIVE.isEmpty();
    }

    public static Active active(UUID id) {
        return id == null ? null : ACTIVE.get(id);
    }

    /** Ob für den Spieler ein Emote läuft, das noch nicht gestoppt wurde. */
    public static boolean playing(UUID id) {
        Active active = active(id);
        return active != null && active.stoppedAt <= 0;
    }

    /** Berechnet die Pose eines Spielers, {@code 0} ohne Gewicht. */
    public static float pose(UUID id, long now, EmotePose target) {
        Active active = active(id);
        return active == null ? 0f : pose(active, now, target);
    }

    public static float pose(Active active, long now, EmotePose target) {
        return pose(active, now, target, 0f, 0f);
    }

    /** Berechnet die Pose eines laufenden Emotes und liefert dessen Körpergewicht. */
    public static float pose(Active active, long now, EmotePose target, float shakeSeconds, float horse) {
        float weight = active.body(now);
        // Emotes without weight are not posed, so target stays untouched.
        if (weight <= 0f) return 0f;
        EmoteMotions.pose(active.emote(), active.seconds(now), shakeSeconds, horse, target);
        return weight;
    }

    /** Räumt abgelaufene Emotes auf. Liefert, ob das eigene Emote endete. */
    public static boolean tick(UUID self, long now) {
        boolean own = false;
        // While frozen, nothing is stopped or removed, and remote timeouts pause as well.
        if (frozen > 0) return false;
        for (Map.Entry<UUID, Active> entry : ACTIVE.entrySet()) {
            Active active = entry.getValue();
            boolean mine = entry.getKey().equals(self);
            if (active.gone(now)) {
                // remove and replace take the expected value, so an entry replaced at the same
                // time by start or heard is not lost.
                ACTIVE.remove(entry.getKey(), active);
            } else if (active.played(now)) {
                ACTIVE.replace(entry.getKey(), active, active.stopped(now));
                own |= mine;
            } else if (!mine && active.stoppedAt <= 0 && now - active.heardAt > REMOTE_TIMEOUT_MS) {
                ACTIVE.replace(entry.getKey(), active, active.stopped(now));
            }
        }
        return own;
    }

    /** Momentaufnahme aller laufenden Emotes. */
    public static Map<UUID, Active> all() {
        // Immutable copy, so callers can iterate while entries change.
        return Map.copyOf(ACTIVE);
    }

    /** Nachricht zum Starten eines Emotes. */
    public static JsonObject message(Emote emote, long ageMs) {
        JsonObject o = new JsonObject();
        o.addProperty("e", emote.id());
        o.addProperty("g", Math.max(0, ageMs));
        return o;
    }

    /** Nachricht zum Stoppen eines Emotes. */
    public static JsonObject stopMessage() {
        JsonObject o = new JsonObject();
        o.addProperty("x", 1);
        return o;
    }

    /** Verarbeitet eine empfangene Emote-Nachricht, {@code null} bei ungültigen Nachrichten. */
    public static UUID heard(JsonObject o, long now, PositionLookup positions) {
        try {
            if (o == null || !o.has("u")) return null;
            UUID player = uuid(o.get("u").getAsString());
            if (player == null) return null;
            // A stop message needs no emote id.
            if (o.has("x")) {
                stop(player, now);
                return player;
            }
            Emote emote = o.has("e") ? Emote.of(o.get("e").getAsString()) : null;
            if (emote == null) return null;
            // The sender age g and the extra age a are added together.
            long age = (o.has("g") ? o.get("g").getAsLong() : 0) + (o.has("a") ? o.get("a").getAsLong() : 0);
            // An emote that would already be over on arrival is not started, but the message still
            // counts as valid.
            if (!emote.loops() && age > emote.length() * 1_000f) return player;
            Active running = active(player);
            double[] position = positions == null ? null : positions.position(player);
            // The same emote still running only gets a fresh heardAt and keeps its start time, so
            // repeated messages do not restart playback.
            if (running != null && running.emote() == emote && running.stoppedAt() <= 0) {
                ACTIVE.replace(player, running, new Active(running.emote(), running.start(), 0,
                        running.x(), running.y(), running.z(), now));
                return player;
            }
            start(player, emote, now, age,
                    position == null ? 0 : position[0], position == null ? 0 : position[1], position == null ? 0 : position[2]);
            return player;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /** Liest eine UUID, auch ohne Bindestriche. */
    public static UUID uuid(String raw) {
        if (raw == null) return null;
        String value = raw.replace("-", "");
        // Exactly 32 hex digits after removing dashes. Each half is parsed unsigned because it can
        // exceed Long.MAX_VALUE.
        if (!value.matches("[0-9a-fA-F]{32}")) return null;
        return new UUID(Long.parseUnsignedLong(value.substring(0, 16), 16),
                Long.parseUnsignedLong(value.substring(16), 16));
    }

    /** Friert alle Emotes samt Timeout-Prüfung ein. */
    public static void freeze(boolean on) {
        // Stores the current wall-clock time as the freeze point, and 0 means not frozen.
        frozen = on ? System.currentTimeMillis() : 0;
    }

    /** 1 = Originaltempo, größer ist schneller; wirkt auf alle Emotes gleich. */
    public static void speed(float factor) {
        // Limited to 0.05 to 4, which also keeps the division in start away from zero.
        speed = Math.max(0.05f, Math.min(4f, factor));
    }

    public static float speed() {
        return speed;
    }
}
