/*
 * Shares outfits with other players through the relay, running on every tenth post-phase game
 * tick. Each run drops other players' outfits that have not been refreshed within FORGET_MS. It
 * withdraws our upload when sharing is switched off, and uploads our outfit once it has settled or
 * is due for a resend. It then compares the players around us with the last run and fetches their
 * outfits. The relay callbacks run off the tick, so the flags they set are volatile and heard is a
 * concurrent map.
 */
package de.alvera.preiswaechter.cosmetics;

import com.google.gson.JsonElement;

import de.alvera.labyshim.Laby;
import de.alvera.labyshim.client.entity.player.ClientPlayer;
import de.alvera.labyshim.client.world.ClientWorld;
import de.alvera.labyshim.event.Phase;
import de.alvera.labyshim.event.Subscribe;
import de.alvera.labyshim.event.client.lifecycle.GameTickEvent;
import de.alvera.preiswaechter.PreiswaechterAddon;
import de.alvera.preiswaechter.fabric.MimiRelay;
import de.alvera.preiswaechter.ui.FirstSteps;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_310;

/**
 * Der Austausch über den Server: lädt das eigene Outfit hoch und holt die Outfits der Spieler in der
 * Nähe. Läuft alle 10 Ticks.
 */
public final class CosmeticShare {

    /** Schlüssel beim Relay. */
    static final String API = "cosmetics";

    /**
     * An unchanged outfit is uploaded again after five minutes, as long as the other upload
     * conditions hold.
     */
    private static final long RESEND_MS = 300_000L;
    /** So lange muss das eigene Outfit unverändert bleiben, bevor es hochgeladen wird. */
    private static final long SETTLE_MS = 3_000L;
    /**
     * The minimum time between two uploads, even if the outfit keeps changing.
     */
    private static final long UPLOAD_GAP_MS = 11_000L;
    /**
     * Upper bound for the retry delay after failed uploads.
     */
    private static final long RETRY_MAX_MS = 900_000L;
    private static final long FETCH_MS = 30_000L;
    /** Kürzerer Abstand zwischen Abrufen, wenn neue Spieler in der Nähe auftauchen. */
    private static final long FETCH_GAP_MS = 4_000L;
    /**
     * A shared outfit that no fetch has confirmed for this long is removed from Cosmetics.
     */
    private static final long FORGET_MS = 150_000L;

    private final Wardrobe wardrobe;
    /**
     * The time of the last fetch that returned each player's outfit; fetch callbacks write it.
     */
    private final Map<UUID, Long> heard = new ConcurrentHashMap<>();
    /**
     * Last run's nearby players, kept so that new arrivals can be detected.
     */
    private final Set<UUID> near = new HashSet<>();
    /**
     * Null after a withdrawal, so the next outfit counts as changed even if it is equal to the old
     * one.
     */
    private Outfit sent;
    /** Zuletzt gesehenes eigenes Outfit und seit wann es so ist. */
    private Outfit seen = Outfit.NONE;
    private long seenAt;
    private long lastSent;
    /** Ob beim Relay gerade ein Outfit von uns liegt. */
    private volatile boolean uploaded;
    private int failures;
    private long retryAt;
    private long lastFetched;
    private volatile boolean fetching;
    private int ticks;

    public CosmeticShare(Wardrobe wardrobe) {
        this.wardrobe = wardrobe;
    }

