package de.alvera.preiswaechter.v1_21_11;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.properties.Property;

import de.alvera.preiswaechter.PreiswaechterAddon;
import de.alvera.preiswaechter.draw.SkinLookup;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1068;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_640;
import net.minecraft.class_742;
import net.minecraft.class_746;
import net.minecraft.class_7920;
import net.minecraft.class_8685;

/**
 * Resolves the skins the show hangs on every rider:
 *
 * <ul>
 *   <li>a player's skin, looked up by name (see {@link SkinLookup});</li>
 *   <li>a <b>chosen</b> file skin, from {@code skins/ueberbringer.png} in the addon's
 *       data directory, or other file skins from the same folder; and</li>
 *   <li>the <b>player's own</b> skin, from the client itself.</li>
 * </ul>
 *
 * Skins of players found online are also remembered by the addon's skin lookup.
 */
final class ShowSkin {

    /** A resolved skin: its texture, and whether it wears slim arms. */
    record Look(class_2960 texture, boolean slim) {}

    /** The texture id the chosen file skin is registered under. */
    private static final class_2960 CHOSEN = class_2960.method_60655("preiswaechter", "show/courier_skin");

    /** Per-name cache so a looked-up skin is registered once and not every tick. */
    private static final Map<String, Look> NAMED = new HashMap<>();

    /**
     * Modified time of the chosen file as last registered; -1 means nothing registered yet, so the
     * first read always loads it.
     */
    private static long chosenStamp = -1;
    /**
     * Whether the registered chosen skin has slim arms; meaningful only once chosenStamp is set.
     */
    private static boolean chosenSlim;

    private ShowSkin() {}

    /**
     * The show's courier skin: the configured player's skin when it is found,
     * else the chosen file when there is one and it loads, otherwise the
     * player's own skin.
     */
    static Look choose() {
        PreiswaechterAddon addon = PreiswaechterAddon.get();
        String name = addon == null ? null : addon.configuration().courierSkinName().get();
        // A configured name wins whenever that player's skin can be found.
        if (name != null && !name.isBlank()) {
            Look look = player(name, null);
            if (look != null) return look;
        }
        // The chosen file is tried only when no configured name resolved, or the configured name
        // is blank.
        Path file = addon == null || addon.dataDirectory() == null ? null
                : addon.dataDirectory().resolve("skins").resolve("ueberbringer.png");
        // readChosen also returns true without reloading when the file time is unchanged, so
        // CHOSEN keeps the texture it was last given.
        if (file != null && Files.isRegularFile(file) && readChosen(file)) {
            return new Look(CHOSEN, chosenSlim);
        }
        return own();
    }

    /** Loaded file skins, by name, and the file time each was taken at. */
    private static final Map<String, Look> FILES = new HashMap<>();
    private static final Map<String, Long> STAMPS = new HashMap<>();

    /**
     * A skin from {@code skins/<name>.png} in the addon's data directory.
     * Returns {@code fallback} when there is no such file or it is unreadable.
     */
    static Look file(String name, Look fallback) {
        PreiswaechterAddon addon = PreiswaechterAddon.get();
        Path path = addon == null || addon.dataDirectory() == null ? null
                : addon.dataDirectory().resolve("skins").resolve(name + ".png");
        if (path == null || !Files.isRegularFile(path)) return fallback;
        try {
            // Only reload when the file changes.
            long stamp = Files.getLastModifiedTime(path).toMillis();
            Look cached = FILES.get(name);
            // The cache counts only when the stored time matches exactly; any change in file time,
            // even backwards, reloads the skin.
            if (cached != null && STAMPS.getOrDefault(name, -1L) == stamp) return cached;
            class_1011 image;
            try (InputStream in = Files.newInputStream(path)) { image = upgrade(class_1011.method_4309(in)); }
            // Only 64x64 or 64x32 images pass upgrade; any other size falls back, and the file is
            // read again on every call.
            if (image == null) return fallback;
            // Slim arms leave these arm pixels transparent.
            boolean slim = (image.method_61940(54, 20) >>> 24) == 0
                    && (image.method_61940(55, 31) >>> 24) == 0;
            // The name goes into the texture path unchanged, so it must already be valid for a
            // resource id or the call throws and the fallback is returned.
            class_2960 id = class_2960.method_60655("preiswaechter", "show/skin_" + name);
            class_1043 texture = new class_1043(() -> "ChronoKit skin " + name, image);
            texture.method_4524();
            // Registering under the same id again replaces the earlier texture for this name.
            class_310.method_1551().method_1531().method_4616(id, texture);
            Look look = new Look(id, slim);
            FILES.put(name, look);
            STAMPS.put(name, stamp);
            return look;
        } catch (IOException | RuntimeException e) {
            return fallback;
        }
    }

