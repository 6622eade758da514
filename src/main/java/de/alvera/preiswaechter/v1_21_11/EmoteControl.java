/*
 * Runs the local player's emotes on the client. play checks the player's state with blocked,
 * records the start position in static fields, starts the emote in Emotes and broadcasts it. tick
 * runs once per client tick: it stops the own emote on movement, re-sends looping emotes, stops
 * other players' emotes once they leave the spot where they were first seen, spawns particles on
 * every second tick and refreshes the link room about once a second. Incoming messages reach
 * heard, which drops the own echo, hands kart messages to KartWatch and passes emote messages to
 * Emotes. Outgoing messages pass through share, which sends only while emote sharing is switched
 * on.
 */
package de.alvera.preiswaechter.v1_21_11;

import com.google.gson.JsonObject;

import de.alvera.preiswaechter.PreiswaechterAddon;
import de.alvera.preiswaechter.PreiswaechterConfig;
import de.alvera.preiswaechter.dev.Dev;
import de.alvera.preiswaechter.emotes.Emote;
import de.alvera.preiswaechter.emotes.Emotes;
import de.alvera.preiswaechter.fabric.EmoteLink;
import de.alvera.preiswaechter.watch.Worlds;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_10185;
import net.minecraft.class_1041;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_2398;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_3675;
import net.minecraft.class_746;

/**
 * Steuert die eigenen Emotes, beendet sie bei Bewegung, teilt sie über
 * {@link EmoteLink} und zeigt die Partikel aller laufenden Emotes.
 */
public final class EmoteControl {

    /** Wie weit ein anderer Spieler sich bewegen darf, bevor sein Emote endet. */
    private static final double WALKED = 0.6d;
    /** Wie weit man selbst geschoben werden darf, bevor der eigene Emote endet. */
    private static final double PUSHED = 0.35d;

    /**
     * Start position of the own emote, set in play just before Emotes.start. moving compares the
     * player's current position against it. These fields are not reset on stop, so they only mean
     * something while an own emote is running.
     */
    private static double startX;
    private static double startY;
    private static double startZ;
    /**
     * Time of the last broadcast of the own emote. Both play and the 20-second re-send in tick set
     * it, so the next re-send is counted from whichever happened last.
     */
    private static long toldAt;

    /**
     * Time line last ran. It starts at 0, so on the first tick with a world and the addon enabled,
     * now minus 0 passes the 1000 ms check and the room is joined at once.
     */
    private static long lineAt;

    /** Tickzähler für den Partikeltakt. */
    private static int ticks;

    /** Startpositionen anderer Spieler, deren Emote gerade läuft. */
    private static final Map<UUID, double[]> SEEN = new HashMap<>();

    /** Wann wurde zuletzt erinnert, mit F5 siehst du dich selbst? Höchstens alle zehn Minuten. */
    private static long hintedAt;

    /** Frei ist eine Taste, wenn keine Sondertaste gehalten wird und keine Tastenbelegung sie nutzt. */
    public static boolean keyFree(int key) {
        // A held key from the list blocks the check on its own. Only when all of them are up does
        // the result depend on keyTaken, so a key counts as free only if no listed modifier is
        // held and no binding uses it.
        class_1041 window = class_310.method_1551().method_22683();
        // F3, Strg und Alt, jeweils links und rechts
        int[] modifiers = {292, 341, 345, 342, 346};
        for (int modifier : modifiers) {
            // Returns on the first held modifier; the remaining keys and the binding scan are
            // skipped.
            if (class_3675.method_15987(window, modifier)) return false;
        }
        return keyTaken(key) == null;
    }