    @Subscribe
    public void onTick(GameTickEvent event) {
        // ++ticks is only reached for POST, so only post-phase ticks are counted.
        if (event.phase() != Phase.POST || ++ticks % 10 != 0) return;

        long now = System.currentTimeMillis();
        this.heard.entrySet().removeIf(entry -> {
            boolean stale = now - entry.getValue() > FORGET_MS;
            if (stale) Cosmetics.forget(entry.getKey());
            return stale;
        });

        ClientWorld world = Laby.labyAPI().minecraft().clientWorld();
        PreiswaechterAddon addon = PreiswaechterAddon.get();
        boolean relay = world != null && !Laby.labyAPI().minecraft().isSingleplayer()
                && addon != null && addon.activeServer() != null;
        boolean wearing = this.wardrobe.share() && !FirstSteps.waiting(addon);

        // Teilen abgeschaltet: das hochgeladene Outfit beim Relay entfernen.
        if (!wearing && this.uploaded && relay) {
            this.uploaded = false;
            this.sent = null;
            MimiRelay.upload(API, null);
        }

        if (world == null) {
            this.near.clear();
            return;
        }

        // Hochladen, wenn sich das Outfit geändert hat und eine Weile so bleibt, spätestens aber nach RESEND_MS.
        Outfit mine = this.wardrobe.sharedOutfit();
        // seenAt restarts on every change, so SETTLE_MS measures quiet time since the last change.
        if (!mine.equals(this.seen)) { this.seen = mine; this.seenAt = now; }
        // Example: the outfit changes at t=0 s and the last send was at t=-5 s; SETTLE_MS allows
        // t>3 s, but UPLOAD_GAP_MS delays the upload until t>6 s.
        if (relay && wearing && now - this.lastSent > UPLOAD_GAP_MS && now >= this.retryAt
                && ((!mine.equals(this.sent) && now - this.seenAt > SETTLE_MS)
                    || now - this.lastSent > RESEND_MS)) {
            send(mine, now);
        }

        Set<UUID> nearby = new HashSet<>();
        // Our own player is excluded by comparing against the session UUID.
        UUID self = class_310.method_1551().method_1548().method_44717();
        for (ClientPlayer player : world.getPlayers()) {
            if (!player.getUniqueId().equals(self)) nearby.add(player.getUniqueId());
        }
        // Neu aufgetauchte Spieler lösen einen früheren Abruf aus.
        boolean arrived = false;
        // arrived becomes true if any nearby id was missing from the previous run.
        for (UUID id : nearby) arrived |= !this.near.contains(id);
        this.near.clear();
        this.near.addAll(nearby);

        if (relay && this.wardrobe.showOthers() && !nearby.isEmpty() && !this.fetching
                && ((arrived && now - this.lastFetched > FETCH_GAP_MS)
                    || now - this.lastFetched > FETCH_MS)) {
            fetch(nearby, now);
        }
    }

    private void send(Outfit outfit, long now) {
        this.lastSent = now;
        // An empty outfit is never uploaded; at most the existing upload is withdrawn.
        if (outfit.isEmpty()) {
            this.sent = outfit;
            if (this.uploaded) { this.uploaded = false; MimiRelay.upload(API, null); }
            return;
        }
        MimiRelay.upload(API, outfit.encode()).thenAccept(ok -> {
            if (ok) {
                this.uploaded = true;
                this.sent = outfit;
                this.failures = 0;
                this.retryAt = 0L;
            } else {
                this.failures = Math.min(this.failures + 1, 5);
                // The delay doubles from 60 s: 60, 120, 240, 480, then 960 s, which is capped to
                // 900 s. Capping failures at 5 keeps the shift small.
                this.retryAt = System.currentTimeMillis() + Math.min(RETRY_MAX_MS, 60_000L << (this.failures - 1));
            }
        });
    }

    private void fetch(Set<UUID> asked, long now) {
        this.fetching = true;
        this.lastFetched = now;
        MimiRelay.fetch(API, new HashSet<>(asked)).thenAccept(all -> {
            long stamp = System.currentTimeMillis();
            for (Map.Entry<UUID, JsonElement> entry : all.entrySet()) {
                Outfit theirs = Outfit.decode(entry.getValue());
                // Entries that fail to decode are skipped and their heard time is not refreshed.
                if (theirs == null) continue;
                Cosmetics.shared(entry.getKey(), theirs);
                this.heard.put(entry.getKey(), stamp);
            }
            this.fetching = false;
        });
    }
}