    private record Found(Look look, long at) {}

    /** Lookups, so a rider's skin is not resolved from scratch every frame. */
    private static final Map<String, Found> FOUND = new HashMap<>();

    private static final long FOUND_NANOS = 1_000_000_000L;

    /**
     * The skin a player wears: the live player, then the addon's skin lookup.
     * Returns {@code fallback} when neither finds one.
     */
    static Look player(String name, Look fallback) {
        long now = System.nanoTime();
        Found hit = FOUND.get(name);
        // A result, including a miss, is reused for one second; after that the name is resolved
        // again.
        if (hit == null || now - hit.at() > FOUND_NANOS) {
            // Keep the table small.
            if (FOUND.size() > 64) FOUND.clear();
            // A null look is cached too, so a missing player is not looked up again within the
            // second.
            hit = new Found(find(name), now);
            FOUND.put(name, hit);
        }
        return hit.look() != null ? hit.look() : fallback;
    }

    private static Look find(String name) {
        PreiswaechterAddon addon = PreiswaechterAddon.get();
        Look look = online(name);
        // A standard skin is what a player has not set, so a looked-up skin is preferred then.
        if ((look == null || standard(look)) && addon != null) {
            Look downloaded = lookedUp(addon, name);
            if (downloaded != null) look = downloaded;
        }
        return look;
    }

    /** Whether this is only the default skin, not the account's own. */
    private static boolean standard(Look look) {
        // Default skins sit under the minecraft namespace at textures/entity/player/; any other
        // texture counts as the player's own.
        return look.texture().method_12836().equals("minecraft")
                && look.texture().method_12832().startsWith("textures/entity/player/");
    }

    /** The skin a player entity currently wears. */
    static Look of(class_742 player) {
        class_8685 skin = player.method_52814();
        return new Look(skin.comp_1626().comp_3627(), skin.comp_1629() == class_7920.field_41122);
    }

    /** The local player's own skin, or the default skin when there is no player. */
    static Look own() {
        class_746 player = class_310.method_1551().field_1724;
        class_8685 skin = player != null ? player.method_52814() : class_1068.method_62620();
        return new Look(skin.comp_1626().comp_3627(), skin.comp_1629() == class_7920.field_41122);
    }

    /** Lowercased names whose skin was already remembered. */
    private static final Set<String> KEPT = new HashSet<>();

    /**
     * A player's own skin from the live tab list, if they are online here.
     * Their skin is then also remembered.
     */
    private static Look online(String name) {
        String known = SkinLookup.online(name);
        class_634 connection = class_310.method_1551().method_1562();
        if (known == null || connection == null) return null;
        // An exact tab-list lookup is tried first; only if it misses are all entries scanned
        // ignoring case.
        class_640 info = connection.method_2874(known);
        if (info == null) {
            for (class_640 candidate : connection.method_2880()) {
                if (candidate.method_2966().name().equalsIgnoreCase(known)) { info = candidate; break; }
            }
        }
        if (info == null) return null;
        class_8685 skin = info.method_52810();
        boolean slim = skin.comp_1629() == class_7920.field_41122;
        keep(info, slim);
        return new Look(skin.comp_1626().comp_3627(), slim);
    }

    /** Remembers the player's skin URL with the addon, once per player. */
    private static void keep(class_640 info, boolean slim) {
        String name = info.method_2966().name();
        PreiswaechterAddon addon = PreiswaechterAddon.get();
        // KEPT.add returns false for a name already seen, so each name is remembered at most once
        // per session, even if reading its profile failed.
        if (addon == null || name == null || !KEPT.add(name.toLowerCase(Locale.ROOT))) return;
        try {
            for (Property prop : info.method_2966().properties().get("textures")) {
                JsonObject textures = JsonParser.parseString(new String(Base64.getDecoder()
                        .decode(prop.value()), StandardCharsets.UTF_8))
                        .getAsJsonObject().getAsJsonObject("textures");
                // Properties without a SKIN entry are skipped; the first that has one is
                // remembered and ends the loop.
                if (textures == null || !textures.has("SKIN")) continue;
                String url = textures.getAsJsonObject("SKIN").get("url").getAsString();
                addon.skins().remember(name, url, slim);
                return;
            }
        } catch (RuntimeException ignored) { /* a profile we cannot read keeps no skin */ }
    }

