package de.alvera.preiswaechter.games;

import com.google.gson.JsonObject;

import de.alvera.labyshim.client.component.Component;
import de.alvera.labyshim.client.component.format.TextColor;
import de.alvera.preiswaechter.PreiswaechterAddon;
import de.alvera.preiswaechter.fabric.GameRelay;
import de.alvera.preiswaechter.kart.Ghost;
import de.alvera.preiswaechter.kart.Race;
import de.alvera.preiswaechter.kart.Track;
import de.alvera.preiswaechter.ui.FirstSteps;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.class_310;

/**
 * Track records with the holder's ghost, fetched from and offered to the ChronoKit server.
 */
public final class KartRecords {

    /** track key to the fastest known time, so finishes that cannot beat it are not sent. */
    private static final Map<String, Long> KNOWN = new ConcurrentHashMap<>();
    /** A record as the server answers it. */
    public record Record(String name, long time, Ghost ghost) {
    }

    /** Most characters an uploaded ghost may have. */
    private static final int MOST_GHOST = 45_000;

    private KartRecords() {
    }

    /**
     * The record key: the first 12 bytes of the SHA-1 of the track's encoding with its name replaced, so
     * renaming a track keeps its record while an edited track gets its own.
     */
    public static String key(Track track) {
        try {
            byte[] data = MessageDigest.getInstance("SHA-1")
                    .digest(track.renamed("-").encode().getBytes(StandardCharsets.UTF_8));
            StringBuilder key = new StringBuilder();
            for (int i = 0; i < 12; i++) {
                key.append(String.format("%02x", data[i]));
            }
            return key.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Fetches the record holder and hands it over on the main thread. Only while sharing is on, and silent
     * on any error.
     */
    public static void fetch(Track track, Consumer<Record> onRecord) {
        PreiswaechterAddon addon = PreiswaechterAddon.get();
        if (addon == null || !sharing(addon)) {
            return;
        }
        String key = key(track);
        GameRelay.getLoggingIn("kartrecord", key).thenAccept(r -> {
            if (status(r) != 200 || !r.has("record")) {
                return;
            }
            try {
                JsonObject o = r.getAsJsonObject("record");
                long time = MimiGames.whole(o.get("time"), -1);
                Ghost ghost = Ghost.decode(track.name(), o.get("ghost").getAsString());
                String name = o.get("name").getAsString();
                // Records with no time or an empty ghost are dropped and not cached in KNOWN.
                if (time <= 0 || ghost == null || ghost.size() == 0) {
                    return; // nothing watchable behind that time
                }
                // Keeps the fastest time seen per key even if answers arrive out of order.
                KNOWN.merge(key, time, Math::min);
                class_310.method_1551().execute(() -> onRecord.accept(new Record(name, time, ghost)));
            } catch (RuntimeException ignored) {
                // an unreadable record row is ignored
            }
        });
    }

    /** Offers a finish as track record unless a time at least as fast is already known. */
    public static void offer(Track track, Ghost ghost) {
        PreiswaechterAddon addon = PreiswaechterAddon.get();
        if (addon == null || ghost == null || ghost.size() == 0 || !sharing(addon)) {
            return;
        }
        String key = key(track);
        Long known = KNOWN.get(key);
        // An equal known time also skips the upload, since a tie does not beat the record.
        if (known != null && known <= ghost.time()) {
            return; // certainly not a record - save the request
        }
        JsonObject m = new JsonObject();
        m.addProperty("op", "kart-record");
        m.addProperty("key", key);
        m.addProperty("trackName", track.name());
        m.addProperty("time", ghost.time());
        m.addProperty("ghost", small(ghost));
        GameRelay.post(m).thenAccept(r -> {
            if (status(r) != 200 || !r.has("record")) {
                return;
            }
            // The server's current record time updates KNOWN whether or not this finish was kept.
            long now = MimiGames.whole(r.getAsJsonObject("record").get("time"), -1);
            if (now > 0) {
                KNOWN.merge(key, now, Math::min);
            }
            if (MimiGames.flag(r.get("kept"))) { // the server kept this finish as the new record
                class_310.method_1551().execute(() -> KartRace.say(Component.text(
                        "Neuer Streckenrekord auf „" + track.name() + "“: " + Race.clock(ghost.time())
                                + "! Alle, die diese Strecke fahren, fahren jetzt gegen deinen Geist.",
                        TextColor.color(0x3DDC84))));
            }
        });
    }

    /**
     * Records are only exchanged while friend sharing is on and the first steps are not pending.
     */
    private static boolean sharing(PreiswaechterAddon addon) {
        return addon.configuration().friendsShare().get() && !FirstSteps.waiting(addon);
    }

    /**
     * The ghost for the upload: thinned by 2, then thinned more step by step up to 20 until it fits
     * {@link #MOST_GHOST}.
     */
    static String small(Ghost ghost) {
        String encoded = ghost.thinned(2).encode();
        // Thinning factors run 3 to 20; if even 20 is too long, that longest-thinned encoding is
        // still sent.
        for (int z = 3; encoded.length() > MOST_GHOST && z <= 20; z++) {
            encoded = ghost.thinned(z).encode();
        }
        return encoded;
    }

    private static int status(JsonObject r) {
        return r.has("_status") ? r.get("_status").getAsInt() : 0;
    }
}