    /** Name der Tastenbelegung, die die Taste schon nutzt, oder null. */
    public static String keyTaken(int key) {
        class_310 client = class_310.method_1551();
        // A negative code, or options that are not loaded yet, count as not taken. keyFree then
        // reports such a key as free if no modifier is held.
        if (key < 0 || client.field_1690 == null) return null;
        // Turns the numeric key code into the key's name string. The bindings store their key
        // under that name, so they can be compared with equals.
        String name = class_3675.class_307.field_1668.method_1447(key).method_1441();
        // Scans the bindings in list order and returns the first match, so if several bindings
        // share the key, the earlier one's label is reported. Bindings caught by either of the
        // first two tests are ignored, whatever their key.
        for (class_304 binding : client.field_1690.field_1839) {
            if (binding.method_1423() != class_304.class_11900.field_63465 && !binding.method_1415()
                    && binding.method_1428().equals(name)) {
                // Returns the binding's translated display name, not its internal key.
                return class_2561.method_43471(binding.method_1431()).getString();
            }
        }
        return null;
    }

    private EmoteControl() {
    }

    /** Startet den eigenen Emote und teilt ihn mit. */
    public static boolean play(Emote emote) {
        class_310 client = class_310.method_1551();
        class_746 player = client.field_1724;
        // Without a player or an emote, returns false before any state is touched.
        if (player == null || emote == null) return false;

        String why = blocked(player);
        // If a reason is found, it is shown to the player with the coloured prefix and nothing is
        // started or sent.
        if (why != null) {
            player.method_7353(class_2561.method_43470("ChronoKit » ").method_54663(0x3DE0FF)
                    .method_10852(class_2561.method_43470(why).method_54663(0xFFAA55)), true);
            return false;
        }

        // One timestamp serves the start, the hint throttle and toldAt, so all three agree.
        long now = System.currentTimeMillis();
        // The start position is stored before Emotes.start, so moving measures the push distance
        // from exactly where the emote began.
        startX = player.method_23317();
        startY = player.method_23318();
        startZ = player.method_23321();
        // The 0L offset starts the emote from its beginning, matching the 0L progress in the start
        // message shared below.
        Emotes.start(player.method_5667(), emote, now, 0L, startX, startY, startZ);

        // In der Ego-Perspektive sieht man den eigenen Emote nicht; darauf höchstens
        // alle zehn Minuten hinweisen.
        if (client.field_1690.method_31044().method_31034()
                && now - hintedAt > 600_000L) {
            // hintedAt starts at 0, so the first emote played in first person shows the hint.
            // Example: a hint at time t suppresses further hints until after t + 600000 ms, so an
            // emote at t + 300000 gets none.
            hintedAt = now;
            player.method_7353(class_2561.method_43470(
                    emote.label() + " läuft – mit F5 siehst du dich selbst")
                    .method_54663(0x3DE0FF), true);
        }

        // Resetting toldAt here makes the first 20-second re-send in tick count from this start.
        toldAt = now;
        // If sharing is off, share drops the message, but the emote still plays locally and play
        // still returns true.
        share(Emotes.message(emote, 0L));
        return true;
    }

    public static void stop() {
        class_746 player = class_310.method_1551().field_1724;
        // Does nothing without a player or when no own emote is playing, so no stop message is
        // sent for nothing.
        if (player == null || !Emotes.playing(player.method_5667())) return;
        // The stop is recorded with the current time, so the entry gets a stop time instead of
        // being removed outright.
        Emotes.stop(player.method_5667(), System.currentTimeMillis());
        share(Emotes.stopMessage());
    }

    public static boolean playing() {
        class_746 player = class_310.method_1551().field_1724;
        // Reports false while there is no player.
        return player != null && Emotes.playing(player.method_5667());
    }

    /** Welcher falsche Zustand verbietet den Emote, oder null wenn er geht? */
    static String blocked(class_746 player) {
        // The checks run in order and the first match decides the message. A player who is riding
        // and also in water gets the riding message. This method is also called on every tick, so
        // a running emote ends as soon as any of these states begins.
        if (player.method_5765() || KartDriving.driving())
            return "Emotes gehen nicht beim Reiten oder Fahren";
        if (player.method_5681() || player.method_5799() || player.method_6128()
                || player.method_31549().field_7479)
            return "Emotes gehen nur auf festem Boden";
        if (player.method_6113() || !player.method_5805())
            return "Jetzt nicht";
        return null;
    }