    /** A skin from the addon's skin lookup, registered once per skin name. */
    private static Look lookedUp(PreiswaechterAddon addon, String name) {
        SkinLookup.Skin skin = addon.skins().skin(name);
        if (skin == null) return null;
        // The cache key is the lowercased name from the lookup, so names differing only in case
        // share one texture.
        String key = skin.name().toLowerCase(Locale.ROOT);
        Look cached = NAMED.get(key);
        if (cached != null) return cached;
        try (InputStream in = new ByteArrayInputStream(skin.png())) {
            class_1011 image = upgrade(class_1011.method_4309(in));
            if (image == null) return null;
            class_1043 texture = new class_1043(() -> "ChronoKit skin of " + skin.name(), image);
            texture.method_4524();
            class_2960 id = class_2960.method_60655("preiswaechter", "show/player_" + key);
            class_310.method_1551().method_1531().method_4616(id, texture);
            Look look = new Look(id, skin.slim());
            NAMED.put(key, look);
            return look;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Brings an old (64x32) skin up to the 64x64 format. Images of any other
     * size are closed and give {@code null}.
     */
    private static class_1011 upgrade(class_1011 image) {
        if (image.method_4307() == 64 && image.method_4323() == 64) return image;
        // The source image is closed here, so callers must not use it after a null return.
        if (image.method_4307() != 64 || image.method_4323() != 32) { image.close(); return null; }

        class_1011 upgraded = new class_1011(64, 64, true);
        upgraded.method_4317(image);
        image.close();
        // Clear the lower half, then mirror the classic arm and leg into it.
        upgraded.method_4326(0, 32, 64, 32, 0);
        // Each copy mirrors a classic right arm or leg region into the left slots of the lower
        // half, shifted by the given offset.
        upgraded.method_4304(4, 16, 16, 32, 4, 4, true, false);
        upgraded.method_4304(8, 16, 16, 32, 4, 4, true, false);
        upgraded.method_4304(0, 20, 24, 32, 4, 12, true, false);
        upgraded.method_4304(4, 20, 16, 32, 4, 12, true, false);
        upgraded.method_4304(8, 20, 8, 32, 4, 12, true, false);
        upgraded.method_4304(12, 20, 16, 32, 4, 12, true, false);
        upgraded.method_4304(44, 16, -8, 32, 4, 4, true, false);
        upgraded.method_4304(48, 16, -8, 32, 4, 4, true, false);
        upgraded.method_4304(40, 20, 0, 32, 4, 12, true, false);
        upgraded.method_4304(44, 20, -8, 32, 4, 12, true, false);
        upgraded.method_4304(48, 20, -16, 32, 4, 12, true, false);
        upgraded.method_4304(52, 20, -8, 32, 4, 12, true, false);
        // A hat layer that is fully opaque is cleared.
        boolean hatOpaque = true;
        // The hat area is x 32..63, y 0..15; any pixel with alpha below 128 keeps the layer.
        scan: for (int y = 0; y < 16; y++) {
            for (int x = 32; x < 64; x++) {
                if ((upgraded.method_61940(x, y) >>> 24) < 128) { hatOpaque = false; break scan; }
            }
        }
        if (hatOpaque) upgraded.method_4326(32, 0, 32, 16, 0);
        return upgraded;
    }

    private static boolean readChosen(Path file) {
        try {
            long stamp = Files.getLastModifiedTime(file).toMillis();
            if (stamp == chosenStamp) return true;
            class_1011 image;
            try (InputStream in = Files.newInputStream(file)) { image = class_1011.method_4309(in); }
            // The chosen skin must be 64x64.
            if (image.method_4307() != 64 || image.method_4323() != 64) {
                image.close();
                return false;
            }
            chosenSlim = (image.method_61940(54, 20) >>> 24) == 0 && (image.method_61940(55, 31) >>> 24) == 0;
            class_1043 texture = new class_1043(() -> "ChronoKit chosen skin", image);
            texture.method_4524();
            class_310.method_1551().method_1531().method_4616(CHOSEN, texture);
            // The time is stored only after a successful registration, so a failed read is retried
            // on the next call.
            chosenStamp = stamp;
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }
}
