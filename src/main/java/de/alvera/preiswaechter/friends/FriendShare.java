package de.alvera.preiswaechter.friends;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.alvera.labyshim.Laby;
import de.alvera.labyshim.client.entity.player.ClientPlayer;
import de.alvera.labyshim.client.world.ClientWorld;
import de.alvera.labyshim.event.Phase;
import de.alvera.labyshim.event.Subscribe;
import de.alvera.labyshim.event.client.lifecycle.GameTickEvent;
import de.alvera.preiswaechter.PreiswaechterAddon;
import de.alvera.preiswaechter.fabric.MimiRelay;
import de.alvera.preiswaechter.ui.FirstSteps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import net.minecraft.class_310;

/**
 * Teilt den eigenen Friend-Ring über den {@link de.alvera.preiswaechter.fabric.MimiRelay}
 * und holt die Ringe der Mitspieler in der Nähe.
 *
 * <p>Die geholten Daten bleiben nur im Arbeitsspeicher. Meldet sich jemand nicht
 * mehr, fällt er nach kurzer Zeit aus der Liste.</p>
 */
public final class FriendShare {

    /** Schlüssel des Raums im Relay. */
    public static final String KEY = "chronokit_friends";

    /** Wie viele Kinder höchstens mitgenommen werden. */
    public static final int MAX_SHOWN = 40;

    /** Wie lange ein verstummter Freund noch angezeigt wird: 2,5 Minuten. */
    private static final long FORGET_MS = 150_000;

    /** Wie oft der eigene Ring spätestens neu gesendet wird: alle 5 Minuten. */
    private static final long RESEND_MS = 300_000;

    /** Wie oft nach Mitspielern gefragt wird: alle 30 Sekunden. */
    private static final long FETCH_MS = 30_000;