    /** Pro Clienttick: Stopbedingungen, erneutes Senden, andere Spieler, Partikel und Verbindung. */
    public static void tick() {
        class_310 client = class_310.method_1551();
        class_746 player = client.field_1724;
        var addon = PreiswaechterAddon.get();
        // Leaving the world or switching the addon off drops all emote state, forgets SEEN
        // positions and leaves the link room.
        if (player == null || client.field_1687 == null || addon == null
                || !addon.configuration().enabled().get()) {
            // Ohne Welt oder bei ausgeschaltetem Addon alles zurücksetzen.
            if (Emotes.any()) Emotes.clear();
            SEEN.clear();
            EmoteLink.keep(null, null);
            return;
        }

        long now = System.currentTimeMillis();
        UUID uuid = player.method_5667();

        // Eigenen Emote beenden, sobald man sich bewegt oder er nicht mehr erlaubt ist.
        if (Emotes.playing(uuid) && (moving(player) || blocked(player) != null)) {
            stop();
        }
        // Emotes.tick decides on its own whether the own emote is over. When it returns true, a
        // stop message is shared as well.
        if (Emotes.tick(uuid, now)) {
            share(Emotes.stopMessage());
        }

        // Laufende Schleifen-Emotes alle 20 Sekunden samt Fortschritt erneut senden.
        Emotes.Active mine = Emotes.active(uuid);
        // Only a running, not yet stopped, looping own emote is re-sent, and its progress now
        // minus start goes with it. Example: started at 0 ms, it is re-sent at 20000 with progress
        // 20000, then at 40000 with progress 40000.
        if (mine != null && mine.stoppedAt() <= 0L && mine.emote().loops()
                && now - toldAt >= 20_000L) {
            toldAt = now;
            share(Emotes.message(mine.emote(), now - mine.start()));
        }

        others(client, uuid, now);

        // Partikel nur jeden zweiten Tick.
        if (++ticks % 2 == 0) {
            particles(client, now);
        }

        // Rechecks the room about once a second rather than on every tick.
        if (now - lineAt >= 1000L) {
            lineAt = now;
            line(addon, client);
        }
    }

    private static boolean moving(class_746 player) {
        class_10185 input = player.field_3913.field_54155;
        // Springen, Schleichen, Treffer und Schlagen beenden den Emote immer.
        if (input.comp_3163() || input.comp_3164() || player.field_6235 > 0 || player.field_6252) {
            return true;
        }
        // Emotes mit eigener Fortbewegung laufen weiter.
        Emotes.Active own = Emotes.active(player.method_5667());
        if (own != null && own.emote().moves()) return false;
        // Laufen in jede Richtung.
        if (input.comp_3159() || input.comp_3160()
                || input.comp_3161() || input.comp_3162()) {
            return true;
        }
        // Sonst zählt, wie weit man vom Startpunkt weggeschoben wurde.
        double dx = player.method_23317() - startX;
        double dz = player.method_23321() - startZ;
        // The squared horizontal distance is compared with 0.35 squared, which is 0.1225. Example:
        // dx 0.3 and dz 0.2 give 0.09 + 0.04 = 0.13, which ends the emote. A vertical shift over
        // 1.2 also ends it.
        return dx * dx + dz * dz > PUSHED * PUSHED || Math.abs(player.method_23318() - startY) > 1.2d;
    }

    /** Beendet Emotes anderer Spieler, die sich vom Fleck bewegt haben. */
    private static void others(class_310 client, UUID own, long now) {
        // With no emotes active at all, the whole position cache is dropped and nothing else is
        // checked.
        if (!Emotes.any()) {
            SEEN.clear();
            return;
        }
        // Startpositionen beendeter Emotes vergessen.
        SEEN.keySet().removeIf(id -> Emotes.active(id) == null);
        for (var entry : Emotes.all().entrySet()) {
            UUID who = entry.getKey();
            // The own emote is handled by moving. Stopped emotes and emotes that move by design
            // are never position-checked here.
            if (who.equals(own) || entry.getValue().stoppedAt() > 0L
                    || entry.getValue().emote().moves()) continue;
            class_1297 dancer = player(client, who);
            // A dancer who cannot be found gets no SEEN entry yet. The recorded spot is therefore
            // where the player was first found, which can differ from where the emote began.
            if (dancer == null) continue;
            // computeIfAbsent stores the position only on first sight. Later ticks compare against
            // that stored spot.
            double[] seen = SEEN.computeIfAbsent(
                    who, k -> new double[]{dancer.method_23317(), dancer.method_23318(), dancer.method_23321()});
            double ox = dancer.method_23317() - seen[0];
            double oz = dancer.method_23321() - seen[2];
            // 0.36 is 0.6 squared, so a horizontal drift beyond 0.6 blocks ends the emote. A
            // vertical drift beyond 1.5 blocks ends it as well.
            if (ox * ox + oz * oz > 0.36d || Math.abs(dancer.method_23318() - seen[1]) > 1.5d) {
                // The emote is stopped locally only; nothing is shared for another player's emote.
                Emotes.stop(who, now);
            }
        }
    }

    /** Sucht den Spieler zur UUID; im Dev-Modus auch beliebige Entities. */
    private static class_1297 player(class_310 client, UUID id) {
        UUID who = id;
        // A player found by UUID is returned directly. The full entity scan runs only when Dev is
        // enabled and costs one pass over all entities per lookup.
        class_1657 player = client.field_1687.method_18470(who);
        if (player != null) return player;
        if (!Dev.enabled()) return null;
        for (class_1297 e : client.field_1687.method_18112()) {
            if (e.method_5667().equals(who)) return e;
        }
        return null;
    }

    /** Partikeleffekte der laufenden Emotes. */
    private static void particles(class_310 client, long now) {
        if (!Emotes.any()) return;
        for (var entry : Emotes.all().entrySet()) {
            Emotes.Active mine = entry.getValue();
            // Stopped emotes may still be listed, so they are skipped for particles.
            if (mine.stoppedAt() > 0L) continue;
            class_1297 player = player(client, entry.getKey());
            if (player == null) continue;
            // Nur sichtbare Spieler im Umkreis von 48 Blöcken um die Kamera.
            if (player.method_5767() || player.method_5707(
                    client.field_1773.method_19418().method_71156()) > 2304d) continue;

            float age = mine.seconds(now);
            float yaw = player instanceof class_1657 p
                    ? p.field_6283 : player.method_36454();
            // The yaw is converted from degrees to radians and turned into a horizontal unit
            // vector (fx, fz). Example: yaw 0 gives (0, 1), and yaw 90 gives (-1, 0). The cases
            // below use it to place particles in front of the body or behind it.
            double fx = -class_3532.method_15374(yaw * (float) (Math.PI / 180d));
            double fz = class_3532.method_15362(yaw * (float) (Math.PI / 180d)); // Blickrichtung des Körpers
            double px = player.method_23317();
            double py = player.method_23318();
            double pz = player.method_23321();

            switch (mine.emote()) {
                case HEART -> {
                    if (ticks % 16 == 0) {
                        client.field_1687.method_8406(class_2398.field_11201,
                                px + fx * 0.7d, py + 1.35d, pz + fz * 0.7d, 0d, 0.02d, 0d);
                    }
                }
                case IN_LOVE -> {
                    if (ticks % 14 == 0) {
                        client.field_1687.method_8406(class_2398.field_11201,
                                px + fx * 0.15d, py + 0.75d, pz + fz * 0.15d, 0d, 0.02d, 0d);
                    }
                }
                case SELFIE -> {
                    // Alle 1,2 s ein kurzes Aufblitzen, was an's Knipsen erinnert.
                    float cycle = age % 1.2f;
                    if (cycle > 0.2f && cycle < 0.32f) {
                        // (rx, rz) is (fx, fz) turned by 90 degrees. Example: facing (0, 1) gives
                        // (-1, 0). It offsets particles sideways from the facing direction.
                        double rx = -fz;
                        double rz = fx;
                        for (int i = 0; i < 4; i++) {
                            client.field_1687.method_8406(class_2398.field_11207,
                                    px + fx * 0.55d + rx * 0.55d, py + 1.85d, pz + fz * 0.55d + rz * 0.55d,
                                    (Math.random() - 0.5d) * 0.08d, 0.02d, (Math.random() - 0.5d) * 0.08d);
                        }
                    }
                }
                case CRY -> {
                    double rx = -fz;
                    double rz = fx;
                    // Two tear positions, placed symmetrically 0.12 to either side.
                    for (double side : new double[]{0.12d, -0.12d}) {
                        client.field_1687.method_8406(class_2398.field_18306,
                                px + fx * 0.34d + rx * side, py + 1.38d, pz + fz * 0.34d + rz * side, 0d, 0d, 0d);
                    }
                    if (ticks % 10 == 0) {
                        client.field_1687.method_8406(class_2398.field_11202,
                                px + fx * 0.4d, py + 0.05d, pz + fz * 0.4d, 0d, 0.05d, 0d);
                    }
                }
                case COFFEE -> {
                    if (ticks % 8 == 0) {
                        // (-fz, fx) is the same perpendicular vector as in the other cases,
                        // written inline, which gives a sideways offset of 0.3.
                        client.field_1687.method_8406(class_2398.field_46911,
                                px + fx * 0.42d + (-fz) * 0.3d, py + 1.15d, pz + fz * 0.42d + fx * 0.3d, 0d, 0.012d, 0d);
                    }
                }
                case HOVERBOARD -> {
                    // Because particles only runs on even ticks, ticks % 5 == 0 is met only at
                    // multiples of 10.
                    if (ticks % 5 == 0) {
                        client.field_1687.method_8406(class_2398.field_28479,
                                px + fx * (Math.random() - 0.5d) * 1.2d, py + 0.16d,
                                pz + fz * (Math.random() - 0.5d) * 1.2d, 0d, -0.005d, 0d);
                    }
                }
                case JETPACK -> {
                    // Flammen und Rauch aus einer der beiden Düsen, mit der Bewegung des Spielers.
                    double rx = -fz;
                    double rz = fx;
                    // Each pass picks one of the two nozzles at random, so the flames alternate
                    // irregularly between the sides.
                    double side = Math.random() < 0.5 ? 0.16d : -0.16d;
                    double bx = px - fx * 0.42d + rx * side;
                    double bz = pz - fz * 0.42d + rz * side;
                    // The difference from the previous-tick position gives the player's horizontal
                    // movement. The particles take on 0.9 or 0.6 of it, so they trail along with
                    // the player.
                    double moveX = player.method_23317() - player.field_6014;
                    double moveZ = player.method_23321() - player.field_5969;
                    if (ticks % 2 == 0) {
                        client.field_1687.method_8406(class_2398.field_27783,
                                bx, py + 1.25d, bz, moveX * 0.9d, -0.16d, moveZ * 0.9d);
                    }
                    if (ticks % 4 == 0) {
                        client.field_1687.method_8406(class_2398.field_46911,
                                bx, py + 1.0d, bz, moveX * 0.6d, -0.06d, moveZ * 0.6d);
                    }
                }
                case BACKFLIP -> {
                    // Einmal kurz Partikel am Boden.
                    if (age > 1.08f && age < 1.18f) {
                        for (int i = 0; i < 4; i++) {
                            client.field_1687.method_8406(class_2398.field_11203,
                                    px + (Math.random() - 0.5d) * 0.6d, py + 0.05d, pz + (Math.random() - 0.5d) * 0.6d,
                                    0d, 0.02d, 0d);
                        }
                    }
                }
                case LEVITATE -> {
                    // The angle grows by 2.2 radians per second. Adding i times PI places the two
                    // particles on opposite sides of the circle. The height starts over every 1.5
                    // s and climbs from py + 0.4 to py + 1.75.
                    double swirl = age * 2.2d;
                    for (int i = 0; i < 2; i++) {
                        double angle = swirl + i * Math.PI;
                        client.field_1687.method_8406(class_2398.field_11207,
                                px + Math.cos(angle) * 0.9d, py + 0.4d + (age % 1.5d) * 0.9d,
                                pz + Math.sin(angle) * 0.9d, 0d, 0.01d, 0d);
                    }
                }
                case TIME_STOP -> {
                    // Nach 0,62 s kreisen Partikel um den Spieler.
                    if (age > 0.62f && ticks % 4 == 0) {
                        // Three particles sit 120 degrees apart and turn at 0.8 radians per
                        // second. Their path is 1.1 wide along x, 0.6 along z and swings 0.7 up
                        // and down.
                        for (int i = 0; i < 3; i++) {
                            double angle = i * Math.PI * 2d / 3d + age * 0.8d;
                            client.field_1687.method_8406(class_2398.field_11207,
                                    px + Math.cos(angle) * 1.1d, py + 1.1d + Math.sin(angle) * 0.7d,
                                    pz + Math.sin(angle) * 0.6d, 0d, 0d, 0d);
                        }
                    }
                    // Zwischen 0,42 s und 0,62 s ein Partikelring, der nach innen fliegt.
                    if (age > 0.42f && age < 0.62f) {
                        // Twelve particles sit 30 degrees apart. Their velocity is the negated
                        // radius direction times 0.4, which is why the ring moves inwards.
                        for (int i = 0; i < 12; i++) {
                            double angle = i * Math.PI / 6d + age * 3f;
                            client.field_1687.method_8406(class_2398.field_11215,
                                    px + Math.cos(angle) * 1.3d, py + 1.1d, pz + Math.sin(angle) * 1.3d,
                                    -Math.cos(angle) * 0.4d, 0.05d, -Math.sin(angle) * 0.4d);
                        }
                    }
                }
                case AURA -> {
                    if (ticks % 8 == 0) {
                        double swirl = age * 1.7d;
                        client.field_1687.method_8406(class_2398.field_11207,
                                px + Math.cos(swirl) * 0.7d, py + 1.2d, pz + Math.sin(swirl) * 0.7d,
                                0d, 0.015d, 0d);
                    }
                }
                case DOG -> {
                    // 40 is even, so this fires once every 40 ticks. Its velocity is a fixed 0.9
                    // along x.
                    if (ticks % 40 == 0) {
                        client.field_1687.method_8406(class_2398.field_11224,
                                px + fx * 0.75d, py + 1.0d, pz + fz * 0.75d, 0.9d, 0d, 0d);
                    }
                }
                case STOMP -> {
                    float cycle = age % 1.2f;
                    // Two windows in each 1.2 s cycle, at 0.42 to 0.52 s and at 1.02 to 1.12 s,
                    // give two bursts per cycle.
                    if (cycle > 0.42f && cycle < 0.52f || cycle > 1.02f && cycle < 1.12f) {
                        client.field_1687.method_8406(class_2398.field_11231,
                                px + (Math.random() - 0.5d) * 0.5d, py + 1.95d, pz + (Math.random() - 0.5d) * 0.5d,
                                0d, 0d, 0d);
                    }
                }
                case CAMPFIRE -> {
                    // Das Feuer liegt vor dem Spieler.
                    double cx = px + fx * 1.45d;
                    double cz = pz + fz * 1.45d;
                    if (ticks % 24 == 0) {
                        // The smoke's velocity mixes a sideways part, weighted 0.022, with a
                        // forward part, weighted 0.006.
                        client.field_1687.method_8406(class_2398.field_17430,
                                cx + fx * 0.15d, py + 0.4d, cz + fz * 0.15d,
                                -fz * 0.022d + fx * 0.006d, 0.03d, fx * 0.022d + fz * 0.006d);
                    }
                    if (ticks % 4 == 0) {
                        client.field_1687.method_8406(class_2398.field_27783,
                                cx + (Math.random() - 0.5d) * 0.3d, py + 0.25d, cz + (Math.random() - 0.5d) * 0.3d,
                                0d, 0.01d, 0d);
                    }
                }
                case SNOW_ANGEL -> {
                    if (ticks % 4 == 0) {
                        client.field_1687.method_8406(class_2398.field_28013,
                                px + (Math.random() - 0.5d) * 1.6d, py + 0.15d, pz + (Math.random() - 0.5d) * 1.6d,
                                0d, 0.02d, 0d);
                    }
                }
                case BROOM -> {
                    if (ticks % 4 == 0) {
                        client.field_1687.method_8406(class_2398.field_11249,
                                px - fx * 1.05d, py + 0.75d, pz - fz * 1.05d, 0d, 0d, 0d);
                    }
                }
                case MAGIC_CARPET -> {
                    if (ticks % 4 == 0) {
                        client.field_1687.method_8406(class_2398.field_11207,
                                px + (Math.random() - 0.5d) * 1.2d, py + 0.35d, pz + (Math.random() - 0.5d) * 1.2d,
                                0d, -0.01d, 0d);
                    }
                }
                case CHEER -> {
                    if (ticks % 12 == 0) {
                        client.field_1687.method_8406(class_2398.field_11211,
                                px + (Math.random() - 0.5d) * 0.8d, py + 2.2d, pz + (Math.random() - 0.5d) * 0.8d,
                                0d, 0d, 0d);
                    }
                }
                default -> {
                }
            }
        }
    }