    /** Mindestabstand zwischen zwei Sende- bzw. Abrufvorgängen. */
    private static final long GAP_MS = 4_000;
    /**
     * Skin names may be empty and at most 16 characters long, using only letters, digits,
     * underscore, tilde and dot. Anything else drops the whole row in decode.
     */
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_~.]{0,16}");

    private final PreiswaechterAddon addon;
    /**
     * Written from relay callbacks and read on the tick thread, hence a concurrent map.
     */
    private final Map<UUID, Shared> others = new ConcurrentHashMap<>();
    /**
     * Only touched on the tick thread. It holds the players seen at the last check, so newcomers
     * can be detected.
     */
    private final Set<UUID> near = new java.util.HashSet<>();
    private long lastSent;
    /**
     * -1 never matches a real revision, so the first tick with a ring always counts as changed.
     */
    private int sentRevision = -1;
    private long lastFetched;
    /**
     * Set on the tick thread and cleared in the fetch callback, which keeps at most one fetch in
     * flight.
     */
    private volatile boolean fetching;
    /**
     * True once an upload has succeeded. A delete is only sent when something was uploaded before.
     */
    private volatile boolean uploaded;
    private int ticks;

    public FriendShare(PreiswaechterAddon addon) {
        this.addon = addon;
    }

    /** Die frischen Ringe der Mitspieler, ohne die ganz alten. */
    public Map<UUID, List<Friends.Friend>> others() {
        // Entries older than FORGET_MS stay hidden here even before the next tick removes them.
        Map<UUID, List<Friends.Friend>> out = new HashMap<>();
        long now = System.currentTimeMillis();
        for (Map.Entry<UUID, Shared> entry : others.entrySet()) {
            if (now - entry.getValue().at() < FORGET_MS) {
                out.put(entry.getKey(), entry.getValue().friends());
            }
        }
        return out;
    }

    /** Wie viele Mitspieler ihren Ring gerade mitgeteilt haben. */
    public int count() {
        // Counts only fresh entries, so it matches what others() returns.
        return others().size();
    }

    @Subscribe
    public void onTick(GameTickEvent event) {
        // Runs work on every tenth post-phase tick only, which throttles all the checks below.
        if (event.phase() != Phase.POST || ++ticks % 10 != 0) return;

        long now = System.currentTimeMillis();
        // Drops stale players so the map does not grow with everyone ever seen.
        others.values().removeIf(shared -> now - shared.at() > FORGET_MS);

        ClientWorld world = Laby.labyAPI().minecraft().clientWorld();
        boolean online = world != null
                && !Laby.labyAPI().minecraft().isSingleplayer()
                && addon.activeServer() != null;
        // Geteilt wird nur, wenn es eingeschaltet ist und die Erststart-Frage
        // nicht mehr wartet.
        boolean sharing = addon.configuration().friendsShare().get()
                && !FirstSteps.waiting(addon);

        // Wer das Teilen abschaltet, löscht seinen Eintrag am Relay.
        if (!sharing && uploaded && online) {
            // Reset before the call, so the delete is sent only once and not on every tick.
            uploaded = false;
            MimiRelay.upload(null);
        }

        if (world == null) {
            // Without a world nobody is near. After rejoining, everyone counts as a newcomer
            // again.
            near.clear();
            return;
        }

        // Wer sich seit der letzten Prüfung neu in der Nähe gezeigt hat, den sollte
        // man gleich zu sehen bekommen — nicht erst nach einer halben Minute.
        Set<UUID> now_near = new java.util.HashSet<>();
        // The local player is left out; fetching their own ring is not wanted.
        UUID me = class_310.method_1551().method_1548().method_44717();
        for (ClientPlayer player : world.getPlayers()) {
            if (!player.getUniqueId().equals(me)) now_near.add(player.getUniqueId());
        }
        boolean newcomer = false;
        // One unseen id is enough to trigger an early fetch.
        for (UUID id : now_near) if (!near.contains(id)) newcomer = true;
        near.clear();
        near.addAll(now_near);

        // Gesendet wird nur mit Verbindung und eingeschaltetem Teilen.
        if (online && sharing) {
            Friends mine = addon.friends();
            boolean changed = mine != null && mine.revision() != sentRevision;
            // Sends on a revision change or after RESEND_MS, but never more often than every
            // GAP_MS. With lastSent at 0, the first send goes out at once.
            if ((changed || now - lastSent > RESEND_MS) && now - lastSent > GAP_MS) send();
        }

        if (!online) return;
        boolean available = addon.configuration().friendsOthers().get();
        // Without anyone nearby, or while a fetch is still running, nothing is requested.
        if (!available || now_near.isEmpty() || fetching) return;
        // A newcomer shortens the wait from 30 to 4 seconds.
        if ((newcomer && now - lastFetched > GAP_MS) || now - lastFetched > FETCH_MS) {
            fetch(now_near);
        }
    }

    /** Schickt den eigenen Ring auf die Reise. */
    private void send() {
        Friends mine = addon.friends();
        // Stamped before the null check, so a missing ring also waits for the gap before the next
        // try.
        lastSent = System.currentTimeMillis();
        if (mine == null) return;
        // Recorded even for an empty list, so the same revision does not trigger a delete again.
        sentRevision = mine.revision();
        // Ist die Anzeige aus oder der Ring leer, wird der Eintrag am Relay gelöscht.
        List<Friends.Friend> list = addon.configuration().friendsShow().get()
                ? mine.all() : List.of();
        if (list.isEmpty()) {
            if (uploaded) {
                uploaded = false;
                MimiRelay.upload(null);
            }
            return;
        }
        MimiRelay.upload(encode(list)).thenAccept(ok -> {
            if (ok) uploaded = true;
            // Fehlgeschlagen: in einer Minute erneut versuchen.
            else lastSent = System.currentTimeMillis() - RESEND_MS + 60_000;
        });
    }

    /** Fragt, wer gerade in der Nähe mitteilt. */
    private void fetch(Set<UUID> near) {
        fetching = true;
        // Stamped at the start, so the gaps count from the request and not from the reply.
        lastFetched = System.currentTimeMillis();
        // Copies the set, because the caller's set is the local of the current tick.
        MimiRelay.fetch(new java.util.HashSet<>(near)).thenAccept(result -> {
            long now = System.currentTimeMillis();
            for (Map.Entry<UUID, JsonElement> entry : result.entrySet()) {
                List<Friends.Friend> decoded = decode(entry.getValue());
                // Invalid rings are ignored and any older entry for that player is kept.
                if (decoded != null) others.put(entry.getKey(), new Shared(decoded, now));
            }
            // Reset only in the callback. If the relay future fails, this callback does not run
            // and fetching stays true.
            fetching = false;
        });
    }

    // ── Die Formen, die über die Leitung gehen ──────────────────────────

    /** Baut den Ring für den Postweg. Was nicht gezeigt ist, bleibt draußen. */
    public static JsonObject encode(List<Friends.Friend> list) {
        JsonArray arr = new JsonArray();
        for (Friends.Friend f : list) {
            // Friends hidden locally are never sent, and they do not count toward MAX_SHOWN.
            if (!f.shown()) continue;
            JsonArray row = new JsonArray();
            row.add(f.name());
            row.add(f.skin());
            // Kind and coat share one field; decode splits them again with FriendKind.of and
            // coatOf.
            row.add(f.kind().word(f.coat()));
            row.add(f.size().name());
            row.add(f.wings().name());
            row.add(f.hat().word(f.hatColour()));
            arr.add(row);
            if (arr.size() >= MAX_SHOWN) break;
        }
        JsonObject wrap = new JsonObject();
        // Version 1. decode rejects any other value.
        wrap.addProperty("v", 1);
        wrap.add("f", arr);
        return wrap;
    }

    /** Liest einen Ring aus der Leitung, wobei alles Unsinnige übersprungen wird. */
    public static List<Friends.Friend> decode(JsonElement element) {
        try {
            if (element == null || !element.isJsonObject()) return null;
            JsonObject wrap = element.getAsJsonObject();
            // A wrong or missing version rejects the whole ring, not just single rows.
            if (!wrap.has("v") || wrap.get("v").getAsInt() != 1) return null;
            if (!wrap.has("f") || !wrap.get("f").isJsonArray()) return null;

            List<Friends.Friend> out = new ArrayList<>();
            for (JsonElement e : wrap.getAsJsonArray("f")) {
                if (out.size() >= MAX_SHOWN) break;
                // Four fields are required. Wings and hat at indices 4 and 5 are optional and read
                // through word().
                if (!e.isJsonArray() || e.getAsJsonArray().size() < 4) continue;
                JsonArray row = e.getAsJsonArray();
                String name = row.get(0).getAsString().trim();
                // Name höchstens 16 Zeichen, Skin nur aus erlaubten Zeichen;
                // Steuer- und Farbzeichen werden aus dem Namen entfernt.
                if (name.length() > 16
                        || !NAME.matcher(row.get(1).getAsString().trim()).matches()) {
                    continue;
                }
                name = name.replaceAll("[\\p{Cntrl}§]", "");
                out.add(new Friends.Friend(name,
                        row.get(1).getAsString().trim(),
                        FriendKind.of(row.get(2).getAsString()),
                        FriendSize.of(row.get(3).getAsString()))
                        .wearing(FriendWings.of(word(row, 4)),
                                FriendHat.of(word(row, 5)))
                        .colouring(FriendHat.colourOf(word(row, 5)))
                        .coating(FriendKind.coatOf(row.get(2).getAsString())));
            }
            return out;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private static String word(JsonArray row, int i) {
        // Missing or non-primitive fields give null. FriendWings.of turns null into AUTO.
        if (row.size() <= i || !row.get(i).isJsonPrimitive()) return null;
        String value = row.get(i).getAsString();
        // Values longer than 32 characters are treated as missing.
        return value.length() <= 32 ? value : null;
    }

    /** Ein Mitspieler mit dem Zeitpunkt, an dem er das letzte Mal mitgeteilt hat. */
    private record Shared(List<Friends.Friend> friends, long at) {}
}