    /** Hält die Verbindung zum Raum des aktuellen Servers und der aktuellen Welt. */
    private static void line(PreiswaechterAddon addon, class_310 client) {
        PreiswaechterConfig config = addon.configuration();
        String server = addon.activeServer();
        // A room is wanted only with an active server, when the client check fails, and when at
        // least one of the three sharing or showing options is on.
        boolean wanted = server != null && !client.method_47392()
                && (config.emotesShare().get() || config.emotesShowOthers().get() || config.kartLive().get());
        // This check comes before wanted, so a dev room would take effect even with every option
        // off.
        if (devRoom(client)) {
            EmoteLink.keep(EmoteLink.room("dev", "dev"), EmoteControl::heard);
            return;
        }
        if (!wanted) {
            EmoteLink.keep(null, null);
            return;
        }
        Worlds worlds = addon.worlds();
        String world = worlds == null ? null : worlds.current();
        // Without a known, non-blank world name, the room is left even though one is wanted.
        if (world != null && !world.isBlank()) {
            // The room is keyed by server and world together, so only players on the same server
            // in the same world share messages.
            EmoteLink.keep(EmoteLink.room(server, world), EmoteControl::heard);
            return;
        }
        EmoteLink.keep(null, null);
    }

    /** Entwicklungsraum; derzeit immer aus. */
    private static boolean devRoom(class_310 client) {
        return false;
    }

    /** Verarbeitet eingehende Nachrichten anderer Spieler; das eigene Echo wird übergangen. */
    private static void heard(JsonObject object) {
        class_310 client = class_310.method_1551();
        PreiswaechterAddon addon = PreiswaechterAddon.get();
        if (client.field_1724 == null || client.field_1687 == null || addon == null) return;
        UUID own = client.field_1724.method_5667();
        // A message without "u", or with a value Emotes.uuid rejects, is dropped together with the
        // own echo.
        UUID from = object.has("u") ? Emotes.uuid(object.get("u").getAsString()) : null;
        if (from == null || from.equals(own)) return;
        // Kart messages are handed off before the emotesShowOthers check, so they pass even when
        // other players' emotes are hidden.
        if (object.has("k")) {
            KartWatch.told(from, object);
            return;
        }
        // A message containing "x" passes whether or not emotesShowOthers is on. Any other emote
        // message needs that option.
        if (!object.has("x") && !addon.configuration().emotesShowOthers().get()) return;
        // The lookup gives Emotes the sender's current position, or null while that player cannot
        // be found.
        Emotes.heard(object, System.currentTimeMillis(), id -> {
            class_1297 entity = player(client, id);
            return entity == null ? null
                    : new double[]{entity.method_23317(), entity.method_23318(), entity.method_23321()};
        });
    }

    /** Sendet nur, wenn das Teilen von Emotes eingeschaltet ist. */
    private static void share(JsonObject object) {
        PreiswaechterAddon addon = PreiswaechterAddon.get();
        // Nothing is sent without the addon or while sharing is off. Callers go ahead as if the
        // message had been sent.
        if (addon != null && addon.configuration().emotesShare().get()) {
            EmoteLink.send(object);
        }
    }
}
